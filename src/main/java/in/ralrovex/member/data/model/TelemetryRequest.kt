/*
 * Serializable location report tied to one incident by its id.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * When accuracy is omitted, it decodes as null.
 */
@Serializable
data class TelemetryRequest(
    val incidentId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float? = null
)
