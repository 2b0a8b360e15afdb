/*
 * Runs as a WorkManager coroutine job that asks AppUpdateManager to check for updates without a
 * no-update message, but returns without checking whenever SosOutboxManager reports an active or
 * pending emergency.
 */
package `in`.ralrovex.member.service

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import `in`.ralrovex.member.data.repository.AppUpdateManager
import `in`.ralrovex.member.data.repository.SosOutboxManager

/**
 * Periodically checks for app updates, skipping the check while an emergency is in progress.
 */
class AppUpdateCheckWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    private val TAG = "AppUpdateCheckWorker"

    override suspend fun doWork(): Result {
        Log.i(TAG, "Running periodic app update check.")
        // Success rather than retry here, so WorkManager does not rerun the skipped check early.
        if (SosOutboxManager.hasActiveOrPendingEmergency()) {
            Log.i(TAG, "Skipping periodic update check: emergency in progress.")
            return Result.success()
        }
        return try {
            AppUpdateManager.checkForUpdates(isManual = false)
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Periodic update check encountered error", e)
            // Any exception from the check asks WorkManager to run this work again under its
            // backoff policy.
            Result.retry()
        }
    }
}
