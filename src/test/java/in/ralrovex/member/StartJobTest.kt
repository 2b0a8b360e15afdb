package `in`.ralrovex.member

import android.Manifest
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app under test for helper A's jobs: the stand-in, then (before MainActivity starts) an
 * optional sign-in as the seeded member and an optional location grant.
 */
abstract class AppJobTest(signedIn: Boolean, locationAllowed: Boolean) {
    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        override fun before() {
            TestPortal.standIn
            if (locationAllowed) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            if (signedIn) {
                runBlocking { SunshineMemberApp.instance.authRepository.login("SECD1001PRTY", "Sunshine@123") }.getOrThrow()
            }
        }
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()
}

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** The dashboard is showing: its tab is the selected one. */
fun ComposeTestRule.assertOnTab(title: String) {
    waitUntil(10_000) { onAllNodes(hasText(title) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText(title) and isSelectable()).assertIsSelected()
}

/** J1: the start leads a signed-out user to the login screen. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest : AppJobTest(signedIn = false, locationAllowed = true) {
    @Test
    fun signedOutStartShowsLogin() {
        app.waitForText("Member Login")
        app.waitForText("First time here? Activate your account")
    }
}

/** J1: the start takes a signed-in member straight to the dashboard. */
@RunWith(RobolectricTestRunner::class)
class StartSignedInJobTest : AppJobTest(signedIn = true, locationAllowed = true) {
    @Test
    fun signedInStartShowsDashboard() {
        app.assertOnTab("Home")
    }
}
