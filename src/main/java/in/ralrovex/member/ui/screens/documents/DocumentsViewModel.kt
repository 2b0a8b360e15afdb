/*
 * Loads the member's documents from MemberRepository into a state flow, once at construction;
 * loadDocuments can be called again to retry or refresh.
 */
package `in`.ralrovex.member.ui.screens.documents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import `in`.ralrovex.member.data.repository.MemberRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DocumentsViewModel(private val memberRepository: MemberRepository = MemberRepository()) : ViewModel() {
    private val _uiState = MutableStateFlow(DocumentsUiState())
    val uiState: StateFlow<DocumentsUiState> = _uiState.asStateFlow()
    
    init {
        loadDocuments()
    }
    
    fun loadDocuments() {
        // Loading is set and the old error cleared before launching. The previous list stays until
        // a success replaces it, and a failure keeps it alongside the error message.
        _uiState.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            memberRepository.getDocuments()
                .onSuccess { data ->
                    _uiState.update { it.copy(isLoading = false, documents = data.documents) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false, error = e.message) }
                }
        }
    }
}
