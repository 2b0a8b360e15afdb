/*
 * Carries one membership record with its plan details, dates and care services, decoded by
 * kotlinx.serialization.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to empty, zero, false or
 * null instead of failing.
 */
@Serializable
data class DashboardMembershipDto(
    val id: String = "",
    val planName: String = "",
    val planSlug: String = "",
    val category: String = "",
    val variantType: String = "",
    val status: String = "",
    val startDate: String? = null,
    val endDate: String? = null,
    val daysRemaining: Int = 0,
    val hasEmergencyAssistant: Boolean = false,
    val services: List<CareServiceDto> = emptyList(),
)
