package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Only success is required; the created complaint is absent on failure.
 */
@Serializable
data class SubmitComplaintResponse(
    val success: Boolean,
    val error: String? = null,
    val complaint: MemberComplaintDto? = null
)
