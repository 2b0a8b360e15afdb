/*
 * Opens the documents tab and checks two receipts, newest first, with their amounts. It then taps
 * the first Download and checks the file written to the cache and the intent that opens it.
 */
package `in`.ralrovex.member

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentsJobTest : AppJobTest() {
    @Test
    fun documentsListTheReceiptsAndADownloadIsSavedAndOpened() {
        waitText("Docs").performClick()
        // Newest first: the add-on of September, then the annual fee of April.
        waitText("Physiotherapy add-on")
        waitText("Receipt RCPT-2026-0988")
        waitText("INR 1,500.00")
        waitText("Golden Care Plus · 2026-09-15")
        waitText("Annual membership fee").performScrollTo()
        waitText("INR 24,999.00")

        val application = RuntimeEnvironment.getApplication()
        val shadow = shadowOf(application)
        // Empties the intents recorded by earlier activity starts, so the intent read below comes
        // from this download.
        while (shadow.nextStartedActivity != null) Unit
        app.onAllNodesWithText("Download")[0].performScrollTo().performClick()
        // Polls for up to 15 seconds; peeking leaves the intent in place for nextStartedActivity
        // to take.
        app.waitUntil(15_000) { shadow.peekNextStartedActivity() != null }
        val intent = shadow.nextStartedActivity

        val file = File(application.cacheDir, "receipts/RCPT-2026-0988.txt")
        val text = file.readText()
        assertTrue(text, text.contains("Receipt number: RCPT-2026-0988"))
        // The file writes the amount without the grouping comma shown on screen: 1,500.00 there,
        // 1500.00 here.
        assertTrue(text, text.contains("Amount: INR 1500.00"))
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("text/plain", intent.type)
        // The URI uses the package's fileprovider authority and the read-grant flag is set, so
        // another app can open a file kept in private cache.
        assertEquals("content://${application.packageName}.fileprovider/receipts/RCPT-2026-0988.txt", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
