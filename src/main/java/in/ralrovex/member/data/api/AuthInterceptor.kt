/*
 * Adds the stored session token to every outgoing request and keeps the stored session in step
 * with server replies. Before the call it puts the token into both an Authorization bearer header
 * and a Cookie header, and asks for JSON. After the call it saves a token found in the Set-Cookie
 * headers of a successful login reply. It clears the session when any other endpoint answers 401.
 * The response itself is passed back unchanged.
 */
package `in`.ralrovex.member.data.api

import android.util.Log
import `in`.ralrovex.member.data.security.SecureSessionManager
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
    
    private val TAG = "AuthInterceptor"

    /**
     * Errors while reading or saving the session are logged and swallowed, so the request still
     * goes out; errors from chain.proceed reach the caller.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val newRequestBuilder = originalRequest.newBuilder()

        try {
            val token = SecureSessionManager.getAuthToken()
            // A null or blank token sends the request with no credentials rather than an empty
            // bearer value.
            if (!token.isNullOrBlank()) {
                // OkHttp rejects header values that contain CR or LF, so they are stripped here as
                // well as trimmed; a token "ab\r\ncd " becomes "abcd".
                val headerToken = token.trim()
                    .replace("\n", "")
                    .replace("\r", "")

                // 1. Send the raw session token in the Authorization header.
                newRequestBuilder.header("Authorization", "Bearer $headerToken")

                // 2. Send the session token in the Cookie header.
                newRequestBuilder.header("Cookie", "sunshine_member_session=$headerToken; sunshine_member_token=$headerToken")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to attach session credentials", e)
        }

        // Ask the server for JSON responses
        newRequestBuilder.header("Accept", "application/json")

        // header() replaces rather than appends, so any Authorization, Cookie or Accept value the
        // caller set has been overwritten by this point.
        val response = chain.proceed(newRequestBuilder.build())

        // Intercept session token from Set-Cookie on login
        try {
            val path = originalRequest.url.encodedPath
            // The path is matched by substring, so any path containing auth/login counts; a failed
            // login is skipped so a rejected attempt never touches the stored token.
            if (path.contains("auth/login") && response.isSuccessful) {
               val setCookies = response.headers("Set-Cookie")
               Log.d(TAG, "auth/login returned HTTP ${response.code} with ${setCookies.size} Set-Cookie headers")

               // Headers are scanned in the order the server sent them, and the first matching
               // cookie with a non-blank value wins, so a session cookie listed after a token
               // cookie is ignored.
               for (setCookie in setCookies) {
                   val cookie = setCookie.trim()
                   // Take the first non-blank session or token cookie
                   if (cookie.startsWith("sunshine_member_session=")) {
                       // For "sunshine_member_session=abc123; Path=/; HttpOnly" this yields
                       // abc123; a blank value falls through and the loop keeps looking.
                       val sessionValue = cookie.substringAfter("sunshine_member_session=").substringBefore(";")
                       if (sessionValue.isNotBlank()) {
                           // Only the token changes: member id and name fall back to empty strings
                           // when nothing is stored, and gender and email are passed through as
                           // stored.
                           SecureSessionManager.saveSession(
                               sessionValue,
                               SecureSessionManager.getMemberId() ?: "",
                               SecureSessionManager.getMemberName() ?: "",
                               SecureSessionManager.getMemberGender(),
                               SecureSessionManager.getMemberEmail()
                           )
                           Log.d(TAG, "Session token captured from Set-Cookie (sunshine_member_session)")
                           break
                       }
                   } else if (cookie.startsWith("sunshine_member_token=")) {
                       val tokenValue = cookie.substringAfter("sunshine_member_token=").substringBefore(";")
                       if (tokenValue.isNotBlank()) {
                           SecureSessionManager.saveSession(
                               tokenValue,
                               SecureSessionManager.getMemberId() ?: "",
                               SecureSessionManager.getMemberName() ?: "",
                               SecureSessionManager.getMemberGender(),
                               SecureSessionManager.getMemberEmail()
                           )
                           Log.d(TAG, "Session token captured from Set-Cookie (sunshine_member_token)")
                           break
                       }
                   }
               }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to process login Set-Cookie header", e)
        }

        // Clear invalid session only on authenticated endpoints, not on initial login
        if (response.code == 401 && !originalRequest.url.encodedPath.contains("auth/login")) {
            Log.w(TAG, "Received HTTP 401 on ${originalRequest.url.encodedPath}, clearing session")
            SecureSessionManager.clearSession()
        }

        return response
    }
}
