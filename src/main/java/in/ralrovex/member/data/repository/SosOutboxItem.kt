package `in`.ralrovex.member.data.repository

import kotlinx.serialization.Serializable

/**
 * The one SOS alert held in the outbox file. requestId is the idempotency key sent with every
 * attempt; incidentId and incidentNumber are filled in once the server has accepted the alert.
 */
@Serializable
data class SosOutboxItem(
    val requestId: String,
    val timestamp: Long,
    val memberId: String? = null,
    val callerName: String? = null,
    val callerPhone: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy: Float? = null,
    val status: SosDeliveryStatus = SosDeliveryStatus.QUEUED,
    val attemptCount: Int = 0,
    val lastAttemptAt: Long? = null,
    val lastError: String? = null,
    val incidentId: String? = null,
    val incidentNumber: String? = null
)
