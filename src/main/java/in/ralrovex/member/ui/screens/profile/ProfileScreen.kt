package `in`.ralrovex.member.ui.screens.profile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import `in`.ralrovex.member.R
import `in`.ralrovex.member.data.model.FullProfileDto
import `in`.ralrovex.member.data.repository.AppUpdateManager
import `in`.ralrovex.member.data.repository.AppUpdateState
import `in`.ralrovex.member.data.repository.UpdateStatus
import `in`.ralrovex.member.ui.components.SectionCard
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

@Composable
fun ProfileScreen(
    onLoggedOut: () -> Unit,
    viewModel: ProfileViewModel = viewModel()
) {
    val state = viewModel.uiState.collectAsState()
    val isEditingContact = remember { mutableStateOf(false) }
    val isEditingCare = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val privacyUrl = stringResource(R.string.privacy_policy_url)
    val isLoggedOut = state.value.isLoggedOut
    LaunchedEffect(isLoggedOut) { if (isLoggedOut) onLoggedOut() }
    val profile = state.value.profile ?: FullProfileDto()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ivoryBackground)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(profile.name, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, color = navyDark)
        Text("Member ID: ${profile.memberId}", fontSize = 12.sp, color = textSecondary)
        if (state.value.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = goldPrimary)

        state.value.successMessage?.let { Message(it, emeraldActive, emeraldBg, viewModel::clearMessages) }
        state.value.errorMessage?.let { Message(it, sosRed, cardBackground, viewModel::clearMessages) }

        SectionCard("Contact Details") {
            TextButton(onClick = { isEditingContact.value = !isEditingContact.value }) {
                EditContactButtonContent(isEditingContact)
            }
            if (isEditingContact.value) {
                ContactForm(profile, state, isEditingContact, viewModel)
            } else {
                Info("Phone", profile.phone)
                Info("Alternate phone", profile.alternatePhone)
                Info("Email", profile.email)
                Info("Address", profile.addressLine1)
                Info("Landmark", profile.nearestLandmark)
                Info("City", "${profile.city}, ${profile.state} ${profile.pincode}".trim())
            }
        }

        SectionCard("Membership") {
            Info("Plan", profile.membershipName)
            Info("Type", profile.membershipType)
            Info("Status", profile.membershipStatus)
            Info("Start", profile.membershipStartDate)
            Info("End", profile.membershipEndDate)
        }

        SectionCard("Medical & Emergency") {
            TextButton(onClick = { isEditingCare.value = !isEditingCare.value }) {
                EditCareButtonContent(isEditingCare)
            }
            if (isEditingCare.value) {
                CareForm(profile, state, isEditingCare, viewModel)
            } else {
                Info("Blood group", profile.bloodGroup)
                Info("Medical conditions", profile.medicalConditions)
                Info("Allergies", profile.allergies)
                Info("Preferred hospital", profile.hospitalPreference)
                Info("Emergency contact", profile.emergencyContactName)
                Info("Emergency phone", profile.emergencyContactPhone)
                Info("Relation", profile.emergencyContactRelation)
            }
        }

        AppUpdateCard()

        TextButton(onClick = {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No browser on the device; nothing else to offer.
            }
        }) { Text("Privacy Policy", color = navyDark, fontWeight = FontWeight.Bold) }

        Button(onClick = viewModel::logout, modifier = Modifier.fillMaxWidth(), colors = navyButtonColors()) {
            Text("Logout", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun ContactForm(
    profile: FullProfileDto,
    state: State<ProfileUiState>,
    isEditing: MutableState<Boolean>,
    viewModel: ProfileViewModel
) {
    val phone = remember(profile) { mutableStateOf(profile.phone) }
    val alternatePhone = remember(profile) { mutableStateOf(profile.alternatePhone) }
    val address = remember(profile) { mutableStateOf(profile.addressLine1) }
    val landmark = remember(profile) { mutableStateOf(profile.nearestLandmark) }
    val city = remember(profile) { mutableStateOf(profile.city) }
    Field("Phone", phone)
    Field("Alternate phone", alternatePhone)
    Field("Address", address)
    Field("Landmark", landmark)
    Field("City", city)
    Button(
        onClick = {
            viewModel.saveContactDetails(phone.value, alternatePhone.value, address.value, landmark.value, city.value)
            isEditing.value = false
        },
        enabled = !state.value.isSaving,
        modifier = Modifier.fillMaxWidth(),
        colors = navyButtonColors()
    ) { SaveContactButtonContent(state) }
}

@Composable
private fun CareForm(
    profile: FullProfileDto,
    state: State<ProfileUiState>,
    isEditing: MutableState<Boolean>,
    viewModel: ProfileViewModel
) {
    val bloodGroup = remember(profile) { mutableStateOf(profile.bloodGroup) }
    val conditions = remember(profile) { mutableStateOf(profile.medicalConditions) }
    val hospital = remember(profile) { mutableStateOf(profile.hospitalPreference) }
    val contactName = remember(profile) { mutableStateOf(profile.emergencyContactName) }
    val contactPhone = remember(profile) { mutableStateOf(profile.emergencyContactPhone) }
    val relation = remember(profile) { mutableStateOf(profile.emergencyContactRelation) }
    Field("Blood group", bloodGroup)
    Field("Medical conditions", conditions)
    Field("Preferred hospital", hospital)
    Field("Emergency contact name", contactName)
    Field("Emergency contact phone", contactPhone)
    Field("Relation", relation)
    Button(
        onClick = {
            viewModel.saveCareDetails(
                bloodGroup.value, conditions.value, hospital.value,
                contactName.value, contactPhone.value, relation.value
            )
            isEditing.value = false
        },
        enabled = !state.value.isSaving,
        modifier = Modifier.fillMaxWidth(),
        colors = navyButtonColors()
    ) { SaveCareButtonContent(state) }
}

@Composable
private fun AppUpdateCard() {
    val updateState = AppUpdateManager.updateState.collectAsState()
    val checkContent = remember(updateState) { UpdateCheckButtonContent(updateState) }
    val update = updateState.value
    val context = LocalContext.current

    SectionCard("App Updates") {
        Info("Current version", "${update.currentVersionName} (${update.currentVersionCode})")
        Text(statusText(update), color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        if (update.status == UpdateStatus.DOWNLOADING) {
            LinearProgressIndicator(
                progress = { update.downloadProgress / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = goldPrimary
            )
        }
        update.infoMessage?.let { Text(it, color = textSecondary, fontSize = 12.sp) }
        update.errorMessage?.let { Text(it, color = sosRed, fontSize = 12.sp) }
        OutlinedButton(
            onClick = { AppUpdateManager.checkForUpdates(true) },
            enabled = update.status != UpdateStatus.CHECKING && update.status != UpdateStatus.DOWNLOADING,
            modifier = Modifier.fillMaxWidth()
        ) { checkContent(this) }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Automatic updates", color = textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Switch(checked = update.isAutoUpdateEnabled, onCheckedChange = AppUpdateManager::setAutoUpdateEnabled)
        }
        if (update.status == UpdateStatus.READY_TO_INSTALL) {
            Button(
                onClick = { context.findActivity()?.let { AppUpdateManager.startInstallation(it) } },
                modifier = Modifier.fillMaxWidth(),
                colors = goldButtonColors()
            ) { Text("Install Update", fontWeight = FontWeight.Bold) }
        }
    }
}

private fun statusText(update: AppUpdateState): String = when (update.status) {
    UpdateStatus.IDLE -> "Not checked yet"
    UpdateStatus.CHECKING -> "Checking for updates…"
    UpdateStatus.UP_TO_DATE -> "You have the latest version"
    UpdateStatus.UPDATE_AVAILABLE -> "Version ${update.latestVersionName} available"
    UpdateStatus.DOWNLOADING -> "Downloading update… ${update.downloadProgress}%"
    UpdateStatus.READY_TO_INSTALL -> "Update ready to install"
    UpdateStatus.INSTALLING -> "Installing update…"
    UpdateStatus.ERROR -> "Update failed"
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

@Composable
private fun Message(text: String, color: Color, background: Color, onClose: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = background)
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, color = color, fontSize = 13.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("OK", color = color, fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
private fun Info(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, fontSize = 12.sp, color = textSecondary, modifier = Modifier.weight(0.4f))
        Text(value.ifBlank { "—" }, fontSize = 13.sp, color = textPrimary, modifier = Modifier.weight(0.6f))
    }
}

@Composable
private fun Field(label: String, value: MutableState<String>) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
