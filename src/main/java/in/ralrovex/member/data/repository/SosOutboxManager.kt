package `in`.ralrovex.member.data.repository

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import `in`.ralrovex.member.data.api.ApiClient
import `in`.ralrovex.member.data.model.EmergencyIncidentSummaryDto
import `in`.ralrovex.member.data.security.SecureSessionManager
import `in`.ralrovex.member.service.EmergencyLocationService
import `in`.ralrovex.member.service.SosDeliveryWorker
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import `in`.ralrovex.member.data.model.SosTriggerRequest

/**
 * Persistent SOS Outbox Manager.
 *
 * Persists emergency alerts to local storage before network dispatching, runs immediate
 * in-process delivery with backoff retries, and falls back to an Expedited WorkManager
 * task with exponential backoff.
 */
object SosOutboxManager {

    private const val TAG = "SosOutboxManager"
    private const val OUTBOX_DIR = "sos_outbox"
    private const val OUTBOX_FILENAME = "active_sos.json"

    /**
     * ignoreUnknownKeys lets files carrying fields this model lacks still decode. encodeDefaults
     * writes every field, including those left at their defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and, with it, the retry
     * loop.
     */
    private val managerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // SOS item currently being delivered
    private val _currentSos = MutableStateFlow<SosOutboxItem?>(null)
    val currentSos: StateFlow<SosOutboxItem?> = _currentSos.asStateFlow()

    // Active incident as known from the server
    private val _serverActiveIncident = MutableStateFlow<EmergencyIncidentSummaryDto?>(null)
    val serverActiveIncident: StateFlow<EmergencyIncidentSummaryDto?> = _serverActiveIncident.asStateFlow()

    private var appContext: Context? = null
    private var activeRetryJob: Job? = null
    // Held from a tap until its new alert is published, through the location lookup.
    private val isCreatingSos = AtomicBoolean(false)

    /**
     * Initializes the outbox manager.
     * Sets active SOS status to null on app start.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        // Both flows are reset before the purge, which may then restore a delivered incident into
        // serverActiveIncident.
        _currentSos.value = null
        _serverActiveIncident.value = null
        purgeStaleOutboxOnStartup()
    }

    /**
     * Safely fetches the current emergency SOS item, or reads it immediately from disk if missing in memory.
     * Fails safely and returns null if any file exception occurs.
     */
    fun getOrLoadCurrentSos(context: Context? = null): SosOutboxItem? {
        val current = _currentSos.value
        if (current != null) return current

        val ctx = context?.applicationContext ?: appContext
        // Lets a caller that runs before init still reach the outbox file.
        if (ctx != null && appContext == null) {
            appContext = ctx
        }
        
        return loadPersistedOutbox()
    }

