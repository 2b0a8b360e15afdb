package `in`.ralrovex.member.ui.screens.dashboard

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import `in`.ralrovex.member.data.model.DashboardResponse
import `in`.ralrovex.member.data.model.EmergencyIncidentSummaryDto
import `in`.ralrovex.member.data.repository.SosDeliveryStatus
import `in`.ralrovex.member.data.repository.SosOutboxItem
import `in`.ralrovex.member.data.repository.SosOutboxManager
import `in`.ralrovex.member.ui.components.SectionCard
import `in`.ralrovex.member.ui.components.shownRefreshError
import `in`.ralrovex.member.ui.navigation.Screen
import `in`.ralrovex.member.ui.theme.emeraldActive
import `in`.ralrovex.member.ui.theme.emeraldBg
import `in`.ralrovex.member.ui.theme.goldButtonColors
import `in`.ralrovex.member.ui.theme.ivoryBackground
import `in`.ralrovex.member.ui.theme.navyButtonColors
import `in`.ralrovex.member.ui.theme.navyDark
import `in`.ralrovex.member.ui.theme.sosRed
import `in`.ralrovex.member.ui.theme.textPrimary
import `in`.ralrovex.member.ui.theme.textSecondary

@Composable
fun DashboardScreen(
    onNavigate: (String) -> Unit,
    viewModel: DashboardViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val currentSos by SosOutboxManager.currentSos.collectAsState()
    val serverIncident by SosOutboxManager.serverActiveIncident.collectAsState()
    val context = LocalContext.current
    val data = uiState.data
    val error = shownRefreshError(uiState.error)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ivoryBackground)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // uiState is read above, so the greeting recomposes when the cached name or gender changes.
        Text(
            viewModel.getPersonalizedGreeting(),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            color = navyDark
        )
        Text("Member ID: ${uiState.cachedMemberId}", fontSize = 12.sp, color = textSecondary)

        // The SOS button never waits for dashboard data. Without location permission the outbox
        // sends the alert without coordinates.
        Button(
            onClick = { SosOutboxManager.triggerSosImmediate(context) },
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = sosRed, contentColor = Color.White)
        ) {
            Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(12.dp))
            Text("SOS Emergency", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        SosStatus(currentSos, serverIncident, context)

        when {
            data != null -> DashboardContent(data, onNavigate)
            error != null -> {
                Text(error, color = sosRed, fontSize = 13.sp)
                Button(onClick = viewModel::loadDashboard, colors = navyButtonColors(), content = retryButtonContent)
            }
            uiState.isLoading -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = navyDark)
            }
        }
    }
}

@Composable
private fun SosStatus(sos: SosOutboxItem?, incident: EmergencyIncidentSummaryDto?, context: Context) {
    when (sos?.status) {
        SosDeliveryStatus.SENDING, SosDeliveryStatus.QUEUED -> SectionCard(null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), color = sosRed, strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text("Sending emergency alert…", color = textPrimary, fontWeight = FontWeight.Bold)
            }
        }
        SosDeliveryStatus.PENDING_RETRY -> SectionCard(null) {
            Text(
                "Alert not yet delivered: ${sos?.lastError ?: "no reply"}. Retrying automatically.",
                color = sosRed,
                fontSize = 13.sp
            )
            Button(
                onClick = { SosOutboxManager.retryNow(context) },
                colors = ButtonDefaults.buttonColors(containerColor = sosRed, contentColor = Color.White)
            ) { Text("Retry Now", fontWeight = FontWeight.Bold) }
        }
        else -> Unit
    }
    if (incident != null) {
        SectionCard(null, containerColor = emeraldBg) {
            Text(
                "Emergency alert received — Incident ${incident.incidentNumber} (${incident.status}). Help is on the way.",
                color = emeraldActive,
                fontWeight = FontWeight.Bold
            )
            TextButton(onClick = { SosOutboxManager.dismissCurrentEmergency() }) {
                Text("Dismiss", color = navyDark)
            }
        }
    }
}

@Composable
private fun DashboardContent(data: DashboardResponse, onNavigate: (String) -> Unit) {
    val membership = data.membership
    if (membership != null) {
        SectionCard("Membership") {
            Text(membership.planName, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = navyDark)
            Line("Status: ${membership.status}")
            Line("${membership.daysRemaining} days remaining")
            membership.endDate?.let { Line("Valid until $it") }
            Button(onClick = { onNavigate(Screen.Renew.route) }, colors = goldButtonColors()) {
                Text("Renew", fontWeight = FontWeight.Bold)
            }
        }
        if (membership.services.isNotEmpty()) {
            SectionCard("Services") {
                membership.services.forEach { service ->
                    Text(service.serviceName, color = textPrimary, fontWeight = FontWeight.Bold)
                    service.serviceNote?.let { Line(it) }
                }
            }
        }
    }
    data.activeIncident?.let { incident ->
        SectionCard("Active Incident") {
            Text("Incident ${incident.incidentNumber}", color = sosRed, fontWeight = FontWeight.Bold)
            Line("Status: ${incident.status}")
            if (incident.triggeredAt.isNotBlank()) Line("Raised at ${incident.triggeredAt}")
        }
    }
    if (data.assignedVisits.isNotEmpty()) {
        SectionCard("Assigned Visits") {
            data.assignedVisits.forEach { visit ->
                Text(visit.category, color = textPrimary, fontWeight = FontWeight.Bold)
                Line("${visit.displayDate} ${visit.displayTime}")
                visit.employee?.let { Line("With ${it.name}") }
            }
        }
    }
    if (data.events.isNotEmpty()) {
        SectionCard("Events") {
            data.events.forEach { event ->
                Text(event.title, color = textPrimary, fontWeight = FontWeight.Bold)
                Line(listOfNotNull("${event.date} ${event.month}", event.time, event.location).joinToString(" · "))
            }
        }
    }
    if (data.recentReceipts.isNotEmpty()) {
        SectionCard("Recent Receipts") {
            data.recentReceipts.forEach { receipt ->
                Text(receipt.receiptNumber, color = textPrimary, fontWeight = FontWeight.Bold)
                Line("₹%.2f · %s".format(receipt.amount, receipt.date))
            }
        }
    }
    if (data.systemNotifications.isNotEmpty()) {
        SectionCard("Notifications") {
            data.systemNotifications.forEach { note ->
                Text(note.title, color = textPrimary, fontWeight = FontWeight.Bold)
                Line(note.message)
            }
        }
    }
    if (data.recentComplaints.isNotEmpty()) {
        SectionCard("Recent Complaints") {
            data.recentComplaints.forEach { complaint ->
                Text("${complaint.complaintNumber} — ${complaint.subject}", color = textPrimary, fontWeight = FontWeight.Bold)
                Line("Status: ${complaint.status}")
            }
        }
    }
}

@Composable
private fun Line(text: String) {
    Text(text, fontSize = 13.sp, color = textSecondary)
}
