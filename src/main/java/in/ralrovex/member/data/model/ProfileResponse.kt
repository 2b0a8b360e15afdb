package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Only success is required; a missing profile decodes as null.
 */
@Serializable
data class ProfileResponse(
    val success: Boolean,
    val error: String? = null,
    val profile: FullProfileDto? = null
)
