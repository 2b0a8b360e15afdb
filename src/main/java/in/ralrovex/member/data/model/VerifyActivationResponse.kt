/*
 * Serializable response with a success flag and an optional token, message and error, each
 * defaulting to null.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VerifyActivationResponse(
    val success: Boolean,
    val activationToken: String? = null,
    val message: String? = null,
    val error: String? = null
)
