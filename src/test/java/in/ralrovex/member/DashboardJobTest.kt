/*
 * Checks the signed-in member's greeting and plan name on the dashboard. It then renames the plan
 * in the portal's data under its lock, forces a refresh and expects the new name on screen. The
 * finally block restores the old name for later tests.
 */
package `in`.ralrovex.member

import `in`.ralrovex.member.data.repository.LiveRefreshManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dashboard shows the member's greeting and plan, and follows a change on the portal. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobTest : AppJobTest() {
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
