package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * The signed-in member as login and set-password return it; absent fields decode as null.
 */
@Serializable
data class MemberAuthDto(
    val memberId: String? = null,
    val name: String? = null,
    val gender: String? = null,
    val email: String? = null,
    val phone: String? = null
)
