/*
 * Renders the inner content of a member activation card and picks what to show from the step held
 * in the shared UI state. Each recomposition reads uiState.value, so every new state the view
 * model publishes redraws the banners, fields and buttons. Text edits, keyboard actions and button
 * taps go straight back to the view model; this class never writes the state itself. The four
 * steps handled are ID entry, one-time code entry, password creation and completion. The password
 * step hands onActivationComplete to the view model when it is submitted.
 */
package `in`.ralrovex.member.ui.screens.activation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Password
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import `in`.ralrovex.member.ui.theme.emeraldActive
import `in`.ralrovex.member.ui.theme.emeraldBg
import `in`.ralrovex.member.ui.theme.navyButtonColors
import `in`.ralrovex.member.ui.theme.navyDark
import `in`.ralrovex.member.ui.theme.textSecondary

/**
 * Holds the three things the card needs: the view model that receives input events, the callback
 * passed on when the password is submitted, and the observed state. Content is a ColumnScope
 * extension declared as a member, so a caller needs both a ColumnScope receiver and this instance
 * in scope, for example with(card) { Content() } inside a Column.
 */
class MemberActivationCardContent(
    private val viewModel: MemberActivationViewModel,
    private val onActivationComplete: () -> Unit,
    private val uiState: State<MemberActivationUiState>,
) {
    /**
     * Builds one padded, centred column with any banners first and then the fields for the current
     * step. Reading uiState.value inside this composable subscribes it to the State, so it
     * recomposes whenever the view model publishes a new MemberActivationUiState.
     */
    @Composable
    fun ColumnScope.Content() {
                    // Horizontal centring applies to every child, so titles and the Resend text
                    // button sit in the middle. Children with fillMaxWidth span the width left
                    // inside the 24dp padding.
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // ── Error banner ──
                        if (uiState.value.errorMessage != null) {
                            // The banner exists only while errorMessage is non-null. The error and
                            // success checks are independent, so if both messages are set, both
                            // banners stack with the error above the success. The bottom padding
                            // spaces the banner from the step title.
                            Surface(
                                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                                shape = RoundedCornerShape(8.dp),
                                color = Color(0xFFFEF2F2),
                                border = BorderStroke(1.dp, Color(0xFFFECACA)),
                            ) {
                                // Takes the whole State rather than the message string, so it
                                // reads the current value itself when it recomposes.
                                ErrorMessageContent(uiState)
                            }
                        }

                        // ── Success banner ──
                        if (uiState.value.successMessage != null) {
                            // Follows the same rule as the error banner, keyed on successMessage
                            // instead. Its background uses the theme's emeraldBg rather than a
                            // literal colour.
                            Surface(
                                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                                shape = RoundedCornerShape(8.dp),
                                color = emeraldBg,
                                border = BorderStroke(1.dp, Color(0xFFA7F3D0)),
                            ) {
                                // Like the error content, this receives the State object and reads
                                // the message from it.
                                SuccessMessageContent(uiState)
                            }
                        }

                        // Only the branch for the current step is drawn. Field values such as
                        // memberId and otp live in uiState, not in these composables, so they
                        // survive a switch between branches unless the view model clears them.
                        when (uiState.value.step) {
                            // First step: collects the member ID and asks the view model to send a
                            // one-time code.
                            MemberActivationStep.ENTER_ID -> {
                                Text(
                                    text = "Enter Your Member ID",
                                    style = MaterialTheme.typography.titleLarge.copy(
                                        color = navyDark,
                                        fontWeight = FontWeight.Bold,
                                    ),
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = "Enter your canonical Sunshine Eldercare Member ID (e.g. SECD1001PRTY) provided on your membership receipt or welcome email.",
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        color = textSecondary,
                                        textAlign = TextAlign.Center,
                                    ),
                                )
                                Spacer(modifier = Modifier.height(20.dp))
                                // The field holds no text of its own. It shows uiState.memberId
                                // and forwards each edit to onMemberIdChange, so typed characters
                                // appear only after the view model writes them back into the
                                // state. The keyboard's Next action calls requestOtp directly.
                                OutlinedTextField(
                                    value = uiState.value.memberId,
                                    onValueChange = viewModel::onMemberIdChange,
                                    label = { Text("Member ID") },
                                    placeholder = { Text("e.g. SECD1001PRTY") },
                                    leadingIcon = {
                                        Icon(Icons.Default.Badge, contentDescription = null)
                                    },
                                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                                    keyboardActions = KeyboardActions(onNext = { viewModel.requestOtp() }),
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedBorderColor = navyDark,
                                        focusedLabelColor = navyDark,
                                        cursorColor = navyDark,
                                    ),
                                )
                                Spacer(modifier = Modifier.height(24.dp))
                                // Enabled only while no request is running and the ID contains a
                                // non-whitespace character. For example, "   " keeps it disabled
                                // and " X1" enables it. The keyboard Next action above calls the
                                // same requestOtp without these checks, so the view model receives
                                // calls from both paths.
                                Button(
                                    onClick = viewModel::requestOtp,
                                    enabled = !uiState.value.isLoading && uiState.value.memberId.isNotBlank(),
                                    modifier = Modifier.fillMaxWidth().height(48.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = navyButtonColors(),
                                ) {
                                    // Gets the State so the label can follow the current values,
                                    // such as isLoading, on its own.
                                    EnterIdButtonLabel(uiState)
                                }
                            }

                            // Second step: collects the one-time code, verifies it, or asks for a
                            // new one.
                            MemberActivationStep.ENTER_OTP -> {
                                Text(
                                    text = "Verify Your Email",
                                    style = MaterialTheme.typography.titleLarge.copy(
                                        color = navyDark,
                                        fontWeight = FontWeight.Bold,
                                    ),
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                // When maskedEmail is null, the sentence falls back to the generic
                                // "your registered email" wording, so the text never shows "null".
                                Text(
                                    text = "A 6-digit one-time code was sent to ${uiState.value.maskedEmail ?: "your registered email"}. Enter it below:",
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        color = textSecondary,
                                        textAlign = TextAlign.Center,
                                    ),
                                )
                                Spacer(modifier = Modifier.height(20.dp))
                                // KeyboardType.Number only picks the keyboard layout; it does not
                                // stop other input. The Done action calls verifyOtp whatever the
                                // code's length, unlike the button below.
                                OutlinedTextField(
                                    value = uiState.value.otp,
                                    onValueChange = viewModel::onOtpChange,
                                    label = { Text("6-digit OTP") },
                                    placeholder = { Text("123456") },
                                    leadingIcon = {
                                        Icon(Icons.Default.Password, contentDescription = null)
                                    },
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Number,
                                        imeAction = ImeAction.Done,
                                    ),
                                    keyboardActions = KeyboardActions(onDone = { viewModel.verifyOtp() }),
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedBorderColor = navyDark,
                                        focusedLabelColor = navyDark,
                                        cursorColor = navyDark,
                                    ),
                                )
                                Spacer(modifier = Modifier.height(24.dp))
                                // Enabled only when the OTP is exactly 6 characters long;
                                // onOtpChange keeps only digits, at most 6, so this waits for a
                                // full code.
                                Button(
                                    onClick = viewModel::verifyOtp,
                                    enabled = !uiState.value.isLoading && uiState.value.otp.length == 6,
                                    modifier = Modifier.fillMaxWidth().height(48.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = navyButtonColors(),
                                ) {
                                    // Gets the State object, as the other button labels do.
                                    VerifyButtonLabel(uiState)
                                }
                                Spacer(modifier = Modifier.height(12.dp))
                                // Calls the same requestOtp used in the first step and is gated
                                // only on isLoading. It can be tapped with a partly typed code,
                                // and the typed value is left to the view model to keep or clear.
                                TextButton(
                                    onClick = viewModel::requestOtp,
                                    enabled = !uiState.value.isLoading,
                                ) {
                                    Text("Resend OTP")
                                }
                            }

                            // Third step: sets the account password. Submitting passes
                            // onActivationComplete to the view model, which decides when to call
                            // it.
                            MemberActivationStep.SET_PASSWORD -> {
                                Text(
                                    text = "Create Your Password",
                                    style = MaterialTheme.typography.titleLarge.copy(
                                        color = navyDark,
                                        fontWeight = FontWeight.Bold,
                                    ),
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = "Choose a strong password (minimum 8 characters) to sign in to your Sunshine Member account in the future.",
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        color = textSecondary,
                                        textAlign = TextAlign.Center,
                                    ),
                                )
                                Spacer(modifier = Modifier.height(20.dp))
                                // Its visual transformation depends on isPasswordVisible, which
                                // this field shares with the confirm field. Toggling visibility
                                // therefore masks or reveals both together. The Next action has no
                                // keyboardActions handler, so it only moves focus.
                                OutlinedTextField(
                                    value = uiState.value.newPassword,
                                    onValueChange = viewModel::onNewPasswordChange,
                                    label = { Text("New Password") },
                                    leadingIcon = {
                                        Icon(Icons.Default.Lock, contentDescription = null)
                                    },
                                    trailingIcon = { NewPasswordTrailing(viewModel, uiState) },
                                    visualTransformation = if (uiState.value.isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Password,
                                        imeAction = ImeAction.Next,
                                    ),
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedBorderColor = navyDark,
                                        focusedLabelColor = navyDark,
                                        cursorColor = navyDark,
                                    ),
                                )
                                Spacer(modifier = Modifier.height(12.dp))
                                // Uses the same shared visibility flag as the new password field.
                                // Its Done action is not bound to setPassword, so submitting
                                // happens only through the button.
                                OutlinedTextField(
                                    value = uiState.value.confirmPassword,
                                    onValueChange = viewModel::onConfirmPasswordChange,
                                    label = { Text("Confirm Password") },
                                    leadingIcon = {
                                        Icon(Icons.Default.Lock, contentDescription = null)
                                    },
                                    trailingIcon = { ConfirmPasswordTrailing(viewModel, uiState) },
                                    visualTransformation = if (uiState.value.isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Password,
                                        imeAction = ImeAction.Done,
                                    ),
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedBorderColor = navyDark,
                                        focusedLabelColor = navyDark,
                                        cursorColor = navyDark,
                                    ),
                                )
                                Spacer(modifier = Modifier.height(24.dp))
                                // Enabled only when nothing is loading, the new password has at
                                // least 8 characters and both fields match exactly. For example,
                                // "abc12345" entered twice enables it; "abc1234" (7 characters),
                                // or "abc12345" against "abc12346", keeps it disabled. Length
                                // counts Kotlin String characters, and the comparison is
                                // case-sensitive.
                                Button(
                                    onClick = { viewModel.setPassword(onActivationComplete) },
                                    enabled = !uiState.value.isLoading &&
                                        uiState.value.newPassword.length >= 8 &&
                                        uiState.value.newPassword == uiState.value.confirmPassword,
                                    modifier = Modifier.fillMaxWidth().height(48.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = navyButtonColors(),
                                ) {
                                    // Gets the State, as the other step buttons' labels do.
                                    SetPasswordButtonLabel(uiState)
                                }
                            }

                            // Final step: shows only a heading, with no button or input. This
                            // branch never calls onActivationComplete; that happens only through
                            // setPassword.
                            MemberActivationStep.COMPLETE -> {
                                Text(
                                    text = "Account Activated!",
                                    style = MaterialTheme.typography.titleMedium.copy(
                                        color = emeraldActive,
                                        fontWeight = FontWeight.Bold,
                                    ),
                                )
                            }
                        }
                    }
    }
}
