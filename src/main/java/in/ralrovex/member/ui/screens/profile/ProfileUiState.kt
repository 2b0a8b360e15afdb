/*
 * Holds everything the profile screen renders: loading and saving flags, the loaded profile,
 * one-off error or success messages, and whether logout completed.
 */
package `in`.ralrovex.member.ui.screens.profile

import `in`.ralrovex.member.data.model.FullProfileDto

data class ProfileUiState(
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val profile: FullProfileDto? = null,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val isLoggedOut: Boolean = false
)
