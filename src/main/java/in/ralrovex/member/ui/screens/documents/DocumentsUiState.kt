/*
 * Screen state for the documents list; it starts loading, with no documents and no error.
 */
package `in`.ralrovex.member.ui.screens.documents

import `in`.ralrovex.member.data.model.MemberDocumentDto

data class DocumentsUiState(
    val isLoading: Boolean = true,
    val documents: List<MemberDocumentDto> = emptyList(),
    val error: String? = null
)
