package `in`.ralrovex.member

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import `in`.ralrovex.member.data.repository.LiveRefreshManager
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The real app, signed in as the seeded member with location allowed, against the stand-in. */
abstract class SignedInMemberTest {
    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        override fun before() {
            TestPortal.standIn
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            runBlocking { SunshineMemberApp.instance.authRepository.login(MEMBER, "Sunshine@123") }.getOrThrow()
        }
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    protected val portal get() = TestPortal.standIn.state

    protected fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        app.waitUntil(timeoutMs) { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    protected fun openTab(title: String) {
        app.waitUntil(10_000) { app.onAllNodes(hasText(title) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(hasText(title) and isSelectable()).performClick()
    }

    companion object {
        const val MEMBER = "SECD1001PRTY"
    }
}

/** J4: the dashboard shows the member's greeting and plan, and follows a change on the portal. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobTest : SignedInMemberTest() {
    @Test
    fun showsGreetingPlanAndLiveChange() {
        waitText("Hello, Radha Sen Ma'am")
        waitText("Golden Care Plus")
        val plan = portal.member(MEMBER).membership
        try {
            synchronized(portal) { plan.planName = "Golden Care Premier" }
            LiveRefreshManager.refreshNow()
            waitText("Golden Care Premier")
        } finally {
            synchronized(portal) { plan.planName = "Golden Care Plus" }
        }
    }
}
