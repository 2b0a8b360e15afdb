/*
 * Turns failures into user-facing message strings: parse handles HTTP error responses from
 * Retrofit, and mapThrowable handles exceptions thrown by a call. Both prefer a message supplied
 * by the server. They fall back to fixed texts for HTML pages and for network and timeout
 * failures, and end with a caller-supplied default.
 */
package `in`.ralrovex.member.data.api

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.Response

object ApiErrorParser {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun parse(response: Response<*>, defaultError: String = "Request failed"): String {
        return try {
            val contentType = response.raw().header("Content-Type")?.lowercase() ?: ""
            // An error body can be read only once, so parse should be called at most once per
            // response.
            val errorStr = response.errorBody()?.string()?.trim()

            when {
                // With an empty body only the status code is left to go on. For example, a blank
                // 404 gives the not-found text, and a blank 422 gives "Request failed (HTTP 422)".
                errorStr.isNullOrBlank() -> {
                    when (response.code()) {
                        401 -> "Unauthorized. Please verify your credentials."
                        403 -> "Account inactive or unauthorized. Please contact Brightleaf Services."
                        404 -> "Service endpoint or record not found."
                        500 -> "Server encountered an error. Please try again later."
                        else -> "$defaultError (HTTP ${response.code()})"
                    }
                }
                // An HTML body, detected by its header or its first characters, is never shown raw
                // and is replaced by a fixed message.
                contentType.contains("text/html") ||
                errorStr.startsWith("<") ||
                errorStr.contains("<!DOCTYPE", ignoreCase = true) ||
                errorStr.contains("<html", ignoreCase = true) -> {
                    "Unable to connect to the activation service. Please try again later."
                }
                else -> {
                    // Non-JSON text, a JSON array, or an object without a usable error or message
                    // field all fall through to the default with the status code.
                    try {
                        val element = json.parseToJsonElement(errorStr)
                        if (element is JsonObject) {
                            val errorMsg = element["error"]?.jsonPrimitive?.contentOrNull
                            if (!errorMsg.isNullOrBlank()) {
                                // This return leaves parse itself, so "error" wins over "message".
                                // For example, {"error":"","message":"Bad PIN"} yields Bad PIN,
                                // because a blank error is skipped.
                                return errorMsg
                            }
                            val messageMsg = element["message"]?.jsonPrimitive?.contentOrNull
                            if (!messageMsg.isNullOrBlank()) {
                                return messageMsg
                            }
                        }
                    } catch (e: Exception) {
                        // Fallback to status code error
                    }
                    "$defaultError (HTTP ${response.code()})"
                }
            }
        } catch (e: Exception) {
            "Unable to connect to the activation service. Please try again later."
        }
    }

    /**
     * Checks run top to bottom and the first match decides. For example, an IOException with the
     * message "timeout" passes the serialization checks and gets the timeout text.
     */
    fun mapThrowable(e: Throwable, defaultMessage: String = "An unexpected error occurred"): String {
        val errStr = e.message ?: ""

        return when {
            // Checked first, so the message the interceptor put on the exception is returned as it
            // is.
            e is NonJsonApiResponseException -> {
                e.message ?: "Unable to connect to the activation service. Please try again later."
            }
            // Class-name and message matching also catch JSON parse failures and HTML bodies
            // reported through other exception types.
            e is SerializationException ||
            e::class.java.name.contains("SerializationException") ||
            errStr.contains("Unexpected JSON token") ||
            errStr.contains("Expected start of the object") ||
            errStr.contains("<!DOCTYPE") ||
            errStr.contains("<html") -> {
                "Unable to connect to the activation service. Please try again later."
            }
            e is UnknownHostException -> {
                "Unable to reach Brightleaf Services server. Please check your internet connection."
            }
            e is ConnectException -> {
                "Unable to connect to Brightleaf Services network. Please check your internet connection."
            }
            // The message tests catch timeouts reported through exception types other than the two
            // named.
            e is SocketTimeoutException || 
            e is InterruptedIOException ||
            errStr.equals("timeout", ignoreCase = true) ||
            errStr.contains("timed out", ignoreCase = true) ||
            errStr.contains("timeout", ignoreCase = true) -> {
                "Connection timed out. Please check your internet connection and tap Retry."
            }
            // Any other message reaches the user unchanged; only a null or blank one gives
            // defaultMessage.
            errStr.isNotBlank() -> errStr
            else -> defaultMessage
        }
    }
}
