/*
 * Dashboard screen state, starting in loading mode with fallback name and member ID defaults.
 */
package `in`.ralrovex.member.ui.screens.dashboard

import `in`.ralrovex.member.data.model.DashboardResponse

data class DashboardUiState(
    val isLoading: Boolean = true,
    val data: DashboardResponse? = null,
    val error: String? = null,
    val cachedName: String = "Member",
    val cachedMemberId: String = "SEC/MEMBER",
    val cachedGender: String? = null,
)
