/*
 * Carries one assigned visit's schedule, display labels, notes and optional employee for
 * serialization.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding; a missing status reads as SCHEDULED.
 */
@Serializable
data class AssignedVisitDto(
    val id: String = "",
    val status: String = "SCHEDULED",
    val scheduledStart: String = "",
    val scheduledEnd: String = "",
    val displayDate: String = "",
    val displayTime: String = "",
    val category: String = "Scheduled Care Visit",
    val operationalNotes: String? = null,
    val employee: AssignedEmployeeDto? = null
)
