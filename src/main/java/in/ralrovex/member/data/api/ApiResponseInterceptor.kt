/*
 * OkHttp interceptor that passes every response through except a successful one on an /api/ path
 * whose body is HTML. That response is closed and replaced by a thrown
 * NonJsonApiResponseException, so callers get an error instead of a failed JSON parse of a web
 * page.
 */
package `in`.ralrovex.member.data.api

import okhttp3.Interceptor
import okhttp3.Response

class ApiResponseInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        // Only process API calls
        val isApiCall = request.url.encodedPath.contains("/api/")
        // Paths without /api/ are returned untouched.
        if (!isApiCall) return response

        val contentType = response.header("Content-Type")?.lowercase() ?: ""

        // Error responses are left for ApiErrorParser, which reads their body.
        if (response.isSuccessful) {
            if (contentType.contains("text/html")) {
                // Closing before throwing releases the connection, since no caller receives this
                // response to close it.
                response.close()
                throw NonJsonApiResponseException("Unable to connect to the activation service. Please try again later.")
            }

            // Check successful responses for HTML content without consuming the ResponseBody
            val peeked = response.peekBody(512).string().trimStart()
            // peekBody copies up to 512 bytes without consuming the body, so the converter can
            // still read the full JSON afterwards. Any body that starts with "<" after leading
            // whitespace counts as HTML.
            val isLikelyHtml = peeked.startsWith("<!DOCTYPE", ignoreCase = true) ||
                              peeked.startsWith("<html", ignoreCase = true) ||
                              peeked.startsWith("<")
            
            if (isLikelyHtml) {
                response.close()
                throw NonJsonApiResponseException("Unable to connect to the activation service. Please try again later.")
            }
        }

        return response
    }
}
