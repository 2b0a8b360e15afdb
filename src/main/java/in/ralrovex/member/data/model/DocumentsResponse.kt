/*
 * Serializable reply with a success flag, optional error, and documents defaulting to empty.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DocumentsResponse(
    val success: Boolean,
    val error: String? = null,
    val documents: List<MemberDocumentDto> = emptyList()
)
