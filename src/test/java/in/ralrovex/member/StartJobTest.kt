package `in`.ralrovex.member

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: the start leads a signed-out user to the login screen. */
@RunWith(RobolectricTestRunner::class)
class StartJobTest : AppJobTest(signedIn = false) {
    @Test
    fun signedOutStartShowsLogin() {
        waitText("Member Login")
        waitText("First time here? Activate your account")
    }
}

/** J1: the start takes a signed-in member straight to the dashboard. */
@RunWith(RobolectricTestRunner::class)
class StartSignedInJobTest : AppJobTest() {
    @Test
    fun signedInStartShowsDashboard() {
        assertOnTab("Home")
    }
}
