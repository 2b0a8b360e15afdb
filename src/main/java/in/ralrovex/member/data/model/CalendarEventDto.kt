/*
 * Holds a serializable calendar event; absent keys decode to empty strings, or to null for the
 * optional details.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CalendarEventDto(
    val id: String = "",
    val date: String = "",
    val month: String = "",
    val title: String = "",
    val description: String? = null,
    val location: String? = null,
    val time: String? = null
)
