/*
 * Fixes the order in which the error parser picks a message, using hand-built Retrofit error
 * responses and plain exceptions. For a response, a blank body gets a text for its status or a
 * generic text with the code. HTML gets the connection message, and JSON gives its error field,
 * then its message, then the generic text. For a throwable, its type and then its text decide, and
 * otherwise its own message or the given default is used.
 */
package `in`.ralrovex.member.data

import `in`.ralrovex.member.data.api.ApiErrorParser
import `in`.ralrovex.member.data.api.NonJsonApiResponseException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.serialization.SerializationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response

class ApiErrorParserTest {
    private val connection = "Unable to connect to the activation service. Please try again later."

    /**
     * Builds a failed Response with the given code and body, giving the same content type to the
     * body and to the header.
     */
    private fun error(code: Int, body: String, type: String = "application/json"): Response<Any> =
        Response.error(
            body.toResponseBody(type.toMediaType()),
            okhttp3.Response.Builder().code(code).message("x").protocol(Protocol.HTTP_1_1)
                .request(Request.Builder().url("http://127.0.0.1/api/x").build())
                .header("Content-Type", type).build()
        )

    @Test
    fun parseChecksBlankThenHtmlThenErrorThenMessageThenFallback() {
        assertEquals("Unauthorized. Please verify your credentials.", ApiErrorParser.parse(error(401, " ")))
        assertEquals("Service endpoint or record not found.", ApiErrorParser.parse(error(404, "")))
        assertEquals("Login failed (HTTP 418)", ApiErrorParser.parse(error(418, ""), "Login failed"))
        assertEquals(connection, ApiErrorParser.parse(error(500, "<html><body>Bad gateway</body></html>", "text/html")))
        // HTML in a body labelled as JSON still counts as HTML, so detection looks at the content
        // and not only at the declared type.
        assertEquals(connection, ApiErrorParser.parse(error(400, "<p>oops</p>", "application/json")))
        assertEquals("Wrong OTP", ApiErrorParser.parse(error(400, """{"error":"Wrong OTP","message":"ignored"}""")))
        assertEquals("Try later", ApiErrorParser.parse(error(400, """{"error":"","message":"Try later"}""")))
        // An error field that is an object is passed over, and so is a body that is not JSON; both
        // fall back to the text with the code.
        assertEquals("Request failed (HTTP 422)", ApiErrorParser.parse(error(422, """{"error":{"code":1}}""")))
        assertEquals("Request failed (HTTP 422)", ApiErrorParser.parse(error(422, "not json at all")))
    }

    @Test
    fun mapThrowableKeepsItsOrder() {
        assertEquals("Portal said no", ApiErrorParser.mapThrowable(NonJsonApiResponseException("Portal said no")))
        assertEquals(connection, ApiErrorParser.mapThrowable(SerializationException("Unexpected JSON token at offset 0")))
        // An IOException is sorted by its text: this one mentions html and so gets the connection
        // message.
        assertEquals(connection, ApiErrorParser.mapThrowable(IOException("got <html> back")))
        // Type wins over text here: the message mentions a timeout, yet the exception still gets
        // the unreachable-server message.
        assertEquals(
            "Unable to reach Brightleaf Services server. Please check your internet connection.",
            ApiErrorParser.mapThrowable(UnknownHostException("timeout resolving host"))
        )
        assertEquals(
            "Unable to connect to Brightleaf Services network. Please check your internet connection.",
            ApiErrorParser.mapThrowable(ConnectException("refused"))
        )
        val timeout = "Connection timed out. Please check your internet connection and tap Retry."
        assertEquals(timeout, ApiErrorParser.mapThrowable(SocketTimeoutException()))
        // A plain IOException whose text says timed out gets the same message as
        // SocketTimeoutException.
        assertEquals(timeout, ApiErrorParser.mapThrowable(IOException("read timed out")))
        // Any other exception gives its own message, or the default when it has none.
        assertEquals("Disk full", ApiErrorParser.mapThrowable(IllegalStateException("Disk full")))
        assertEquals("Fallback", ApiErrorParser.mapThrowable(IllegalStateException(), "Fallback"))
    }
}