    /**
     * Deletes SOS records older than 2 hours and any unconfirmed ones on startup to prevent zombie sessions.
     * Recent delivered records are restored as a background server incident.
     */
    private fun purgeStaleOutboxOnStartup() {
        try {
            val file = getOutboxFile() ?: return
            if (!file.exists()) return
            val text = file.readText()
            if (text.isBlank()) return
            val item = json.decodeFromString(SosOutboxItem.serializer(), text)
            val ageHours = (System.currentTimeMillis() - item.timestamp) / (1000L * 60 * 60)
            
            // If older than 2 hours OR it is unconfirmed/failed/sending, purge it.
            if (ageHours >= 2 || item.status == SosDeliveryStatus.FAILED || item.status == SosDeliveryStatus.SENDING || item.status == SosDeliveryStatus.PENDING_RETRY) {
                Log.i(TAG, "Purging stale unconfirmed outbox on startup: status=${item.status}, age=${ageHours}h")
                file.delete()
            } else if (item.status == SosDeliveryStatus.DELIVERED && !item.incidentNumber.isNullOrBlank()) {
                // If it was successfully delivered and we have an incident number, restore it as a background server incident!
                Log.i(TAG, "Restoring confirmed incident #${item.incidentNumber} as background status.")
                // This summary is built locally. Status and classification are fixed values and the id
                // falls back to the requestId, so it can differ from the server's record until
                // reconcileWithServerIncident replaces it.
                _serverActiveIncident.value = EmergencyIncidentSummaryDto(
                    id = item.incidentId ?: item.requestId,
                    incidentNumber = item.incidentNumber ?: "Active Incident",
                    status = "ACKNOWLEDGED",
                    classification = "CODE_RED",
                    triggeredAt = utcIso(item.timestamp)
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning outbox on startup", e)
        }
    }

    /**
     * True while an SOS is being sent or a server incident is active.
     */
    fun hasActiveOrPendingEmergency(): Boolean {
        // QUEUED or PENDING_RETRY items alone do not count.
        if (_currentSos.value?.status == SosDeliveryStatus.SENDING) return true
        if (_serverActiveIncident.value != null) return true
        return false
    }

    /**
     * Trigger immediate SOS activation: writes the new item to file, publishes it to the UI state,
     * enqueues an expedited WorkManager request as a backstop, then starts the in-process retry
     * loop (15s timeout per call).
     */
    fun triggerSosImmediate(
        context: Context,
        onImmediateResult: ((Boolean, String?) -> Unit)? = null
    ) {
        val ctx = appContext ?: context.applicationContext
        
        // If an SOS is already in flight, retry it instead of creating a new one
        val existing = _currentSos.value
        // An item still in flight is resent under its existing requestId instead of raising a
        // second alert. A null, DELIVERED or FAILED item lets a new one be created.
        if (existing != null && (
            existing.status == SosDeliveryStatus.SENDING ||
            existing.status == SosDeliveryStatus.PENDING_RETRY ||
            existing.status == SosDeliveryStatus.QUEUED
        )) {
            Log.i(TAG, "SOS already pending/sending (${existing.requestId}). Triggering immediate retry.")
            retryNow(ctx, onImmediateResult)
            return
        }
        // A second tap before the first tap's alert is published raises no second alert.
        if (!isCreatingSos.compareAndSet(false, true)) {
            Log.i(TAG, "SOS is already being created. Ignoring the repeated tap.")
            return
        }

        managerScope.launch {
            // Try quick cached location (capped at 2.5s)
            val location = acquireLocationQuick(ctx)
            
            val memberId = SecureSessionManager.getMemberId()
            val memberName = SecureSessionManager.getMemberName()
            val memberPhone = SecureSessionManager.getMemberPhone() ?: SecureSessionManager.getCachedProfile()?.phone?.takeIf { it.isNotBlank() }
            
            // This requestId stays with the alert through every in-process retry. It is sent to
            // the server on each attempt and names the unique WorkManager request.
            val requestId = UUID.randomUUID().toString()
            val timestamp = System.currentTimeMillis()
            
            val item = SosOutboxItem(
                requestId = requestId,
                timestamp = timestamp,
                memberId = memberId,
                callerName = memberName,
                callerPhone = memberPhone,
                latitude = location?.latitude,
                longitude = location?.longitude,
                accuracy = location?.accuracy,
                status = SosDeliveryStatus.SENDING,
                attemptCount = 0
            )
            
            // The record is written to disk before it is published and before any network attempt,
            // so it exists even if the process dies during delivery.
            persistOutboxItem(item)
            _currentSos.value = item

            // Launch Guaranteed WorkManager task immediately as a backup
            scheduleWorkManagerDelivery(ctx, requestId)

            // Start foreground retry backoff loop
            startForegroundRetryLoop(ctx, item, onImmediateResult)
        }.invokeOnCompletion { isCreatingSos.set(false) }
    }

    /**
     * Triggers an immediate in-process delivery retry of the current SOS without creating duplicates.
     */
    fun retryNow(
        context: Context,
        onImmediateResult: ((Boolean, String?) -> Unit)? = null
    ) {
        val ctx = appContext ?: context.applicationContext
        // Falls back to the file when memory is empty. With nothing usable there, the call returns
        // without invoking the callback.
        val current = _currentSos.value ?: loadPersistedOutbox() ?: return
        
        // A delivered item reports success without another request.
        if (current.status == SosDeliveryStatus.DELIVERED) {
            onImmediateResult?.invoke(true, null)
            return
        }

        managerScope.launch {
            // Re-persist with SENDING status
            val updated = current.copy(
                status = SosDeliveryStatus.SENDING,
                lastAttemptAt = System.currentTimeMillis()
            )
            persistOutboxItem(updated)
            _currentSos.value = updated

            // Re-enqueue the WorkManager task, replacing any existing one
            scheduleWorkManagerDelivery(ctx, current.requestId)

            // Restart foreground retry loop
            startForegroundRetryLoop(ctx, updated, onImmediateResult)
        }
    }

    /**
     * Starts or restarts the foreground exponential backoff delivery loop.
     */
    @Synchronized
    private fun startForegroundRetryLoop(
        context: Context,
        initialItem: SosOutboxItem,
        onImmediateResult: ((Boolean, String?) -> Unit)? = null
    ) {
        // Only one loop may run. A retry cancels the previous loop and starts over at attempt 0.
        activeRetryJob?.cancel()
        activeRetryJob = managerScope.launch {
            var item = initialItem
            // The callback fires at most once per loop: on the first failure, or on success if no
            // failure was reported before it. A success after a reported failure is not passed to
            // the caller.
            var hasReportedImmediateStatus = false
            
            // Thirteen attempts, 0 through 12. When all of them fail the loop just ends. The item
            // stays PENDING_RETRY on disk and in currentSos, and delivery then rests on the
            // WorkManager request.
            for (attempt in 0..12) {
                // Safeguard: stop if delivered
                if (_currentSos.value?.status == SosDeliveryStatus.DELIVERED) {
                    Log.i(TAG, "Emergency already acknowledged/delivered; exiting retry loop.")
                    return@launch
                }

                if (attempt > 0) {
                    // Backoff schedule: 2s, 4s, 7s, 10s, then 15s
                    val delaySeconds = calculateBackoffSeconds(attempt)
                    Log.d(TAG, "Scheduling in-process SOS retry #$attempt in ${delaySeconds}s")
                    delay(delaySeconds * 1000L)
                }

                // Final backoff check before network execution
                if (_currentSos.value?.status == SosDeliveryStatus.DELIVERED) return@launch

                // Execute the actual network API call with a 15-second timeout
                val (success, error) = executeDeliveryNetworkCall(context, item, timeoutMs = 15000L)

                if (success) {
                    Log.i(TAG, "In-process SOS delivery succeeded on attempt $attempt")
                    if (!hasReportedImmediateStatus) {
                        // The callback always runs on the main thread.
                        withContext(Dispatchers.Main) {
                            onImmediateResult?.invoke(true, null)
                        }
                    }
                    return@launch
                } else {
                    Log.w(TAG, "In-process SOS delivery attempt $attempt failed: $error")
                    
                    // Update status to PENDING_RETRY
                    item = item.copy(
                        status = SosDeliveryStatus.PENDING_RETRY,
                        attemptCount = attempt + 1,
                        lastAttemptAt = System.currentTimeMillis(),
                        lastError = error
                    )
                    persistOutboxItem(item)
                    _currentSos.value = item

                    if (!hasReportedImmediateStatus) {
                        withContext(Dispatchers.Main) {
                            onImmediateResult?.invoke(false, error)
                        }
                        hasReportedImmediateStatus = true
                    }
                }
            }
        }
    }

    /**
     * Marks the server incident as the active background emergency while it is still open,
     * otherwise clears it.
     */
    fun reconcileWithServerIncident(incident: EmergencyIncidentSummaryDto) {
        // Only these four statuses count as open. Any other value, including an unknown one,
        // clears the background incident but leaves currentSos and the file alone.
        if (incident.status !in listOf("TRIGGERED", "ACKNOWLEDGED", "DISPATCHED", "RESPONDER_ON_SCENE")) {
            _serverActiveIncident.value = null
            return
        }
        Log.i(TAG, "Reconciling server incident #${incident.incidentNumber} (${incident.status}) as background status.")
        _serverActiveIncident.value = incident
    }

    fun onServerIncidentResolved() {
        Log.i(TAG, "Server incident is closed. Clearing background active emergency status.")
        _serverActiveIncident.value = null
        dismissCurrentEmergency()
    }

    /**
     * Executes the actual network request with a timeout of [timeoutMs].
     * @return Pair<Success, ErrorMessage>
     */
    suspend fun executeDeliveryNetworkCall(
        context: Context,
        item: SosOutboxItem,
        timeoutMs: Long = 15000L
    ): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        try {
            // TimeoutCancellationException is also an Exception, so its catch must stay ahead of
            // the general one to produce its own message.
            withTimeout(timeoutMs) {
                // Values captured in the item win. The session is consulted only for fields that
                // were null when the alert was created.
                val memberId = item.memberId ?: SecureSessionManager.getMemberId()
                val memberName = item.callerName ?: SecureSessionManager.getMemberName()
                val memberPhone = item.callerPhone ?: SecureSessionManager.getMemberPhone()

                val sosReq = SosTriggerRequest(
                    triggerSource = "MEMBER_APP_SOS",
                    latitude = item.latitude,
                    longitude = item.longitude,
                    accuracy = item.accuracy,
                    notes = "One-tap emergency SOS triggered by member from Brightway Member App",
                    idempotencyKey = item.requestId,
                    memberId = memberId,
                    callerName = memberName,
                    callerPhone = memberPhone
                )

                Log.d(TAG, "Executing SOS network call: key=${item.requestId}, member=$memberId")
                val response = ApiClient.service.triggerSos(sosReq)

                if (response.isSuccessful) {
                    val body = response.body()
                    // An HTTP success whose body is missing or has success false falls through to
                    // the failure path below.
                    if (body != null && body.success) {
                        val incidentId = body.incidentId
                        val incidentNumber = body.incidentNumber ?: "Active Incident"

                        // Mark as DELIVERED in persistent storage immediately!
                        val deliveredItem = item.copy(
                            status = SosDeliveryStatus.DELIVERED,
                            incidentId = incidentId,
                            incidentNumber = incidentNumber,
                            lastAttemptAt = System.currentTimeMillis(),
                            lastError = null
                        )
                        // DELIVERED is written to disk before the in-memory state changes, so a
                        // process death here still lets startup restore the incident.
                        persistOutboxItem(deliveredItem)
                        
                        // Promote to server incident truth
                        _currentSos.value = null // No longer optimistic/sending
                        _serverActiveIncident.value = EmergencyIncidentSummaryDto(
                            id = incidentId ?: item.requestId,
                            incidentNumber = incidentNumber,
                            status = "ACKNOWLEDGED",
                            classification = "CODE_RED",
                            triggeredAt = utcIso(deliveredItem.timestamp)
                        )
                        LiveRefreshManager.isSosActive = true
                        
                        // Start active location tracking background service
                        if (!incidentId.isNullOrBlank()) {
                            // Location tracking starts only when the server returned a non-blank
                            // incident id.
                            EmergencyLocationService.start(context, incidentId, incidentNumber)
                        }

                        // Cancel WorkManager task since we succeeded in foreground!
                        cancelWorkManagerDelivery(context, item.requestId)

                        Log.i(TAG, "SOS successfully delivered and acknowledged: $incidentNumber")
                        return@withTimeout Pair(true, null)
                    }
                }

                // Handle server-side failures
                val errMsg = response.body()?.error ?: "Server returned error: ${response.code()}"
                Log.w(TAG, "SOS delivery server rejected: $errMsg")
                Pair(false, errMsg)
            }
        } catch (e: TimeoutCancellationException) {
            Log.w(TAG, "SOS network call timed out after ${timeoutMs}ms")
            Pair(false, "Connecting to emergency command center took longer than expected. Automatic retry active.")
        } catch (e: Exception) {
            Log.e(TAG, "Network exception during SOS delivery", e)
            Pair(false, e.message ?: "Failed to connect to Brightway emergency center")
        }
    }

    /**
     * Schedules an Expedited WorkManager task for backup delivery.
     */
    private fun scheduleWorkManagerDelivery(context: Context, requestId: String) {
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val inputData = Data.Builder()
                .putString("requestId", requestId)
                .build()

            val workRequest = OneTimeWorkRequest.Builder(SosDeliveryWorker::class.java)
                .setConstraints(constraints)
                .setInputData(inputData)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST) // Runs as regular work when out of expedited quota
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.SECONDS)
                .addTag("sos_delivery")
                .build()

