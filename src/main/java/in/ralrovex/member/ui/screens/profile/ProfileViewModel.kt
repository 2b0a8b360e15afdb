/*
 * Holds the profile screen's state in one StateFlow. It seeds that state from session-cached
 * values, then refreshes it from the server as soon as the view model is created. The two save
 * methods each send a partial ProfileUpdateRequest built from trimmed form text, hold isSaving
 * while the call runs, post a success or error message, and on success call loadProfile again so
 * the shown profile matches the server. Every state change in this class goes through update on
 * _uiState, so the UI reads only uiState.
 */
package `in`.ralrovex.member.ui.screens.profile

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import `in`.ralrovex.member.data.model.FullProfileDto
import `in`.ralrovex.member.data.model.ProfileUpdateRequest
import `in`.ralrovex.member.data.repository.AuthRepository
import `in`.ralrovex.member.data.repository.MemberRepository
import `in`.ralrovex.member.data.security.SecureSessionManager

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Both repositories default to new instances, so a no-argument constructor works, and callers may
 * pass their own.
 */
class ProfileViewModel(
    private val memberRepository: MemberRepository = MemberRepository(),
    private val authRepository: AuthRepository = AuthRepository(),
) : ViewModel() {
    private val TAG = "ProfileViewModel"

    /**
     * The initial profile is the cached one if present. Otherwise it is built from session fields,
     * with empty id and email and a fixed display name when those are missing, so the screen has
     * data to show before the first fetch finishes.
     */
    private val _uiState = MutableStateFlow(
        ProfileUiState(
            isLoading = true,
            profile = SecureSessionManager.getCachedProfile() ?: FullProfileDto(
                id = SecureSessionManager.getMemberId() ?: "",
                name = SecureSessionManager.getMemberName() ?: "Brightside Member",
                email = SecureSessionManager.getMemberEmail() ?: ""
            )
        )
    )
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    /**
     * The first fetch starts at construction, so nothing else has to trigger it.
     */
    init {
        loadProfile()
    }

    /**
     * Sets isLoading and clears any earlier error before launching, so a retry shows loading at
     * once.
     */
    fun loadProfile() {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                Log.d(TAG, "Fetching member profile from server...")
                memberRepository.getProfile()
                    .onSuccess { response ->
                        val profile = response.profile
                        if (profile != null) {
                            SecureSessionManager.saveCachedProfile(profile)
                        }
                        Log.d(TAG, "Profile loaded successfully for: ${profile?.name}")
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                profile = profile ?: it.profile,
                                errorMessage = null
                            )
                        }
                    }
                    .onFailure { error ->
                        Log.w(TAG, "Profile fetch failed: ${error.message}")
                        // On failure the profile already shown is kept and only the message
                        // changes.
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = error.message ?: "Connection timed out. Please check your internet connection and tap Retry."
                            )
                        }
                    }
            } catch (e: Throwable) {
                Log.e(TAG, "Unexpected error in loadProfile", e)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Unable to connect to server. Please check your internet connection and tap Retry."
                    )
                }
            }
        }
    }

    /**
     * Only contact fields are named here, so every other ProfileUpdateRequest field keeps its
     * constructor default.
     */
    fun saveContactDetails(
        phone: String,
        alternatePhone: String,
        address: String,
        landmark: String,
        city: String
    ) {
        // Clears both messages first, so an outcome from an earlier save is not shown alongside
        // this one.
        _uiState.update { it.copy(isSaving = true, errorMessage = null, successMessage = null) }
        viewModelScope.launch {
            try {
                Log.d(TAG, "Submitting Contact Details update to backend...")
                val update = ProfileUpdateRequest(
                    phone = phone.trim(),
                    alternatePhone = alternatePhone.trim(),
                    address = address.trim(),
                    landmark = landmark.trim(),
                    city = city.trim()
                )
                memberRepository.updateProfile(update)
                    .onSuccess { msg ->
                        Log.d(TAG, "Contact Details update confirmed by server: $msg")
                        // The success message is set before loadProfile. loadProfile clears
                        // errorMessage but not successMessage, so the message survives the reload.
                        _uiState.update {
                            it.copy(
                                isSaving = false,
                                successMessage = "Contact details updated successfully in Brightside database."
                            )
                        }
                        // The reload sets isLoading back to true and replaces the profile with the
                        // server's copy, so the screen does not rely on the values it just sent.
                        loadProfile()
                    }
                    .onFailure { error ->
                        Log.w(TAG, "Contact Details update rejected: ${error.message}")
                        _uiState.update {
                            it.copy(
                                isSaving = false,
                                errorMessage = error.message ?: "Failed to update contact details"
                            )
                        }
                    }
            } catch (e: Throwable) {
                Log.e(TAG, "Exception during contact details save", e)
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        errorMessage = "An error occurred while saving contact details."
                    )
                }
            }
        }
    }

    fun saveCareDetails(
        bloodGroup: String,
        medicalConditions: String,
        hospital: String,
        emergencyName: String,
        emergencyPhone: String,
        emergencyRelation: String = "Family"
    ) {
        // Same flow as saveContactDetails, but with the care and emergency fields.
        _uiState.update { it.copy(isSaving = true, errorMessage = null, successMessage = null) }
        viewModelScope.launch {
            try {
                Log.d(TAG, "Submitting Care Details update to backend...")
                val update = ProfileUpdateRequest(
                    bloodGroup = bloodGroup.trim(),
                    medicalConditions = medicalConditions.trim(),
                    preferredHospital = hospital.trim(),
                    emergencyContactName = emergencyName.trim(),
                    emergencyContactPhone = emergencyPhone.trim(),
                    emergencyContactRelation = emergencyRelation.trim().ifEmpty { "Family" }
                )
                memberRepository.updateProfile(update)
                    .onSuccess { msg ->
                        Log.d(TAG, "Care Details update confirmed by server: $msg")
                        _uiState.update {
                            it.copy(
                                isSaving = false,
                                successMessage = "Care details updated successfully in Brightside database."
                            )
                        }
                        // Refetches so the saved care fields come back from the server.
                        loadProfile()
                    }
                    .onFailure { error ->
                        Log.w(TAG, "Care Details update rejected: ${error.message}")
                        _uiState.update {
                            it.copy(
                                isSaving = false,
                                errorMessage = error.message ?: "Failed to update care details"
                            )
                        }
                    }
            } catch (e: Throwable) {
                Log.e(TAG, "Exception during care details save", e)
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        errorMessage = "An error occurred while saving care details."
                    )
                }
            }
        }
    }

    /**
     * Outside the two save methods, this is the only place that clears successMessage.
     */
    fun clearMessages() {
        _uiState.update { it.copy(errorMessage = null, successMessage = null) }
    }

    /**
     * isLoggedOut is set only after authRepository.logout() returns. With no try/catch here, a
     * throw leaves the flag false.
     */
    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
            _uiState.update { it.copy(isLoggedOut = true) }
        }
    }
}
