package `in`.ralrovex.member.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import `in`.ralrovex.member.data.repository.LiveRefreshManager

/**
 * The error a screen fed by LiveRefreshManager shows: its view model's, else the manager's last
 * failure while no refresh runs. The Dashboard and Care view models never fill in their error.
 */
@Composable
fun shownRefreshError(viewModelError: String?): String? {
    val refreshError by LiveRefreshManager.lastError.collectAsState()
    val isRefreshing by LiveRefreshManager.isRefreshing.collectAsState()
    return viewModelError ?: refreshError.takeIf { !isRefreshing }
}
