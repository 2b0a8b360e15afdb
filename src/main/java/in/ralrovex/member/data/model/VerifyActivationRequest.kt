package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so both are always encoded and required when decoding.
 */
@Serializable
data class VerifyActivationRequest(
    val memberId: String,
    val otp: String
)
