/*
 * Serializable care service entry: a name that defaults to empty text and an optional note.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CareServiceDto(
    val serviceName: String = "",
    val serviceNote: String? = null
)
