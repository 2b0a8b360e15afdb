package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON keys decode; a complaint is known by its ticket number.
 */
@Serializable
data class MemberComplaintDto(
    val id: String = "",
    val complaintNumber: String = "",
    val category: String = "",
    val subject: String = "",
    val description: String = "",
    val status: String = "OPEN",
    val createdAt: String = ""
)
