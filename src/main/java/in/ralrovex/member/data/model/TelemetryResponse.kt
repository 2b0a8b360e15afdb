package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as false or null.
 */
@Serializable
data class TelemetryResponse(
    val success: Boolean = false,
    val trackingActive: Boolean = false,
    val error: String? = null
)
