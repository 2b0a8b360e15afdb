/*
 * Holds the care screen's loading flag, dashboard response and error text.
 */
package `in`.ralrovex.member.ui.screens.care

import `in`.ralrovex.member.data.model.DashboardResponse

data class CareUiState(
    val isLoading: Boolean = false,
    val data: DashboardResponse? = null,
    val error: String? = null,
)
