package `in`.ralrovex.member.ui.screens.care

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import `in`.ralrovex.member.R
import `in`.ralrovex.member.data.model.MemberComplaintDto
import `in`.ralrovex.member.data.repository.MemberRepository
import `in`.ralrovex.member.ui.components.RaiseIssueBottomSheet
import `in`.ralrovex.member.ui.components.loadComplaints
import `in`.ralrovex.member.ui.components.shownRefreshError
import `in`.ralrovex.member.ui.theme.borderSubtle
import `in`.ralrovex.member.ui.theme.cardBackground
import `in`.ralrovex.member.ui.theme.emeraldActive
import `in`.ralrovex.member.ui.theme.emeraldBg
import `in`.ralrovex.member.ui.theme.goldButtonColors
import `in`.ralrovex.member.ui.theme.goldPrimary
import `in`.ralrovex.member.ui.theme.ivoryBackground
import `in`.ralrovex.member.ui.theme.navyButtonColors
import `in`.ralrovex.member.ui.theme.navyDark
import `in`.ralrovex.member.ui.theme.sosRed
import `in`.ralrovex.member.ui.theme.textPrimary
import `in`.ralrovex.member.ui.theme.textSecondary
import kotlinx.coroutines.launch

@Composable
fun CareScreen() {
    val viewModel: CareViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsState()
    val error = shownRefreshError(uiState.error)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { MemberRepository() }
    val isLoadingComplaints = remember { mutableStateOf(false) }
    val complaints = remember { mutableStateOf(emptyList<MemberComplaintDto>()) }
    val showSheet = remember { mutableStateOf(false) }
    val submittedMessage = remember { mutableStateOf("") }
    val careDeskNumber = stringResource(R.string.care_desk_number)

    LaunchedEffect(Unit) { loadComplaints(repository, isLoadingComplaints, complaints) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ivoryBackground)
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        Text(
            "Care & Support",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            color = navyDark
        )
        Spacer(Modifier.height(16.dp))

        val data = uiState.data
        when {
            error != null && data == null -> CareCard {
                Text(error, color = sosRed, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                Button(onClick = { viewModel.loadCareData() }, colors = navyButtonColors()) { Text("Retry") }
            }

            uiState.isLoading && data == null -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator(color = goldPrimary) }

            data != null -> {
                CareCard {
                    SectionTitle("Services in Your Plan")
                    val services = data.membership?.services.orEmpty()
                    if (services.isEmpty()) {
                        Text("No services listed for your plan.", fontSize = 13.sp, color = textSecondary)
                    }
                    services.forEachIndexed { index, service ->
                        if (index > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = borderSubtle)
                        Text(service.serviceName, fontWeight = FontWeight.SemiBold, color = textPrimary)
                        service.serviceNote?.takeIf { it.isNotBlank() }?.let {
                            Text(it, fontSize = 12.sp, color = textSecondary)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                CareCard {
                    SectionTitle("Assigned Visits")
                    if (data.assignedVisits.isEmpty()) {
                        Text("No visits scheduled.", fontSize = 13.sp, color = textSecondary)
                    }
                    data.assignedVisits.forEachIndexed { index, visit ->
                        if (index > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = borderSubtle)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                visit.category,
                                fontWeight = FontWeight.SemiBold,
                                color = textPrimary,
                                modifier = Modifier.weight(1f)
                            )
                            StatusBadge(visit.status)
                        }
                        Text("${visit.displayDate} · ${visit.displayTime}", fontSize = 12.sp, color = textSecondary)
                        visit.employee?.let { employee ->
                            Text(
                                if (employee.designation.isBlank()) employee.name
                                else "${employee.name} (${employee.designation})",
                                fontSize = 12.sp,
                                color = textSecondary
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        CareCard {
            SectionTitle("Care Desk")
            Text(careDeskNumber, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { dialCareDesk(context, careDeskNumber) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = goldButtonColors()
            ) {
                Icon(Icons.Filled.Call, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Call Care Desk", fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "My Issues",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                color = navyDark,
                modifier = Modifier.weight(1f)
            )
            Button(onClick = { showSheet.value = true }, colors = navyButtonColors()) {
                Text("Raise an Issue")
            }
        }
        if (submittedMessage.value.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(
                submittedMessage.value,
                fontSize = 13.sp,
                color = emeraldActive,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(emeraldBg, RoundedCornerShape(12.dp))
                    .padding(12.dp)
            )
        }
        Spacer(Modifier.height(12.dp))
        CareCard {
            if (isLoadingComplaints.value && complaints.value.isEmpty()) {
                CircularProgressIndicator(color = goldPrimary, modifier = Modifier.size(24.dp))
            } else if (complaints.value.isEmpty()) {
                Text("You have not raised any issues.", fontSize = 13.sp, color = textSecondary)
            }
            complaints.value.forEachIndexed { index, complaint ->
                if (index > 0) HorizontalDivider(Modifier.padding(vertical = 8.dp), color = borderSubtle)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        complaint.complaintNumber,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = navyDark,
                        modifier = Modifier.weight(1f)
                    )
                    StatusBadge(complaint.status)
                }
                Text(complaint.subject, color = textPrimary)
            }
        }
    }

    RaiseIssueBottomSheet(
        repository = repository,
        showSheet = showSheet,
        submittedMessage = submittedMessage,
        refreshComplaints = { scope.launch { loadComplaints(repository, isLoadingComplaints, complaints) } }
    )
}

@Composable
private fun CareCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(2.dp), content = content)
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = navyDark)
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun StatusBadge(status: String) {
    Text(
        status.replace('_', ' '),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        color = emeraldActive,
        modifier = Modifier
            .background(emeraldBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    )
}

private fun dialCareDesk(context: Context, number: String) {
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // No dialler on this device; the number stays on screen to dial by hand.
    }
}
