/*
 * Mirrors the shared dashboard stream into care screen state, triggering a refresh only when
 * nothing has been loaded yet.
 */
package `in`.ralrovex.member.ui.screens.care

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import `in`.ralrovex.member.data.repository.LiveRefreshManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CareViewModel(
    private val liveRefreshManager: LiveRefreshManager = LiveRefreshManager,
) : ViewModel() {

    /**
     * Seeded from the stream's current value so cached data appears without a spinner.
     */
    private val _uiState = MutableStateFlow(
        CareUiState(
            isLoading = liveRefreshManager.dashboardFlow.value == null,
            data = liveRefreshManager.dashboardFlow.value
        )
    )
    val uiState: StateFlow<CareUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            liveRefreshManager.dashboardFlow.collect { latestData ->
                if (latestData != null) {
                    // Null emissions are ignored, so previously shown data is never cleared.
                    _uiState.update { it.copy(isLoading = false, data = latestData, error = null) }
                }
            }
        }
        // Refreshes at startup only when nothing is cached yet.
        if (liveRefreshManager.dashboardFlow.value == null) {
            loadCareData()
        }
    }

    fun loadCareData() {
        // Spinner only when nothing is shown; the refresh is silent when data is already shown.
        _uiState.update { it.copy(isLoading = it.data == null, error = null) }
        // Read after the update, so isSilent is true exactly when data was already shown.
        liveRefreshManager.refreshNow(isSilent = _uiState.value.data != null)
    }
}
