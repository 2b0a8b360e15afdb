/*
 * Signs in through the login form as the default member. The right password reaches Home, and the
 * auth repository then reports a session. A wrong one shows the server's refusal and leaves no
 * session. A password stored with a trailing space works when typed the same way.
 */
package `in`.ralrovex.member

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signing in against the stand-in, with the right and with a wrong password. */
@RunWith(RobolectricTestRunner::class)
class LoginJobTest : AppJobTest(signedIn = false) {
    /**
     * Waits for the login screen first, since this class starts signed out, then fills both fields
     * by label and submits.
     */
    private fun signIn(password: String) {
        waitText("Member Login")
        app.onNode(hasSetTextAction() and hasText("Member ID")).performTextInput(MEMBER)
        app.onNode(hasSetTextAction() and hasText("Password")).performTextInput(password)
        app.onNodeWithText("Sign In").performScrollTo().performClick()
    }

    @Test
    fun rightPasswordShowsDashboard() {
        signIn(PASSWORD)
        assertOnTab("Home")
        assertTrue(SunshineMemberApp.instance.authRepository.isAuthenticated())
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        signIn("not-the-password")
        waitText("Invalid Member ID or password.")
        assertFalse(SunshineMemberApp.instance.authRepository.isAuthenticated())
    }

    /** A password set with a trailing space signs in as it was set. */
    @Test
    fun passwordIsSentAsEntered() {
        val member = portal.member(MEMBER)
        // Changed under the portal's lock, as the other tests do, and restored in finally so later
        // tests sign in with the usual password.
        synchronized(portal) { member.password = "$PASSWORD " }
        try {
            signIn("$PASSWORD ")
            assertOnTab("Home")
        } finally {
            synchronized(portal) { member.password = PASSWORD }
        }
    }
}
