/*
 * Carries one member's payment receipt, with amount, plan, issue date and a download link, as a
 * data class that kotlinx.serialization can encode and decode.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, missing documentType, currency or paymentMethod fields take their defaults, while
 * every other field must be present.
 */
@Serializable
data class MemberDocumentDto(
    val id: String,
    val documentType: String = "PAYMENT_RECEIPT",
    val title: String,
    val receiptNumber: String,
    val amount: Double,
    val currency: String = "INR",
    val issueDate: String,
    val paymentMethod: String = "ONLINE",
    val planName: String,
    val downloadUrl: String,
)
