/*
 * Holds every field of the activation screen in one MutableStateFlow, exposed read-only as
 * uiState. The state changes only through update, so each change is a copy of the previous state.
 * Typing handlers store input and clear errorMessage. The three actions check isLoading and their
 * input, call startAction, and launch the repository call in viewModelScope. Each then ends either
 * in a success copy that clears isLoading and moves step forward, or in fail. Their order follows
 * the data they need: setPassword needs the activationToken that verifyOtp stores, and both reuse
 * the memberId that requestOtp sent.
 */
package `in`.ralrovex.member.ui.screens.activation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import `in`.ralrovex.member.SunshineMemberApp
import `in`.ralrovex.member.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives first-time activation: member ID -> emailed OTP -> activation token -> password. Setting
 * the password signs the member in (the repository stores the session).
 */
class MemberActivationViewModel(
    private val authRepository: AuthRepository = SunshineMemberApp.instance.authRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(MemberActivationUiState())
    val uiState: StateFlow<MemberActivationUiState> = _uiState.asStateFlow()

    fun onMemberIdChange(value: String) {
        // Typing clears only errorMessage; a successMessage such as the OTP-sent notice stays on
        // screen.
        _uiState.update { it.copy(memberId = value, errorMessage = null) }
    }

    fun onOtpChange(value: String) {
        // Only digits are kept, and at most six. Pasting "12-34 567" gives "1234567" after the
        // filter and "123456" after take(6).
        _uiState.update { it.copy(otp = value.filter(Char::isDigit).take(6), errorMessage = null) }
    }

    fun onNewPasswordChange(value: String) {
        _uiState.update { it.copy(newPassword = value, errorMessage = null) }
    }

    fun onConfirmPasswordChange(value: String) {
        _uiState.update { it.copy(confirmPassword = value, errorMessage = null) }
    }

    fun togglePasswordVisibility() {
        _uiState.update { it.copy(isPasswordVisible = !it.isPasswordVisible) }
    }

    /** Asks the portal to email an OTP; also used by "Resend OTP". */
    fun requestOtp() {
        val state = _uiState.value
        // The isLoading check drops repeated taps while a request is still running, so a second
        // tap starts no second request.
        if (state.isLoading) return
        // isBlank rejects an ID made only of spaces; an accepted ID is sent as typed, without
        // trimming.
        if (state.memberId.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Please enter your Member ID.", successMessage = null) }
            return
        }
        startAction()
        viewModelScope.launch {
            // state was read before the launch, so the ID sent is the one on screen at the tap,
            // even if it changes while the request waits. On success, otp is reset to "" so a
            // resend asks for the new code, and a null maskedEmail falls back to generic wording
            // in the message.
            authRepository.initiateActivation(state.memberId)
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            step = MemberActivationStep.ENTER_OTP,
                            maskedEmail = response.maskedEmail,
                            otp = "",
                            successMessage = "OTP sent to ${response.maskedEmail ?: "your registered email"}"
                        )
                    }
                }
                .onFailure { error -> fail(error.message ?: "Failed to send the OTP. Please try again.") }
        }
    }

    fun verifyOtp() {
        val state = _uiState.value
        if (state.isLoading) return
        // Because onOtpChange keeps only digits, a length of 6 here means six digits.
        if (state.otp.length != 6) {
            _uiState.update { it.copy(errorMessage = "Please enter the 6-digit OTP.", successMessage = null) }
            return
        }
        startAction()
        viewModelScope.launch {
            authRepository.verifyActivation(state.memberId, state.otp)
                .onSuccess { response ->
                    val token = response.activationToken
                    // A successful call that carries no usable token is handled as a failure. The
                    // step stays at ENTER_OTP, and the server's error text is shown when present.
                    if (token.isNullOrBlank()) {
                        fail(response.error ?: "Verification failed. Please request a new OTP.")
                    } else {
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                activationToken = token,
                                step = MemberActivationStep.SET_PASSWORD,
                                successMessage = response.message ?: "Email verified. Now choose your password."
                            )
                        }
                    }
                }
                .onFailure { error -> fail(error.message ?: "Invalid or expired OTP.") }
        }
    }

    /** Sets the password, which signs the member in; [onComplete] then runs on the main thread. */
    fun setPassword(onComplete: () -> Unit) {
        val state = _uiState.value
        if (state.isLoading) return
        // The first failing check wins: a 5-character password that also does not match reports
        // only the length rule.
        val error = when {
            state.newPassword.length < 8 -> "Password must be at least 8 characters."
            state.newPassword != state.confirmPassword -> "Passwords do not match."
            state.activationToken.isNullOrBlank() -> "Your verification has expired. Please request a new OTP."
            else -> null
        }
        if (error != null) {
            _uiState.update { it.copy(errorMessage = error, successMessage = null) }
            return
        }
        startAction()
        viewModelScope.launch {
            // The when above rejected a null or blank activationToken on this same state snapshot,
            // so the non-null assertion does not throw here.
            authRepository.setPassword(state.memberId, state.activationToken!!, state.newPassword)
                .onSuccess {
                    // The step is set to COMPLETE before onComplete is called, so uiState already
                    // reads COMPLETE when onComplete runs.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            step = MemberActivationStep.COMPLETE,
                            successMessage = "Your account is active."
                        )
                    }
                    // viewModelScope runs on the main dispatcher; the repository switched to IO itself.
                    onComplete()
                }
                .onFailure { e -> fail(e.message ?: "Failed to set password. Please try again.") }
        }
    }

    /**
     * Clears both messages as a request starts, so an old result is not shown beside the spinner.
     */
    private fun startAction() {
        _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
    }

    /**
     * Each failure ends loading and replaces any success text with the error. The step is left
     * unchanged, so the member can retry from the same screen.
     */
    private fun fail(message: String) {
        _uiState.update { it.copy(isLoading = false, errorMessage = message, successMessage = null) }
    }
}
