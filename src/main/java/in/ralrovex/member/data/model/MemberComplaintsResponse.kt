/*
 * Decoded reply with a success flag, where missing error or complaints default to null or an empty
 * list.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MemberComplaintsResponse(
    val success: Boolean,
    val error: String? = null,
    val complaints: List<MemberComplaintDto> = emptyList(),
)
