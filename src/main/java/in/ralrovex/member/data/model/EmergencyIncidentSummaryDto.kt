/*
 * Carries a short emergency incident summary as serializable data.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Each field defaults to an empty string, so decoding still succeeds when a key is absent.
 */
@Serializable
data class EmergencyIncidentSummaryDto(
    val id: String = "",
    val incidentNumber: String = "",
    val status: String = "",
    val classification: String = "",
    val triggeredAt: String = ""
)
