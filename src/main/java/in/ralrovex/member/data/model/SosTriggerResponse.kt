/*
 * Serializable SOS trigger result: a success flag, optional incident details and an error.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Only success is required when decoding; missing fields default to null, or to false for
 * trackingActive.
 */
@Serializable
data class SosTriggerResponse(
    val success: Boolean,
    val incidentId: String? = null,
    val incidentNumber: String? = null,
    val status: String? = null,
    val classification: String? = null,
    val emergencyHelpline: String? = null,
    val trackingActive: Boolean = false,
    val error: String? = null
)
