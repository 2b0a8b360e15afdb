/*
 * Decodes a set-password reply: a success flag with optional token, member and error.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so serialized input may omit them.
 */
@Serializable
data class SetPasswordResponse(
    val success: Boolean,
    val token: String? = null,
    val member: MemberAuthDto? = null,
    val error: String? = null,
)
