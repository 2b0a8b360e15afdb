/*
 * Delivers the SOS held by SosOutboxManager as a WorkManager job. It loads the current SOS and
 * ends early if there is none or it is already DELIVERED; otherwise it makes the network call with
 * a 20 second timeout. A requestId in the input data replaces the stored one for this run.
 * Failures ask for a retry until the run count reaches 15, then fail for good. getForegroundInfo
 * supplies the notification used when the work runs as foreground or expedited work.
 */
package `in`.ralrovex.member.service

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import `in`.ralrovex.member.data.repository.SosDeliveryStatus
import `in`.ralrovex.member.data.repository.SosOutboxManager

/**
 * Background Worker that delivers the pending SOS from the outbox,
 * retrying until it succeeds or the attempt limit is reached.
 */
class SosDeliveryWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    private val TAG = "SosDeliveryWorker"

    companion object {
        private const val NOTIFICATION_ID = 9993
    }

    /**
     * Posts on EmergencyLocationService's channel, which that service creates in its onCreate.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = NotificationCompat.Builder(applicationContext, EmergencyLocationService.CHANNEL_ID)
            .setContentTitle("Emergency SOS Dispatch")
            .setContentText("Connecting to Sunshine Emergency Command Center...")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .build()
        return ForegroundInfo(NOTIFICATION_ID, notification)
    }

    override suspend fun doWork(): Result {
        val requestIdFromInputData = inputData.getString("requestId")
        Log.i(TAG, "Executing durable SOS delivery for requestId: $requestIdFromInputData (attempt: ${runAttemptCount})")
        val loadedSos = SosOutboxManager.getOrLoadCurrentSos(applicationContext)
        if (loadedSos == null || loadedSos.status == SosDeliveryStatus.DELIVERED) {
            Log.i(TAG, "SOS is already delivered or dismissed. Worker terminating successfully.")
            return Result.success()
        }

        // The copy is local to this run; a blank or absent input id keeps the stored requestId.
        val resolvedSos = if (!requestIdFromInputData.isNullOrBlank() && loadedSos.requestId != requestIdFromInputData) {
            loadedSos.copy(requestId = requestIdFromInputData)
        } else {
            loadedSos
        }
        val (success, errorMsg) = SosOutboxManager.executeDeliveryNetworkCall(
            applicationContext,
            resolvedSos,
            timeoutMs = 20000L
        )

        return if (success) {
            Log.i(TAG, "Durable SOS background delivery succeeded.")
            Result.success()
        } else {
            Log.w(TAG, "Durable SOS background delivery failed: $errorMsg. Will retry.")
            // runAttemptCount starts at 0, so runs with counts 0 through 14 retry and the run with
            // count 15 returns failure, for at most 16 delivery attempts.
            if (runAttemptCount < 15) {
                Result.retry()
            } else {
                Log.e(TAG, "Maximum retry attempts reached for SOS delivery.")
                Result.failure()
            }
        }
    }
}
