/*
 * Taps SOS once and checks that exactly one new incident appears on the portal for this member. No
 * other incident may share its idempotency key, and the screen must name its number. The finally
 * block closes the incident and clears the app's emergency so later tests start without one.
 */
package `in`.ralrovex.member

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import `in`.ralrovex.member.data.repository.SosOutboxManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One tap on SOS raises exactly one incident on the portal and the screen names it. */
@RunWith(RobolectricTestRunner::class)
class SosJobTest : AppJobTest() {
    @Test
    fun sosRaisesOneIncidentAndShowsIt() {
        // Incidents left by earlier tests are excluded by id.
        val before = portal.incidents.map { it.id }.toSet()
        waitText("SOS Emergency")
        app.onNodeWithText("SOS Emergency").performScrollTo().performClick()
        app.waitUntil(20_000) { portal.incidents.any { it.id !in before } }
        val incident = portal.incidents.single { it.id !in before }
        try {
            assertEquals(MEMBER, incident.memberId)
            val key = incident.idempotencyKey
            assertNotNull(key)
            assertEquals(1, portal.incidents.count { it.idempotencyKey == key })
            waitText("Emergency alert received — Incident ${incident.incidentNumber}", substring = true)
        } finally {
            portal.closeIncident(incident.id)
            SosOutboxManager.dismissCurrentEmergency()
        }
    }
}
