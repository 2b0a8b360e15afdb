package `in`.ralrovex.member.ui.screens.activation

/**
 * UI state for member activation screen
 */
data class MemberActivationUiState(
    val step: MemberActivationStep = MemberActivationStep.ENTER_ID,
    val memberId: String = "",
    val maskedEmail: String? = null,
    val otp: String = "",
    val activationToken: String? = null,
    val newPassword: String = "",
    val confirmPassword: String = "",
    val isPasswordVisible: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null
)
