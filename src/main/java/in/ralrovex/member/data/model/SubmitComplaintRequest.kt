/*
 * Serializable complaint submission body; category, subject and description are all required, with
 * no defaults.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SubmitComplaintRequest(
    val category: String,
    val subject: String,
    val description: String
)
