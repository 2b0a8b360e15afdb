/*
 * Exercises SOS delivery and the update worker against the shared test portal, which its rule
 * starts before each test; an After step clears any emergency left in the app. The tests cover the
 * retry back-off table and which stored alerts survive startup. They also cover a refused alert
 * kept for retry, a double tap raising one alert, and the backup worker delivering once and
 * starting location tracking. The last two check that the location service posts fixes until its
 * incident closes and that the update worker records a check time.
 */
package `in`.ralrovex.member.data

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import `in`.ralrovex.member.AppConfig
import `in`.ralrovex.member.AppJobTest.Companion.MEMBER
import `in`.ralrovex.member.AppJobTest.Companion.PASSWORD
import `in`.ralrovex.member.TestPortal
import `in`.ralrovex.member.data.api.ApiClient
import `in`.ralrovex.member.data.model.SosTriggerRequest
import `in`.ralrovex.member.data.repository.AppUpdateManager
import `in`.ralrovex.member.data.repository.AuthRepository
import `in`.ralrovex.member.data.repository.SosDeliveryStatus
import `in`.ralrovex.member.data.repository.SosOutboxItem
import `in`.ralrovex.member.data.repository.SosOutboxManager
import `in`.ralrovex.member.service.AppUpdateCheckWorker
import `in`.ralrovex.member.service.EmergencyLocationService
import `in`.ralrovex.member.service.SosDeliveryWorker
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** SOS delivery behind the dashboard's control, and the update worker, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SosDeliveryTest {
    @get:Rule val standInRule = TestPortal.rule()
    private val portal get() = TestPortal.standIn.state
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The file where the outbox keeps the active alert; tests read it to see what was kept or
     * purged.
     */
    private val outbox get() = File(app.filesDir, "sos_outbox/active_sos.json")

    @After
    fun reset() = SosOutboxManager.dismissCurrentEmergency()

    /**
     * Enqueues the request, waits until WorkManager reports a finished state, and returns that
     * state so the caller can compare it with SUCCEEDED.
     */
    private fun runByWorkManager(request: OneTimeWorkRequest.Builder): WorkInfo.State {
        val work = request.build()
        WorkManager.getInstance(app).enqueue(work).result.get()
        val info = { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!! }
        waitFor { info().state.isFinished }
        return info().state
    }

    private fun signIn() = runBlocking { AuthRepository().login(MEMBER, PASSWORD) }.getOrThrow()

    @Test
    fun backoffRunsTwoFourSevenTenThenFifteen() {
        // Attempts 1 to 6 give 2, 4, 7, 10, 15 and 15 seconds, so the delay stops growing at 15.
        assertEquals(listOf(2L, 4L, 7L, 10L, 15L, 15L), (1..6).map(SosOutboxManager::calculateBackoffSeconds))
    }

    @Test
    fun startupPurgesUnconfirmedAndOldAlertsAndRestoresADeliveredOne() {
        val now = System.currentTimeMillis()
        // An alert the server has not confirmed is dropped by init.
        SosOutboxManager.persistOutboxItem(SosOutboxItem("r1", now, status = SosDeliveryStatus.PENDING_RETRY))
        SosOutboxManager.init(app)
        assertFalse(outbox.exists())
        // A delivered alert three hours old is dropped too, and no active incident is restored
        // from it.
        SosOutboxManager.persistOutboxItem(SosOutboxItem("r2", now - 3 * 3_600_000L, status = SosDeliveryStatus.DELIVERED, incidentNumber = "INC-7"))
        SosOutboxManager.init(app)
        assertFalse(outbox.exists())
        assertNull(SosOutboxManager.serverActiveIncident.value)
        // A recent delivered alert survives init, and its id and number become the active
        // incident.
        SosOutboxManager.persistOutboxItem(SosOutboxItem("r3", now, status = SosDeliveryStatus.DELIVERED, incidentId = "i3", incidentNumber = "INC-8"))
        SosOutboxManager.init(app)
        assertTrue(outbox.exists())
        assertEquals("INC-8", SosOutboxManager.serverActiveIncident.value?.incidentNumber)
        assertEquals("i3", SosOutboxManager.serverActiveIncident.value?.id)
    }

    @Test
    fun aRefusedAlertIsKeptForRetryWithItsKeyAndABackupWorkRequest() {
        // One 502 is queued, so the immediate attempt fails and must record the try and hand the
        // alert to backup work.
        val server = MockWebServer().apply { enqueue(MockResponse().setResponseCode(502)) }
        server.start()
        ApiClient.init(app, server.url("/").toString())
        try {
            var outcome: Pair<Boolean, String?>? = null
            SosOutboxManager.triggerSosImmediate(app) { ok, error -> outcome = ok to error }
            waitFor { outcome != null }
            assertEquals(false to "Server returned error: 502", outcome)
            val pending = SosOutboxManager.currentSos.value!!
            assertEquals(SosDeliveryStatus.PENDING_RETRY, pending.status)
            assertEquals(1, pending.attemptCount)
            // The alert's request id is sent as its idempotency key, which lets the portal match a
            // retry to the same alert.
            assertTrue(server.takeRequest().body.readUtf8().contains("\"idempotencyKey\":\"${pending.requestId}\""))
            assertTrue(outbox.readText().contains("PENDING_RETRY"))
            // Backup work is unique per request id, and exactly one such request is queued.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sos_delivery_${pending.requestId}").get()
            assertEquals(1, work.size)
        } finally {
            SosOutboxManager.dismissCurrentEmergency()
            ApiClient.init(app, AppConfig.DEFAULT_API_URL)
            server.shutdown()
        }
    }

    @Test
    fun aSecondTapDuringTheLocationLookupRaisesNoSecondAlert() {
        signIn()
        // Ids of SOS work requests, compared before and after to count the ones this test added.
        val alerts = { WorkManager.getInstance(app).getWorkInfosByTag("sos_delivery").get().map { it.id }.toSet() }
        val before = portal.incidents.map { it.id }.toSet()
        val queuedBefore = alerts()
        // Two triggers back to back, so the second arrives while the first is still in progress.
        repeat(2) { SosOutboxManager.triggerSosImmediate(app) }
        waitFor { SosOutboxManager.serverActiveIncident.value != null }
        Thread.sleep(500)
        val raised = portal.incidents.filter { it.id !in before }
        // Closed before asserting, so a failure does not leave open incidents for later tests.
        raised.forEach { portal.closeIncident(it.id) }
        assertEquals(1, raised.size)
        assertEquals(1, (alerts() - queuedBefore).size)
    }

    @Test
    fun backupWorkerDeliversThePendingAlertOnceAndStartsTracking() {
        signIn()
        val key = UUID.randomUUID().toString()
        // A pending alert with a fresh key, as if the immediate attempt had failed, which the
        // worker finds by its request id.
        SosOutboxManager.persistOutboxItem(
            SosOutboxItem(key, System.currentTimeMillis(), memberId = MEMBER, status = SosDeliveryStatus.PENDING_RETRY)
        )
        assertEquals(WorkInfo.State.SUCCEEDED, runByWorkManager(OneTimeWorkRequest.Builder(SosDeliveryWorker::class.java).setInputData(workDataOf("requestId" to key))))
        val incidents = portal.incidents.filter { it.idempotencyKey == key }
        assertEquals(1, incidents.size)
        // Delivery also makes the incident the app's active one.
        assertEquals(incidents[0].incidentNumber, SosOutboxManager.serverActiveIncident.value?.incidentNumber)
        // The worker starts the location service with the incident's id.
        val started = shadowOf(app).nextStartedService
        assertEquals(EmergencyLocationService::class.java.name, started.component?.className)
        assertEquals(incidents[0].id, started.getStringExtra(EmergencyLocationService.EXTRA_INCIDENT_ID))
        portal.closeIncident(incidents[0].id)
    }

    @Test
    fun locationServicePostsFixesUntilTheIncidentCloses() {
        val sos = runBlocking {
            // Raises an incident directly through the API, outside the outbox, to get an id and
            // number to hand to the service.
            ApiClient.service.triggerSos(SosTriggerRequest(memberId = MEMBER, idempotencyKey = UUID.randomUUID().toString()))
        }.body()!!
        // Grants fine location and enables the GPS provider so the service can receive simulated
        // fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val service = Robolectric.buildService(
            EmergencyLocationService::class.java,
            Intent().putExtra(EmergencyLocationService.EXTRA_INCIDENT_ID, sos.incidentId)
                .putExtra(EmergencyLocationService.EXTRA_INCIDENT_NUMBER, sos.incidentNumber)
        ).create().startCommand(0, 1).get()
        fun fix(lat: Double) = locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 88.36; accuracy = 6f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        fix(22.51)
        waitFor { portal.telemetry.any { it.incidentId == sos.incidentId && it.latitude == 22.51 } }
        assertFalse(shadowOf(service).isStoppedBySelf)
        portal.closeIncident(sos.incidentId!!)
        // Six seconds of main-looper time pass after the close before the next fix; the service
        // must then stop itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        fix(22.52)
        waitFor { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun updateWorkerRunsTheCheck() {
        val prefs = app.getSharedPreferences("sunshine_member_updates", 0)
        // The private checking flag is read by reflection to wait out any check the app is already
        // running.
        val checking = AppUpdateManager::class.java.getDeclaredField("isChecking").apply { isAccessible = true }
        waitFor { !(checking.get(AppUpdateManager) as AtomicBoolean).get() }
        // Resetting the last-check time to 0 means a positive value afterwards can only come from
        // the worker's check.
        prefs.edit().putLong("key_last_check_timestamp", 0).commit()
        assertEquals(WorkInfo.State.SUCCEEDED, runByWorkManager(OneTimeWorkRequest.Builder(AppUpdateCheckWorker::class.java)))
        waitFor { prefs.getLong("key_last_check_timestamp", 0) > 0 }
    }
}
