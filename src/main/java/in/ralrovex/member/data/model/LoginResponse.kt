/*
 * Holds a login reply decoded with kotlinx.serialization, where only success must be present.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when a reply leaves out any field except success.
 */
@Serializable
data class LoginResponse(
    val success: Boolean,
    val token: String? = null,
    val requiresActivation: Boolean? = null,
    val error: String? = null,
    val member: MemberAuthDto? = null,
    val subscription: SubscriptionSummaryDto? = null,
)
