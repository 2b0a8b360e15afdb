package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty text.
 */
@Serializable
data class NotificationDto(
    val id: String = "",
    val title: String = "",
    val message: String = "",
    val type: String = "INFO",
    val createdAt: String = ""
)
