package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a response missing any key still decodes. A missing salutation,
 * city, state or status gets the non-empty value below instead of an empty string.
 */
@Serializable
data class FullProfileDto(
    val id: String = "",
    val memberId: String = "",
    val salutation: String = "Mr",
    val firstName: String = "",
    val lastName: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val alternatePhone: String = "",
    val addressLine1: String = "",
    val city: String = "Kolkata",
    val state: String = "West Bengal",
    val pincode: String = "",
    val nearestLandmark: String = "",
    val status: String = "ACTIVE",
    
    // Membership Details
    val membershipName: String = "",
    val membershipType: String = "",
    val membershipStatus: String = "",
    val membershipStartDate: String = "",
    val membershipEndDate: String = "",
    
    // Medical/Emergency info
    val bloodGroup: String = "",
    val medicalConditions: String = "",
    val allergies: String = "",
    val hospitalPreference: String = "",
    val emergencyContactName: String = "",
    val emergencyContactPhone: String = "",
    val emergencyContactRelation: String = ""
)
