/*
 * Serializable member ID and password pair; decoding fails if either field is missing.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val memberId: String,
    val password: String
)
