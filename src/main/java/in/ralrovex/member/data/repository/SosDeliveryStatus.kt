/*
 * Delivery states for an SOS, serializable with kotlinx.serialization.
 */
package `in`.ralrovex.member.data.repository

import kotlinx.serialization.Serializable

@Serializable
enum class SosDeliveryStatus {
    IDLE,
    QUEUED,
    SENDING,
    /**
     * Only from this state does LiveRefreshManager clear the outbox when the server reports no
     * active incident.
     */
    DELIVERED,
    PENDING_RETRY,
    FAILED
}
