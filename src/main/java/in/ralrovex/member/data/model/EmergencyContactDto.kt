/*
 * Serializable emergency contact whose fields all default to empty strings when absent.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EmergencyContactDto(
    val name: String = "",
    val phone: String = "",
    val relation: String = ""
)
