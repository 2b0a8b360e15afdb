/*
 * Carries one member's dashboard profile, including an optional emergency contact, as a
 * serializable data record.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are missing: the four non-null strings fall back to
 * empty, and the optional fields to null.
 */
@Serializable
data class DashboardMemberDto(
    val id: String = "",
    val memberId: String = "",
    val name: String = "",
    val email: String = "",
    val gender: String? = null,
    val phone: String? = null,
    val bloodGroup: String? = null,
    val emergencyContact: EmergencyContactDto? = null,
    val preferredHospital: String? = null
)
