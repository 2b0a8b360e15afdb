/*
 * Carries one assigned employee's details as a record for kotlinx serialization.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a field is absent.
 */
@Serializable
data class AssignedEmployeeDto(
    val id: String = "",
    val employeeId: String = "",
    val name: String = "",
    val designation: String = "",
    val contactNumber: String? = null
)
