package `in`.ralrovex.member

import android.Manifest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stand-in first, then a signed-in member with location allowed, then the app. */
internal fun signedInApp(memberId: String, password: String, app: AndroidComposeTestRule<*, *>): RuleChain =
    RuleChain.outerRule(TestPortal.rule()).around(object : ExternalResource() {
        override fun before() {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            runBlocking { SunshineMemberApp.instance.authRepository.login(memberId, password) }.getOrThrow()
        }
    }).around(app)

/** Waits for a node with this text, then returns it. */
internal fun AndroidComposeTestRule<*, *>.await(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitUntil(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring))[0]
}

@RunWith(RobolectricTestRunner::class)
class CareJobTest {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = signedInApp("SECD1002PRTY", "Morning@456", app)

    private fun field(label: String) = app.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun raisingAnIssueGivesANumberedTicketAndARefusalKeepsTheText() {
        app.await("Care").performClick()
        app.await("Fortnightly companion visit")
        app.await("Kavita Rao (Care Companion)", substring = true)

        app.onNodeWithText("Raise an Issue").performScrollTo().performClick()
        app.await("Report an Issue")
        field("Subject").performTextInput("   ")
        field("Description").performTextInput("The companion did not come on Saturday.")
        app.onNodeWithText("Submit Ticket for Review").performScrollTo().performClick()
        app.await("Subject and description are required.")
        field("Description").assertTextContains("The companion did not come on Saturday.")

        field("Subject").performTextReplacement("Missed visit")
        app.onNodeWithText("Submit Ticket for Review").performScrollTo().performClick()
        val message = app.await("Ticket CMP-", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        val number = Regex("CMP-\\d+-\\d+").find(message)!!.value
        assertTrue(message.endsWith("logged successfully. Our Care Officer will review and contact you."))
        app.waitUntil(5_000) { app.onAllNodes(hasText("Report an Issue")).fetchSemanticsNodes().isEmpty() }
        app.await(number).performScrollTo()
        app.await("Missed visit")
    }
}
