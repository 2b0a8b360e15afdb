/*
 * Immutable snapshot of the login form's input and its loading, error, activation and success
 * flags.
 */
package `in`.ralrovex.member.ui.screens.login

data class LoginUiState(
    val memberId: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val requiresActivation: Boolean = false,
    val isSuccess: Boolean = false
)
