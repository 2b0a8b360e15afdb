/*
 * Serializable result whose success flag is required; the other three fields default to null when
 * missing from input.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InitiateActivationResponse(
    val success: Boolean,
    val maskedEmail: String? = null,
    val message: String? = null,
    val error: String? = null
)
