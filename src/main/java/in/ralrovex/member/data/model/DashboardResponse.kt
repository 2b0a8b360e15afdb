/*
 * Holds a decoded dashboard reply: a success flag, an optional error, member and membership
 * details, recent lists and an optional active incident.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes as false, null or an empty list instead
 * of failing.
 */
@Serializable
data class DashboardResponse(
    val success: Boolean = false,
    val error: String? = null,
    val member: DashboardMemberDto? = null,
    val membership: DashboardMembershipDto? = null,
    val recentReceipts: List<ReceiptSummaryDto> = emptyList(),
    val systemNotifications: List<NotificationDto> = emptyList(),
    val events: List<CalendarEventDto> = emptyList(),
    val assignedVisits: List<AssignedVisitDto> = emptyList(),
    val activeIncident: EmergencyIncidentSummaryDto? = null,
    val recentComplaints: List<MemberComplaintDto> = emptyList(),
)
