/*
 * Serializable request with member id, activation token and password; none has a default, so
 * decoding needs all three.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SetPasswordRequest(
    val memberId: String,
    val activationToken: String,
    val password: String,
)
