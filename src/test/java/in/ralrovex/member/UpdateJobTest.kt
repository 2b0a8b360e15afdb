package `in`.ralrovex.member

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import `in`.ralrovex.member.data.repository.AppUpdateManager
import `in`.ralrovex.member.data.repository.LiveRefreshManager
import `in`.ralrovex.member.data.repository.SosOutboxManager
import `in`.ralrovex.member.data.repository.UpdateStatus
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile's manual update check against the portal's update host. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobTest : AppJobTest() {
    /**
     * Updates pause while the member has an open emergency, and an earlier test may have left one
     * open on the portal: close it, let the dashboard data catch up, and clear the app's copy.
     */
    private fun noOpenEmergency() {
        portal.incidents.filter { it.memberId == MEMBER && it.isOpen }.forEach { portal.closeIncident(it.id) }
        LiveRefreshManager.refreshNow()
        app.waitUntil(10_000) { LiveRefreshManager.dashboardFlow.value?.let { it.activeIncident == null } == true }
        SosOutboxManager.dismissCurrentEmergency()
    }

    /** Opens the profile, waits out the start's own check, then asks for a check. */
    private fun checkNow(expected: String) {
        noOpenEmergency()
        openTab("Profile")
        waitText("Check for Updates Now")
        app.waitUntil(10_000) {
            AppUpdateManager.updateState.value.status.let { it != UpdateStatus.CHECKING && it != UpdateStatus.DOWNLOADING }
        }
        app.onNodeWithText("Check for Updates Now").performScrollTo().performClick()
        waitText(expected, timeoutMs = 20_000)
    }

    private fun withNewerVersion(corrupt: Boolean, block: () -> Unit) {
        val update = portal.update
        val (code, name) = update.versionCode to update.versionName
        try {
            portal.setLatestVersion(code + 1, "9.9.9")
            portal.corruptDownload = corrupt
            block()
        } finally {
            portal.setLatestVersion(code, name)
            portal.corruptDownload = false
        }
    }

    @Test
    fun manualCheckShowsUpToDate() = checkNow("Your Sunshine Member App is up to date.")

    @Test
    fun newerVersionIsRefusedForItsCertificate() = withNewerVersion(corrupt = false) {
        checkNow("Download failed: Security verification failed: invalid digital signature. Download cancelled for your safety.")
    }

    @Test
    fun corruptDownloadFailsItsChecksum() = withNewerVersion(corrupt = true) {
        checkNow("Download failed: Download verification failed: the file was incomplete or corrupted. Please try downloading again.")
    }
}
