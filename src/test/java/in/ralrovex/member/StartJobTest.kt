package `in`.ralrovex.member

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start leads a signed-out user to the login screen. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest : AppJobTest(signedIn = false) {
    @Test
    fun signedOutStartShowsLogin() {
        waitText("Member Login")
        waitText("First time here? Activate your account")
    }
}

/** The start takes a signed-in member straight to the dashboard. */
@RunWith(RobolectricTestRunner::class)
class StartSignedInJobTest : AppJobTest() {
    @Test
    fun signedInStartShowsDashboard() {
        assertOnTab("Home")
    }
}
