/*
 * Drives the Care tab's issue form through the whole app as a second member account. A subject of
 * only spaces is refused, and the typed description stays in its field. A real subject is then
 * submitted, and the ticket number is taken out of the confirmation text by pattern. After the
 * form closes, that number and the subject must both appear on the Care screen.
 */
package `in`.ralrovex.member

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CareJobTest : AppJobTest(member = "SECD1002PRTY", password = "Morning@456") {
    /**
     * Looks for a node that both accepts text and shows the label, so a button or heading with the
     * same words is not picked.
     */
    private fun field(label: String) = app.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun raisingAnIssueGivesANumberedTicketAndARefusalKeepsTheText() {
        waitText("Care").performClick()
        waitText("Fortnightly companion visit")
        waitText("Kavita Rao (Care Companion)", substring = true)

        app.onNodeWithText("Raise an Issue").performScrollTo().performClick()
        waitText("Report an Issue")
        // Three spaces rather than an empty field, so the refusal must treat a blank subject as
        // missing.
        field("Subject").performTextInput("   ")
        field("Description").performTextInput("The companion did not come on Saturday.")
        app.onNodeWithText("Submit Ticket for Review").performScrollTo().performClick()
        waitText("Subject and description are required.")
        field("Description").assertTextContains("The companion did not come on Saturday.")

        field("Subject").performTextReplacement("Missed visit")
        app.onNodeWithText("Submit Ticket for Review").performScrollTo().performClick()
        val message = waitText("Ticket CMP-", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        // The whole number is kept, for example CMP-12-3, so the later lookup on the Care screen
        // finds this exact ticket.
        val number = Regex("CMP-\\d+-\\d+").find(message)!!.value
        assertTrue(message.endsWith("logged successfully. Our Care Officer will review and contact you."))
        // The form has to be gone before the list is searched; otherwise the number could be
        // matched inside the form's own message.
        app.waitUntil(5_000) { app.onAllNodes(hasText("Report an Issue")).fetchSemanticsNodes().isEmpty() }
        waitText(number).performScrollTo()
        waitText("Missed visit")
    }
}
