/*
 * Opens the renewal screen from the More menu as a second member. It checks that the screen's
 * button starts a view intent for the renewal web page. It then checks that the bottom tabs leave
 * that screen, even after passing through another tab.
 */
package `in`.ralrovex.member

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RenewJobTest : AppJobTest(member = "SECD1002PRTY", password = "Morning@456") {
    @Test
    fun renewOpensTheRenewalSite() {
        waitFor(hasContentDescription("More"))
        app.onNodeWithContentDescription("More").performClick()
        waitText("Renew Membership").performClick()
        waitText("Official Website Renewal")

        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        // Discards earlier activity starts, so the intent read below comes from this tap.
        while (shadow.nextStartedActivity != null) Unit
        app.onNodeWithText("Renew Membership").performClick()
        app.waitUntil(5_000) { shadow.peekNextStartedActivity() != null }
        val intent = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.member-portal.example/dashboard/renew", intent.dataString)

        // The tabs leave Renew: Home shows the dashboard, also after another tab.
        openTab("Home")
        assertOnTab("Home")
        openTab("Care")
        openTab("Home")
        assertOnTab("Home")
        // Home must show the dashboard, not bring the renewal screen back.
        app.onNodeWithText("Official Website Renewal").assertDoesNotExist()
    }
}
