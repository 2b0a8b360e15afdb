package `in`.ralrovex.member

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A signed-in member without location permission is asked first; skipping leads on. */
@RunWith(RobolectricTestRunner::class)
class OnboardingJobTest : AppJobTest(locationAllowed = false) {
    @Test
    fun skipLeadsToDashboard() {
        waitText("Skip for now")
        app.onNodeWithText("Skip for now").performClick()
        assertOnTab("Home")
    }
}
