/*
 * Models a generic API outcome; success must be present when decoding, while message and error may
 * be missing.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GenericApiResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null
)
