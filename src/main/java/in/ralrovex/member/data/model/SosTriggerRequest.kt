package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * The app's Json sets encodeDefaults, so fields left at their defaults (e.g. triggerSource) are
 * still sent.
 */
@Serializable
data class SosTriggerRequest(
    val triggerSource: String = "MEMBER_APP_SOS",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy: Float? = null,
    val notes: String? = null,
    val idempotencyKey: String? = null,
    val memberId: String? = null,
    val callerName: String? = null,
    val callerPhone: String? = null,
)
