package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Every field is optional; a null field is one the member did not edit and the server leaves as it is.
 */
@Serializable
data class ProfileUpdateRequest(
    val phone: String? = null,
    val alternatePhone: String? = null,
    val address: String? = null,
    val landmark: String? = null,
    val city: String? = null,
    val bloodGroup: String? = null,
    val medicalConditions: String? = null,
    val preferredHospital: String? = null,
    val emergencyContactName: String? = null,
    val emergencyContactPhone: String? = null,
    val emergencyContactRelation: String? = null
)
