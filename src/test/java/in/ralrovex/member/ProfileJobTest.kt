/*
 * Edits the phone number on the profile and waits until the portal's own record holds it before
 * looking for it on screen. This shows the save reached the server, and finally restores the old
 * number. A second test logs out and expects the login screen and no session.
 */
package `in`.ralrovex.member

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Contact details saved on the profile reach the portal and show; logout leads to login. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobTest : AppJobTest() {
    @Test
    fun savedContactReachesPortalAndShows() {
        val member = portal.member(MEMBER)
        val oldPhone = member.phone
        openTab("Profile")
        waitText("Edit Contact")
        try {
            app.onNodeWithText("Edit Contact").performScrollTo().performClick()
            app.onNode(hasSetTextAction() and hasText("Phone")).performTextReplacement("+91 90000 77777")
            app.onNodeWithText("Save Contact Details to Sunshine").performScrollTo().performClick()
            // Reads the record under the portal's lock for up to 10 seconds, because the save
            // completes some time after the click.
            app.waitUntil(10_000) { synchronized(portal) { member.phone } == "+91 90000 77777" }
            waitText("+91 90000 77777")
        } finally {
            synchronized(portal) { member.phone = oldPhone }
        }
    }

    @Test
    fun logoutLeadsToLogin() {
        openTab("Profile")
        waitText("Logout")
        app.onNodeWithText("Logout").performScrollTo().performClick()
        waitText("Member Login")
        assertFalse(SunshineMemberApp.instance.authRepository.isAuthenticated())
    }
}
