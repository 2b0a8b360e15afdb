/*
 * Checks that the Care tab can be reached from Home, and that the More menu in the top bar opens
 * the renewal screen through its Renew Membership entry.
 */
package `in`.ralrovex.member

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bottom tabs and the top bar's menu. */
@RunWith(RobolectricTestRunner::class)
class NavigationJobTest : AppJobTest() {
    @Test
    fun tabAndMenuShowTheirScreens() {
        assertOnTab("Home")
        openTab("Care")
        assertOnTab("Care")

        app.onNodeWithContentDescription("More").performClick()
        app.onNodeWithText("Renew Membership").performClick()
        waitText("Official Website Renewal")
    }
}