            val uniqueWorkName = "sos_delivery_$requestId"
            WorkManager.getInstance(context).enqueueUniqueWork(
                uniqueWorkName,
                ExistingWorkPolicy.REPLACE, // Prevents duplicate concurrent workers using same requestId
                workRequest
            )
            Log.d(TAG, "Enqueued Expedited WorkManager task: $uniqueWorkName")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to schedule WorkManager task", e)
        }
    }

    private fun cancelWorkManagerDelivery(context: Context, requestId: String) {
        try {
            WorkManager.getInstance(context).cancelUniqueWork("sos_delivery_$requestId")
        } catch (_: Exception) {}
    }

    /**
     * Non-blocking/fast location acquirer.
     * Checks cached Location providers. Capped at 2.5 seconds max.
     * Missing location never blocks alert creation on the server.
     */
    private suspend fun acquireLocationQuick(context: Context): Location? = withContext(Dispatchers.IO) {
        try {
            withTimeoutOrNull(2500L) {
                val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                    ?: return@withTimeoutOrNull null

                val hasGps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val hasNetwork = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                val gpsLoc: Location? = if (hasGps) {
                    lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                } else null

                val netLoc: Location? = if (hasNetwork) {
                    lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                } else null

                // Prefer a GPS fix under 60 seconds old, then network, then an older GPS fix
                if ((gpsLoc == null || System.currentTimeMillis() - gpsLoc.time >= 60000L) && netLoc != null) {
                    netLoc
                } else {
                    gpsLoc
                }
            }
        } catch (e: Exception) {
            // getLastKnownLocation throws SecurityException without location permission. That
            // lands here, and the alert goes out without coordinates.
            Log.w(TAG, "Quick location check skipped: ${e.message}")
            null
        }
    }

    /** The alert's time as the server writes it: UTC, with a literal Z. */
    private fun utcIso(timestamp: Long): String =
        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .format(java.util.Date(timestamp))

    // File Management Utilities

    private fun getOutboxFile(): File? {
        // Before init or getOrLoadCurrentSos supplies a context there is no file, and every read,
        // write and delete becomes a no-op.
        val ctx = appContext ?: return null
        val dir = File(ctx.filesDir, OUTBOX_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, OUTBOX_FILENAME)
    }

    private fun loadPersistedOutbox(): SosOutboxItem? {
        try {
            val file = getOutboxFile() ?: return null
            if (!file.exists()) return null

            val text = file.readText()
            if (text.isBlank()) return null

            val item = json.decodeFromString(SosOutboxItem.serializer(), text)
            
            // Verify item age is < 2 hours, or status is valid
            val now = System.currentTimeMillis()
            val ageHours = (now - item.timestamp) / (1000L * 60 * 60)
            // Unlike the startup purge, this keeps SENDING and PENDING_RETRY records so retryNow
            // can resume them. Only records two hours old or older, or FAILED, are deleted.
            if (ageHours >= 2 || item.status == SosDeliveryStatus.FAILED) {
                Log.i(TAG, "Persisted outbox item is stale (${ageHours}h old or failed). Purging.")
                file.delete()
                return null
            }

            // If it was SENDING but killed by process death/task removal, mark it PENDING_RETRY
            val recoveredItem = if (item.status == SosDeliveryStatus.SENDING) {
                item.copy(status = SosDeliveryStatus.PENDING_RETRY)
            } else {
                item
            }

            Log.d(TAG, "Loaded persisted SOS outbox: status=${recoveredItem.status}, incident=${recoveredItem.incidentNumber}")
            return recoveredItem
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load persisted SOS outbox", e)
        }
        return null
    }

    /**
     * The lock is on the object and the temp file has one fixed name, so writers from the retry
     * loop and the network call cannot interleave writes to it.
     */
    @Synchronized
    internal fun persistOutboxItem(item: SosOutboxItem) {
        try {
            val file = getOutboxFile() ?: return
            val tempFile = File(file.parentFile, "$OUTBOX_FILENAME.tmp")
            val text = json.encodeToString(SosOutboxItem.serializer(), item)
            
            // Atomic write via temp file rename
            tempFile.writeText(text)
            // The rename swaps in the complete file. If it fails, the text is written in place
            // instead.
            if (tempFile.renameTo(file)) {
                Log.d(TAG, "Persisted SOS item (${item.status}) to ${file.name}")
            } else {
                // Fallback direct write
                file.writeText(text)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to persist SOS outbox item", e)
        }
    }

    fun dismissCurrentEmergency() {
        val current = _currentSos.value
        val ctx = appContext
        
        // The retry loop is cancelled before the file is deleted, so a running loop is told to
        // stop before its record goes.
        activeRetryJob?.cancel()
        activeRetryJob = null

        if (ctx != null) {
            if (current != null) {
                cancelWorkManagerDelivery(ctx, current.requestId)
            }
            // Stop active tracking
            EmergencyLocationService.stop(ctx)
        }

        LiveRefreshManager.isSosActive = false
        _currentSos.value = null
        _serverActiveIncident.value = null

        // Delete persisted outbox file
        try {
            getOutboxFile()?.delete()
        } catch (_: Exception) {}
    }

    /**
     * Attempt 0 never waits. For attempt 5 and up the formula gives at least 15 (5 + 2*5 = 15), so
     * the min caps every later step at 15s. A full loop of 12 waits sleeps 2+4+7+10+8*15 = 143s
     * before any call timeouts are added.
     */
    fun calculateBackoffSeconds(attempt: Int): Long {
        // Schedule: 2, 4, 7, 10 then 15s
        return when (attempt) {
            1 -> 2L
            2 -> 4L
            3 -> 7L
            4 -> 10L
            else -> kotlin.math.min(15L, 5L + (attempt * 2L))
        }
    }
}
