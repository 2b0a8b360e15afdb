/*
 * Keeps the login form state in a StateFlow, tidies input as it changes, and runs sign-in through
 * AuthRepository on viewModelScope. Each edit clears any error shown. login() checks for blank
 * fields first, then sets isLoading. It then turns the repository's Result into either isSuccess
 * or an error message. An AccountNotActivatedException also sets requiresActivation. The UI reads
 * everything from uiState.
 */
package `in`.ralrovex.member.ui.screens.login

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import `in`.ralrovex.member.SunshineMemberApp
import `in`.ralrovex.member.data.repository.AccountNotActivatedException
import `in`.ralrovex.member.data.repository.AuthRepository
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(
    private val authRepository: AuthRepository = SunshineMemberApp.instance.authRepository
) : ViewModel() {
    private val TAG = "LoginViewModel"

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    fun onMemberIdChanged(newId: String) {
        // The ID is trimmed and upper-cased, so " ab12 " is stored as "AB12". Clearing
        // requiresActivation hides an old activation prompt once the ID is edited.
        _uiState.update { it.copy(memberId = newId.trim().uppercase(), error = null, requiresActivation = false) }
    }

    fun onPasswordChanged(newPass: String) {
        // The password is stored exactly as typed, with no trimming, but any edit still clears the
        // error.
        _uiState.update { it.copy(password = newPass, error = null) }
    }

    fun login() {
        // Takes one snapshot so the coroutine below submits exactly the values checked here, even
        // if the fields change while the request runs.
        val state = _uiState.value
        
        // Client-side validation checks
        if (state.memberId.isBlank()) {
            _uiState.update { it.copy(error = "Please enter your Sunshine Member ID.") }
            return
        }
        if (state.password.isBlank()) {
            _uiState.update { it.copy(error = "Please enter your account password.") }
            return
        }

        // The old error and activation flag are reset before launching, so neither shows while the
        // new attempt is loading.
        _uiState.update { it.copy(isLoading = true, error = null, requiresActivation = false) }

        viewModelScope.launch {
            try {
                Log.d(TAG, "Submitting authentication for ID: ${state.memberId}")
                val result = authRepository.login(state.memberId, state.password)
                
                result.onSuccess {
                    Log.d(TAG, "Authentication succeeded in ViewModel, signaling navigation")
                    _uiState.update { it.copy(isLoading = false, isSuccess = true) }
                }.onFailure { error ->
                    val isActivationRequired = error is AccountNotActivatedException
                    // Connection and timeout failures get fixed messages. Other failures use the
                    // exception's own message, with a fallback when it is null.
                    val errorMsg = when (error) {
                        is AccountNotActivatedException -> error.message ?: "Account not activated. Please complete first-time activation."
                        is ConnectException -> "Could not connect to backend server. Please check internet connection."
                        is SocketTimeoutException -> "Connection timed out. Please verify server status."
                        else -> error.message ?: "Authentication failed. Please check your credentials."
                    }
                    Log.w(TAG, "Authentication failed in ViewModel: $errorMsg (requiresActivation=$isActivationRequired)")
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = errorMsg,
                            requiresActivation = isActivationRequired
                        )
                    }
                }
            } catch (exception: Throwable) {
                // Catches anything thrown outside the Result, for example by login() itself, so
                // isLoading is still reset and a generic message is shown.
                Log.e(TAG, "Unexpected login error in coroutine", exception)
                _uiState.update { it.copy(isLoading = false, error = "An unexpected error occurred. Please try again.") }
            }
        }
    }

    fun clearError() {
        // Only the message is dropped. requiresActivation keeps whatever value it had.
        _uiState.update { it.copy(error = null) }
    }
}
