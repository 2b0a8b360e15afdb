/*
 * Receipt summary for kotlinx serialization; every field has a default, so JSON missing any key
 * still decodes, and method becomes ONLINE.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptSummaryDto(
    val id: String = "",
    val receiptNumber: String = "",
    val amount: Double = 0.0,
    val date: String = "",
    val method: String = "ONLINE",
    val downloadUrl: String = "",
)
