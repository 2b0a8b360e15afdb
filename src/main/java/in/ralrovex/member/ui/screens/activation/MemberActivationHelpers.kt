/*
 * Holds the small composables that the activation card slots into its messages, buttons and
 * password fields. Error and success rows share MessageRow. All three button labels share
 * ButtonLabel, which swaps to a spinner while isLoading is true. Both password trailing icons
 * share VisibilityToggle, which flips the single isPasswordVisible flag that both icons read.
 */
package `in`.ralrovex.member.ui.screens.activation

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `in`.ralrovex.member.ui.theme.emeraldActive
import `in`.ralrovex.member.ui.theme.sosRed

// Small pieces of the activation card (MemberActivationCardContent), each reading the same state.

@Composable
fun ErrorMessageContent(uiState: State<MemberActivationUiState>) {
    // A null errorMessage becomes empty text, yet the row and its error icon are still drawn, so
    // only the caller decides whether the row appears.
    MessageRow(uiState.value.errorMessage.orEmpty(), sosRed, isError = true)
}

@Composable
fun SuccessMessageContent(uiState: State<MemberActivationUiState>) {
    MessageRow(uiState.value.successMessage.orEmpty(), emeraldActive, isError = false)
}

@Composable
fun EnterIdButtonLabel(uiState: State<MemberActivationUiState>) {
    ButtonLabel(uiState, "Send OTP")
}

@Composable
fun VerifyButtonLabel(uiState: State<MemberActivationUiState>) {
    ButtonLabel(uiState, "Verify OTP")
}

@Composable
fun SetPasswordButtonLabel(uiState: State<MemberActivationUiState>) {
    ButtonLabel(uiState, "Set Password & Activate")
}

@Composable
fun NewPasswordTrailing(viewModel: MemberActivationViewModel, uiState: State<MemberActivationUiState>) {
    VisibilityToggle(viewModel, uiState)
}

@Composable
fun ConfirmPasswordTrailing(viewModel: MemberActivationViewModel, uiState: State<MemberActivationUiState>) {
    VisibilityToggle(viewModel, uiState)
}

@Composable
private fun MessageRow(text: String, color: Color, isError: Boolean) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // isError chooses only the icon; the color argument tints both the icon and the text.
        Icon(
            imageVector = if (isError) Icons.Default.Error else Icons.Default.CheckCircle,
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(20.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = text, style = MaterialTheme.typography.bodyMedium.copy(color = color))
    }
}

@Composable
private fun ButtonLabel(uiState: State<MemberActivationUiState>, label: String) {
    // While isLoading is true, the label text is replaced by a 20 dp white spinner, so every
    // button using ButtonLabel shows the same busy state whichever request is running.
    if (uiState.value.isLoading) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text(text = label, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun VisibilityToggle(viewModel: MemberActivationViewModel, uiState: State<MemberActivationUiState>) {
    // When visible is true, the icon is VisibilityOff with the description "Hide password",
    // because the icon offers the opposite of the current state.
    val visible = uiState.value.isPasswordVisible
    IconButton(onClick = viewModel::togglePasswordVisibility) {
        Icon(
            imageVector = if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = if (visible) "Hide password" else "Show password"
        )
    }
}
