package `in`.ralrovex.member.ui.screens.activation

/**
 * Activation steps; MemberActivationUiState starts at ENTER_ID by default.
 */
enum class MemberActivationStep {
    ENTER_ID,      // Enter member ID
    ENTER_OTP,     // Enter OTP
    SET_PASSWORD,  // Set new password
    COMPLETE       // Activation complete
}
