/*
 * Checks the rules of the network layer against a scripted MockWebServer; each test points the API
 * client at it first and back at the default URL after. It covers HTML answers becoming the
 * connection message and the session cookie's handling. It also covers null allergies reading as
 * empty, an undecryptable stored token, telling an unactivated account from bad credentials, and
 * the live refresh's ETag and back-off.
 */
package `in`.ralrovex.member.data

import android.util.Base64
import `in`.ralrovex.member.AppConfig
import `in`.ralrovex.member.data.api.ApiClient
import `in`.ralrovex.member.data.repository.AccountNotActivatedException
import `in`.ralrovex.member.data.repository.AuthRepository
import `in`.ralrovex.member.data.repository.LiveRefreshManager
import `in`.ralrovex.member.data.repository.MemberRepository
import `in`.ralrovex.member.data.security.SecureSessionManager
import java.util.Random
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the app's network layer keeps, against a scripted server (the stand-in never errs so). */
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    private val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtServer() {
        server.start()
        ApiClient.init(app, server.url("/").toString())
    }

    @After
    fun pointBack() {
        // Restores the default URL so later tests in the same JVM reach their usual server.
        ApiClient.init(app, AppConfig.DEFAULT_API_URL)
        server.shutdown()
    }

    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body)

    @Test
    fun htmlAnswersBecomeTheConnectionMessage() {
        server.enqueue(MockResponse().setHeader("Content-Type", "text/html").setBody("<html>Sign in</html>"))
        // A 200 with a JSON content type but an HTML body is treated the same as an HTML answer.
        server.enqueue(json(200, "<!DOCTYPE html><html></html>"))
        val message = "Unable to connect to the activation service. Please try again later."
        repeat(2) {
            assertEquals(message, runBlocking { MemberRepository().getDocuments() }.exceptionOrNull()?.message)
        }
    }

    @Test
    fun sessionCookieIsCapturedSentAndClearedOnlyByAMember401() {
        val token = "cookie-session-0123456789abcdef"
        // Only the named session cookie becomes the token; the other cookie in the same answer
        // must be ignored.
        server.enqueue(json(200, """{"success":true,"member":{"memberId":"SECD9","name":"Asha"}}""")
            .addHeader("Set-Cookie", "theme=dark; Path=/")
            .addHeader("Set-Cookie", "sunshine_member_session=$token; Path=/; HttpOnly"))
        assertTrue(runBlocking { AuthRepository().login(" secd9 ", "pw") }.isSuccess)
        assertEquals(token, SecureSessionManager.getAuthToken())
        // The member id goes out trimmed and upper-cased, while the password is sent unchanged.
        assertEquals("""{"memberId":"SECD9","password":"pw"}""", server.takeRequest().body.readUtf8())

        server.enqueue(json(200, """{"success":true,"documents":[]}"""))
        runBlocking { MemberRepository().getDocuments() }
        val sent = server.takeRequest()
        assertEquals("Bearer $token", sent.getHeader("Authorization"))
        assertTrue(sent.getHeader("Cookie")!!.contains("sunshine_member_session=$token"))

        server.enqueue(json(401, """{"success":false,"error":"Invalid Member ID or password."}"""))
        // A 401 from login itself is only a refused attempt and must not end the existing session.
        runBlocking { AuthRepository().login("SECD9", "bad") }
        assertTrue(SecureSessionManager.isAuthenticated())

        // A 401 on any other call ends the session, and its error text becomes the failure
        // message.
        server.enqueue(json(401, """{"success":false,"error":"Session expired"}"""))
        assertEquals("Session expired", runBlocking { MemberRepository().getProfile() }.exceptionOrNull()?.message)
        assertFalse(SecureSessionManager.isAuthenticated())
    }

    @Test
    fun aProfileWithoutAllergyDataClaimsNone() {
        server.enqueue(json(200, """{"success":true,"profile":{"memberId":"SECD9","allergies":null}}"""))
        assertEquals("", runBlocking { MemberRepository().getProfile() }.getOrThrow().profile?.allergies)
    }

    @Test
    fun aStoredTokenThatNoLongerDecryptsIsNoSession() {
        // 48 random bytes from a fixed seed, Base64 encoded, are stored under the token key. They
        // do not decrypt, and the session check must then report no session instead of failing.
        val sealed = Base64.encodeToString(ByteArray(48).also(Random(7)::nextBytes), Base64.NO_WRAP)
        app.getSharedPreferences("sunshine_secure_session_store", 0).edit().putString("enc_auth_token", sealed).commit()
        assertFalse(SecureSessionManager.isAuthenticated())
    }

    @Test
    fun loginTellsNotActivatedFromWrongCredentials() {
        server.enqueue(json(403, """{"success":false,"error":"Account locked"}"""))
        // A 403 and a 200 carrying success false both count as an unactivated account, unlike the
        // 401 queued after them.
        server.enqueue(json(200, """{"success":false,"error":"Please finish activation first"}"""))
        server.enqueue(json(401, """{"success":false,"error":"Invalid Member ID or password."}"""))
        repeat(2) {
            assertTrue(runBlocking { AuthRepository().login("A1", "pw") }.exceptionOrNull() is AccountNotActivatedException)
        }
        val wrong = runBlocking { AuthRepository().login("A1", "pw") }.exceptionOrNull()!!
        assertFalse(wrong is AccountNotActivatedException)
        assertEquals("Invalid Member ID or password.", wrong.message)
    }

    @Test
    fun liveRefreshSendsTheETagKeeps304AndBacksOffOnErrors() {
        // The back-off interval is private, so it is read by reflection.
        val interval = LiveRefreshManager::class.java.getDeclaredField("currentIntervalMs").apply { isAccessible = true }
        fun refresh(response: MockResponse) {
            server.enqueue(response)
            val before = server.requestCount
            LiveRefreshManager.refreshNow(isSilent = true)
            // Waits until the server has seen a new request and the refresh flag is down, then
            // sleeps briefly so the result settles before the asserts.
            waitFor { server.requestCount > before && !LiveRefreshManager.isRefreshing.value }
            Thread.sleep(200)
        }
        refresh(json(200, """{"success":true,"member":{"memberId":"M1","name":"Asha Rao"}}""").setHeader("ETag", "\"v1\""))
        val first = LiveRefreshManager.dashboardFlow.value
        assertEquals("Asha Rao", first?.member?.name)
        server.takeRequest()

        refresh(MockResponse().setResponseCode(304))
        assertEquals("\"v1\"", server.takeRequest().getHeader("If-None-Match"))
        // A 304 keeps the very same dashboard object, not an equal copy.
        assertTrue(first === LiveRefreshManager.dashboardFlow.value)

        refresh(MockResponse().setResponseCode(500))
        // Each server error multiplies the interval by 1.5, so 5,000 ms becomes 7,500 and then
        // 11,250.
        assertEquals(7_500L, interval.getLong(LiveRefreshManager))
        assertEquals("Server encountered an error. Please try again later.", LiveRefreshManager.lastError.value)
        refresh(MockResponse().setResponseCode(503))
        assertEquals(11_250L, interval.getLong(LiveRefreshManager))
        refresh(MockResponse().setResponseCode(304))
        // A successful answer resets the interval to 5,000 ms and clears the last error.
        assertEquals(5_000L, interval.getLong(LiveRefreshManager))
        assertEquals(null, LiveRefreshManager.lastError.value)
    }
}

/** Polls [condition] for up to [seconds]; fails the test when it never holds. */
fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in ${seconds}s" }
        // Idles the main looper on each round so work posted there can make the condition true;
        // once the deadline passes, check throws and the test fails.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
