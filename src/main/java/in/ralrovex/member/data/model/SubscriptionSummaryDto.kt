/*
 * Serializable snapshot of one subscription's plan, variant and status.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Missing dates decode as null, and a missing hasEmergencyAssistant decodes as true.
 */
@Serializable
data class SubscriptionSummaryDto(
    val id: String,
    val planName: String,
    val planSlug: String,
    val variantType: String,
    val status: String,
    val startDate: String? = null,
    val endDate: String? = null,
    val hasEmergencyAssistant: Boolean = true
)
