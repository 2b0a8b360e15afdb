package `in`.ralrovex.member

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** First-time activation from the member ID to signed in, the OTP read from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ActivationJobTest : AppJobTest(signedIn = false) {
    private val memberId = "SECD1003NEWM"

    /** The stand-in lives for the whole JVM: put the member back as not yet activated. */
    @After
    fun relock() {
        portal.member(memberId).apply { activated = false; password = null }
    }

    @Test
    fun activationSignsTheMemberIn() {
        waitText("First time here? Activate your account")
        app.onNodeWithText("First time here? Activate your account").performScrollTo().performClick()
        app.onNode(hasSetTextAction() and hasText("Member ID")).performTextInput(memberId)
        app.onNodeWithText("Send OTP").performScrollTo().performClick()
        waitText("Verify Your Email")

        val otp = portal.lastOtp(memberId)!!
        app.onNode(hasSetTextAction() and hasText("6-digit OTP")).performTextInput(otp)
        app.onNodeWithText("Verify OTP").performScrollTo().performClick()
        waitText("Create Your Password")

        app.onNode(hasSetTextAction() and hasText("New Password")).performTextInput("Evening@789")
        app.onNode(hasSetTextAction() and hasText("Confirm Password")).performTextInput("Evening@789")
        app.onNodeWithText("Set Password & Activate").performScrollTo().performClick()

        assertOnTab("Home")
        assertTrue(SunshineMemberApp.instance.authRepository.isAuthenticated())
    }
}
