/*
 * Runs a foreground service that, once started with an incident id, subscribes to GPS and network
 * location updates and posts each fix to the backend through ApiClient.service.sendTelemetry on an
 * IO coroutine scope. The companion start and stop helpers both send intents to onStartCommand. A
 * plain intent carrying incident extras starts tracking, and ACTION_STOP removes the updates and
 * stops the service. Tracking also ends by itself when the backend answers HTTP 410 or reports
 * trackingActive as false. The id in activeIncidentId is shared between onStartCommand and every
 * location callback, and onDestroy cancels the coroutine job so in-flight uploads end with the
 * service.
 */
package `in`.ralrovex.member.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import `in`.ralrovex.member.MainActivity
import `in`.ralrovex.member.data.api.ApiClient
import `in`.ralrovex.member.data.model.TelemetryRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Foreground service that pushes live GPS locations to the backend during an active SOS.
 */
class EmergencyLocationService : Service(), LocationListener {

    private val TAG = "EmergencyLocService"
    /**
     * Parent job of serviceScope; cancelling it in onDestroy cancels every telemetry upload still
     * running.
     */
    private val serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    private var locationManager: LocationManager? = null
    /**
     * Set from each start intent; while it is null, onLocationChanged drops fixes.
     */
    private var activeIncidentId: String? = null
    private var activeIncidentNumber: String? = null

    companion object {
        const val CHANNEL_ID = "emergency_location_channel"
        const val NOTIFICATION_ID = 9991
        const val EXTRA_INCIDENT_ID = "extra_incident_id"
        const val EXTRA_INCIDENT_NUMBER = "extra_incident_number"
        const val ACTION_STOP = "action_stop_emergency_telemetry"

        /**
         * Uses startForegroundService, so onStartCommand must call startForeground soon after; it
         * does so for any intent with a non-blank incident id, before tracking begins.
         */
        fun start(context: Context, incidentId: String, incidentNumber: String) {
            val intent = Intent(context, EmergencyLocationService::class.java).apply {
                putExtra(EXTRA_INCIDENT_ID, incidentId)
                putExtra(EXTRA_INCIDENT_NUMBER, incidentNumber)
            }
            context.startForegroundService(intent)
        }

        /**
         * Sends ACTION_STOP through startService rather than stopService, so onStartCommand can
         * remove location updates and the notification before stopping.
         */
        fun stop(context: Context) {
            val intent = Intent(context, EmergencyLocationService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }

    /**
     * The channel is created before any start command builds a notification on CHANNEL_ID.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Checked before the extras are read, because a stop intent carries no incident id and
        // would otherwise be handled as a bad start.
        if (intent?.action == ACTION_STOP) {
            stopTelemetryService()
            return START_NOT_STICKY
        }

        activeIncidentId = intent?.getStringExtra(EXTRA_INCIDENT_ID)
        // The fallback label is used only in the notification text when no incident number is
        // given.
        activeIncidentNumber = intent?.getStringExtra(EXTRA_INCIDENT_NUMBER) ?: "Active Incident"
        val activeId = activeIncidentId
        // Without an id, fixes cannot be tied to an incident, so the service stops instead of
        // tracking.
        if (activeId.isNullOrBlank()) {
            Log.e(TAG, "No incidentId provided to EmergencyLocationService. Stopping.")
            stopSelf()
            return START_NOT_STICKY
        }

        // Promote to Foreground Service
        startForeground(NOTIFICATION_ID, buildForegroundNotification(activeIncidentNumber!!))

        // Start location subscription
        startLocationTracking()

        // If the process is killed, the system restarts the service with the last start intent,
        // which restores the incident id.
        return START_REDELIVER_INTENT
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Emergency Live Location Sharing",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifies when your live GPS location is being shared with emergency responders"
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    private fun buildForegroundNotification(incidentNumber: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, tapping the notification brings an existing
            // MainActivity forward instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild updates the same
        // PendingIntent; FLAG_IMMUTABLE is required on recent Android versions.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Sunshine Emergency SOS Active")
            .setContentText("Sharing live GPS with EmergencyOS ($incidentNumber)")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .build()
    }

    /**
     * A missing location permission shows up as a SecurityException, caught below, which leaves
     * the service in the foreground with no updates.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationTracking() {
        try {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            
            val isGpsEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
            val isNetworkEnabled = locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false

            // When both providers are enabled, both feed this same listener, so the backend may
            // get interleaved GPS and network fixes under the 5 second and 3 meter minimums.
            if (isGpsEnabled) {
                locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5000L, // 5 sec interval
                    3.0f,  // 3 meters distance interval
                    this
                )
            }
            if (isNetworkEnabled) {
                locationManager?.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    5000L,
                    3.0f,
                    this
                )
            }

            // Only the preferred provider's last fix is used; GPS wins when it is enabled
            val lastLoc = if (isGpsEnabled) {
                locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } else if (isNetworkEnabled) {
                locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } else {
                null
            }
            // Sending the cached fix at once gives a position before the first fresh update
            // arrives, though it may be old.
            lastLoc?.let {
                onLocationChanged(it)
            }

            Log.i(TAG, "Started location updates for emergency incident: $activeIncidentId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start location updates", e)
        }
    }

    override fun onLocationChanged(location: Location) {
        // Fixes that arrive before an incident id is set are dropped.
        val incidentId = activeIncidentId ?: return
        // Each fix launches its own coroutine, so uploads can overlap and finish out of order; a
        // failed upload is only logged, and that fix is not sent again.
        serviceScope.launch {
            try {
                Log.d(TAG, "Sending GPS update: ${location.latitude}, ${location.longitude}")
                val response = ApiClient.service.sendTelemetry(
                    TelemetryRequest(
                        incidentId = incidentId,
                        latitude = location.latitude,
                        longitude = location.longitude,
                        accuracy = location.accuracy
                    )
                )

                // HTTP 410 Gone or trackingActive == false means the incident was resolved/cancelled
                if (response.code() == 410 || response.body()?.trackingActive == false) {
                    Log.i(TAG, "Emergency incident is resolved or cancelled (HTTP 410). Ceasing location updates.")
                    // Runs on an IO coroutine; stopSelf leads to onDestroy, which cancels
                    // serviceJob and any uploads still running.
                    stopTelemetryService()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send telemetry update", e)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    /**
     * Shared stop path for ACTION_STOP and the backend's end-of-incident signal; removing updates
     * first keeps new fixes from queuing more uploads.
     */
    private fun stopTelemetryService() {
        try {
            locationManager?.removeUpdates(this)
        } catch (e: Exception) {
            Log.e(TAG, "Error removing location updates", e)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceJob.cancel()
        try {
            // Removes updates again so they stop even when the service is destroyed without
            // passing through stopTelemetryService; errors are ignored here.
            locationManager?.removeUpdates(this)
        } catch (e: Exception) {}
        Log.i(TAG, "EmergencyLocationService destroyed.")
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
