package `in`.ralrovex.member

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13: the bottom tabs and the top bar's menu. */
@RunWith(RobolectricTestRunner::class)
class NavigationJobTest : AppJobTest(signedIn = true, locationAllowed = true) {
    @Test
    fun tabAndMenuShowTheirScreens() {
        app.assertOnTab("Home")
        app.onNode(hasText("Care") and isSelectable()).performClick()
        app.assertOnTab("Care")

        app.onNodeWithContentDescription("More").performClick()
        app.onNodeWithText("Renew Membership").performClick()
        app.waitForText("Official Website Renewal")
    }
}
