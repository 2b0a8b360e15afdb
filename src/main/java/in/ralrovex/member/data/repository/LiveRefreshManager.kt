package `in`.ralrovex.member.data.repository

import android.util.Log
import `in`.ralrovex.member.data.api.ApiClient
import `in`.ralrovex.member.data.api.ApiErrorParser
import `in`.ralrovex.member.data.model.DashboardResponse
import `in`.ralrovex.member.data.security.SecureSessionManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * LiveRefreshManager — ETag-driven ~5 second foreground live refresh.
 *
 * Strategy:
 * 1. Runs a 5-second polling loop ONLY when the application is foregrounded (active).
 * 2. Sends the last received ETag with each dashboard request.
 * 3. If the response is 304 Not Modified, it skips processing.
 * 4. If the response is 200 OK, it updates the UI, dashboard active incident details,
 *    and reconciles SOS service deliveries via [SosOutboxManager].
 * 5. Backs off the polling interval on network exceptions and non-success responses.
 */
object LiveRefreshManager {

    private const val TAG = "LiveRefreshManager"
    private const val BASE_POLL_INTERVAL_MS = 5_000L // ~5 seconds
    private const val MAX_BACKOFF_INTERVAL_MS = 30_000L // 30 seconds max backoff on error

    /**
     * SupervisorJob keeps one failed refresh coroutine from cancelling the scope and every later
     * poll.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var refreshJob: Job? = null
    private val isRequestInFlight = AtomicBoolean(false)

    private val _dashboardFlow = MutableStateFlow<DashboardResponse?>(null)
    val dashboardFlow: StateFlow<DashboardResponse?> = _dashboardFlow.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private var currentIntervalMs = BASE_POLL_INTERVAL_MS
    private var lastEtag: String? = null

    /**
     * Whether a critical SOS emergency flow is currently active.
     */
    @Volatile
    var isSosActive = false

    /**
     * Call when the application moves to the foreground.
     */
    fun onAppForegrounded() {
        Log.i(TAG, "Application entered foreground. Starting live refresh loop (~5s).")
        startPollingLoop()
    }

    /**
     * Call when the application moves to the background.
     */
    fun onAppBackgrounded() {
        Log.i(TAG, "Application entered background. Suspending live refresh loop.")
        stopPollingLoop()
    }

    private fun startPollingLoop() {
        // Repeated foreground calls keep the running loop instead of starting a second one.
        if (refreshJob?.isActive == true) return
        // The first refresh shows the refreshing state only when no dashboard has been received
        // yet.
        refreshJob = scope.launch {
            // 1. Initial immediate refresh on resume for instantaneous live update
            executeRefresh(isSilent = _dashboardFlow.value != null)
            
            // 2. Periodic refresh loop while foregrounded
            while (true) {
                // The interval is reread on every pass, so backoff or reset from the last refresh
                // sets this wait.
                delay(currentIntervalMs)
                executeRefresh(isSilent = true)
            }
        }
    }

    private fun stopPollingLoop() {
        refreshJob?.cancel()
        refreshJob = null
        // The next foreground starts at the base interval, not a backed-off one.
        currentIntervalMs = BASE_POLL_INTERVAL_MS
    }

    /**
     * Triggers a manual or on-demand refresh immediately.
     */
    fun refreshNow(isSilent: Boolean = false) {
        // Runs beside the loop without resetting its timer, and is dropped if a poll is already in
        // flight.
        scope.launch {
            executeRefresh(isSilent)
        }
    }

    private suspend fun executeRefresh(isSilent: Boolean) {
        // Prevent overlapping outgoing requests
        if (!isRequestInFlight.compareAndSet(false, true)) {
            Log.d(TAG, "Previous refresh request still in flight. Skipping overlapping poll.")
            return
        }

        if (!isSilent) {
            _isRefreshing.value = true
        }

        try {
            val response = ApiClient.service.getDashboard(lastEtag)

            val incomingEtag = response.headers()["ETag"]

            // HTTP 304 Not Modified
            if (response.code() == 304) {
                Log.d(TAG, "Live refresh: 304 Not Modified. ETag match, data is fresh.")
                // A 304 counts as success: backoff is reset and the stored ETag is kept.
                currentIntervalMs = BASE_POLL_INTERVAL_MS
                _lastError.value = null
                return
            }

            // HTTP 200 Success
            if (response.isSuccessful && response.body()?.success == true) {
                // Non-null here, because success == true above only holds for a non-null body.
                val body = response.body()!!
                // The ETag is replaced even when the header is absent, so the next request then
                // passes null.
                Log.i(TAG, "Live refresh: 200 OK. Received updated dashboard state. ETag: $incomingEtag")

                // Update local tracking state
                lastEtag = incomingEtag
                _dashboardFlow.value = body
                currentIntervalMs = BASE_POLL_INTERVAL_MS
                _lastError.value = null

                // Update session member cache if present
                body.member?.let { member ->
                    SecureSessionManager.saveMemberDetails(
                        memberId = member.memberId,
                        memberName = member.name,
                        phone = member.phone,
                        gender = member.gender,
                        email = member.email
                    )
                }

                // Reconcile emergency incidents with SosOutboxManager
                body.activeIncident?.let { incident ->
                    SosOutboxManager.reconcileWithServerIncident(incident)
                } ?: run {
                    // If active incident was cleared on server, clear it from Outbox
                    if (SosOutboxManager.currentSos.value?.status == SosDeliveryStatus.DELIVERED) {
                        // Only a delivered SOS is cleared. Queued, sending or retrying ones stay
                        // when the server reports no incident.
                        SosOutboxManager.onServerIncidentResolved()
                    }
                }

            } else {
                // Error
                val errorMsg = ApiErrorParser.parse(response, "Refresh check failed")
                Log.w(TAG, "Live refresh returned non-success: $errorMsg (code: ${response.code()})")
                // Each failure multiplies the wait by 1.5 up to the cap: 5000, 7500, 11250, 16875,
                // 25312, then 30000 ms.
                _lastError.value = errorMsg
                
                // Backoff strategy
                currentIntervalMs = minOf((currentIntervalMs * 1.5).toLong(), MAX_BACKOFF_INTERVAL_MS)
            }
        } catch (e: Throwable) {
            // A poll cancelled by going to the background is no failure.
            if (e is CancellationException) throw e
            Log.w(TAG, "Network exception during live refresh: ${e.message}. Retaining last valid data.")
            _lastError.value = e.message
            
            // Backoff strategy
            currentIntervalMs = minOf((currentIntervalMs * 1.5).toLong(), MAX_BACKOFF_INTERVAL_MS)
        } finally {
            // Runs on every path, including the 304 early return, so the guard is always released.
            isRequestInFlight.set(false)
            _isRefreshing.value = false
        }
    }
}
