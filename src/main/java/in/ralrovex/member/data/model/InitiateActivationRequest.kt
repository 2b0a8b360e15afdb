/*
 * Serializable payload holding one required member ID string and nothing else.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InitiateActivationRequest(val memberId: String)
