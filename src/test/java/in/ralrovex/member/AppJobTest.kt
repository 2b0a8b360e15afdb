package `in`.ralrovex.member

import android.Manifest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app under test for the job tests: the stand-in, then (before MainActivity starts) an
 * optional sign-in and an optional location grant.
 */
abstract class AppJobTest(
    signedIn: Boolean = true,
    locationAllowed: Boolean = true,
    member: String = MEMBER,
    password: String = PASSWORD,
) {
    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        override fun before() {
            TestPortal.standIn
            if (locationAllowed) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            if (signedIn) {
                runBlocking { SunshineMemberApp.instance.authRepository.login(member, password) }.getOrThrow()
            }
        }
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    val portal get() = TestPortal.standIn.state

    /** Waits for a node that matches, then returns the first. */
    fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
        app.waitUntil(timeoutMs) { app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return app.onAllNodes(matcher)[0]
    }

    fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
        waitFor(hasText(text, substring), timeoutMs)

    private fun tab(title: String) = (hasText(title) and isSelectable()).also { waitFor(it) }.let { app.onNode(it) }

    fun openTab(title: String) { tab(title).performClick() }

    /** That tab is the selected one. */
    fun assertOnTab(title: String) { tab(title).assertIsSelected() }

    companion object {
        const val MEMBER = "SECD1001PRTY"
        const val PASSWORD = "Sunshine@123"
    }
}
