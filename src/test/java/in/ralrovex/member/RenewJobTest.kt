package `in`.ralrovex.member

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RenewJobTest {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = signedInApp("SECD1002PRTY", "Morning@456", app)

    @Test
    fun renewOpensTheRenewalSite() {
        app.waitUntil(15_000) { app.onAllNodes(hasContentDescription("More")).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("More").performClick()
        app.await("Renew Membership").performClick()
        app.await("Official Website Renewal")

        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        while (shadow.nextStartedActivity != null) Unit
        app.onNodeWithText("Renew Membership").performClick()
        app.waitUntil(5_000) { shadow.peekNextStartedActivity() != null }
        val intent = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.member-portal.example/dashboard/renew", intent.dataString)
    }
}
