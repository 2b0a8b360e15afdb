/*
 * Mirrors the shared dashboard flow of LiveRefreshManager into this screen's state, seeded from
 * its current value and from member fields cached by AuthRepository. An init collector folds each
 * non-null dashboard snapshot into the state and passes any active incident to SosOutboxManager.
 * loadDashboard then requests a refresh, which is silent once data exists. The greeting reads only
 * the cached name and gender.
 */
package `in`.ralrovex.member.ui.screens.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import `in`.ralrovex.member.data.repository.AuthRepository
import `in`.ralrovex.member.data.repository.LiveRefreshManager
import `in`.ralrovex.member.data.repository.SosOutboxManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DashboardViewModel(
    private val authRepository: AuthRepository = AuthRepository(),
    private val liveRefreshManager: LiveRefreshManager = LiveRefreshManager
) : ViewModel() {
    
    /**
     * Loading is shown only while no snapshot exists yet, so a screen reopened after an earlier
     * refresh shows data at once.
     */
    private val _uiState = MutableStateFlow(
        DashboardUiState(
            isLoading = liveRefreshManager.dashboardFlow.value == null,
            data = liveRefreshManager.dashboardFlow.value,
            cachedName = authRepository.getCachedMemberName(),
            cachedMemberId = authRepository.getCachedMemberId(),
            cachedGender = authRepository.getCachedMemberGender()
        )
    )
    val uiState: StateFlow<DashboardUiState> = _uiState.asStateFlow()
    
    init {
        viewModelScope.launch {
            // Null emissions are ignored, so they never clear shown data or end loading.
            liveRefreshManager.dashboardFlow.collect { data ->
                if (data != null) {
                    _uiState.update { state ->
                        state.copy(
                            data = data,
                            isLoading = false,
                            error = null,
                            cachedName = data.member?.name ?: state.cachedName,
                            cachedMemberId = data.member?.memberId ?: state.cachedMemberId,
                            cachedGender = data.member?.gender ?: state.cachedGender
                        )
                    }
                    val activeIncident = data.activeIncident
                    if (activeIncident != null) {
                        // Called for every non-null snapshot that carries an active incident, so
                        // the same incident can be passed more than once.
                        SosOutboxManager.reconcileWithServerIncident(activeIncident)
                    }
                }
            }
        }
        loadDashboard()
    }
    
    /**
     * With no data yet, this shows loading and runs a non-silent refresh; once data exists, the
     * state is left unchanged and the refresh is silent.
     */
    fun loadDashboard() {
        if (_uiState.value.data == null) {
            _uiState.update { it.copy(isLoading = true, error = null) }
        }
        liveRefreshManager.refreshNow(isSilent = _uiState.value.data != null)
    }
    
    fun getPersonalizedGreeting(): String {
        // A blank name becomes "Member". Gender is matched trimmed and lowercased, so " F " gives
        // "Hello, Member Ma'am", and a null or unknown gender gives "Hello, Member".
        val name = _uiState.value.cachedName.trim().ifEmpty { "Member" }
        return when (_uiState.value.cachedGender?.trim()?.lowercase()) {
            "female", "f", "woman" -> "Hello, $name Ma'am"
            "male", "m", "man" -> "Hello, $name Sir"
            else -> "Hello, $name"
        }
    }
}
