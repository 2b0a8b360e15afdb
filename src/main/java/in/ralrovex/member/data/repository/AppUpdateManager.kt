/*
 * Keeps the app current by fetching a JSON release manifest, downloading a newer APK into the
 * cache, checking it and handing it to the system installer. init must run first: it stores the
 * application context and preferences, seeds the published state with the running version,
 * schedules a daily WorkManager job, deletes stale cached APKs and starts a check. checkForUpdates
 * parses the manifest and, when the version code is higher and either auto-update is on or the
 * check is manual, calls downloadAndVerifyApk. That method streams the file while hashing it,
 * checks package name, version and signer, then renames the file into place. Every step writes to
 * the single updateState flow, and startInstallation later opens the file it marks
 * READY_TO_INSTALL; checks, downloads and installs stop while
 * SosOutboxManager.hasActiveOrPendingEmergency() returns true.
 */
package `in`.ralrovex.member.data.repository

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.FileProvider
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import `in`.ralrovex.member.AppConfig
import `in`.ralrovex.member.data.model.AppManifestResponse
import `in`.ralrovex.member.service.AppUpdateCheckWorker
import java.io.File
import java.io.FileOutputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Being an object, one instance holds the locks, HTTP client, coroutine scope, preferences and
 * state for the whole process.
 */
object AppUpdateManager {
    private const val TAG = "AppUpdateManager"
    /**
     * The preference file and keys hold the auto-update switch, which defaults to true when
     * absent, and the epoch-millis time of the last successful manifest fetch.
     */
    private const val PREFS_NAME = "sunshine_member_updates"
    private const val KEY_AUTO_UPDATE = "key_auto_update_enabled"
    private const val KEY_LAST_CHECK = "key_last_check_timestamp"

    // Update manifest endpoint
    val MANIFEST_URL = (AppConfig.SERVER_URL_SETTING ?: "https://updates.example/") + "api/apps/member-app/manifest"

    // Expected package name & certificate fingerprint for security verification
    const val EXPECTED_PACKAGE_NAME = "in.ralrovex.member"
    /**
     * Compared case-insensitively with the lowercase hex SHA-256 of the first signer certificate
     * that extractCertFingerprint returns; an APK signed by any other certificate is rejected.
     */
    const val EXPECTED_CERT_FINGERPRINT = "370b03fd0c87a9a4620e41fac3859ceeb81ab98752c7673f272548793c4f3394"

    /**
     * Decoding is lenient, so manifest fields this code does not model are skipped instead of
     * failing. Where coerceInputValues applies, unusable values fall back to the property default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * These compare-and-set guards let only one manifest check and one download run at a time. A
     * second caller that finds a flag already true returns at once without waiting. Both flags are
     * cleared in finally blocks, so an exception cannot leave them stuck.
     */
    private val isChecking = AtomicBoolean(false)
    private val isDownloading = AtomicBoolean(false)

    /**
     * One client serves the manifest and all APK downloads. The 120-second read timeout limits the
     * gap between received chunks, not the length of the whole download.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Work runs on the IO dispatcher. The SupervisorJob keeps one failed launch from cancelling
     * the scope and the checks that come later.
     */
    private val managerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Context, states, and prefs
    private var appContext: Context? = null
    /**
     * Both stay null until init runs. Before then, checkForUpdates returns silently and preference
     * reads and writes are skipped.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Each writer replaces the whole AppUpdateState with a copy. Fields not named in a copy, such
     * as downloadedApkFile, keep their earlier values across status changes.
     */
    private val _updateState = MutableStateFlow(AppUpdateState())
    val updateState: StateFlow<AppUpdateState> = _updateState.asStateFlow()

    /**
     * Initialization.
     * Reads current app version, schedules periodic background checks,
     * removes outdated downloaded APKs and starts an update check.
     */
    fun init(context: Context) {
        // Only the application context is stored, so an Activity passed in is not retained by this
        // long-lived object. The later !! uses rely on this assignment.
        appContext = context.applicationContext
        prefs = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing preference means auto-update is on.
        val isAutoUpdate = prefs?.getBoolean(KEY_AUTO_UPDATE, true) ?: true

        // Read running app details
        val versionInfo = getCurrentAppVersion(appContext!!)
        // The version is read before the state is seeded because checkExistingDownloadedApk and
        // checkForUpdates compare against it. A fresh AppUpdateState replaces any earlier one, so
        // a second init resets status. Stale APKs are deleted before the startup check runs.
        val versionName = versionInfo.first
        val versionCode = versionInfo.second

        // Update initial state
        _updateState.value = AppUpdateState(
            currentVersionName = versionName,
            currentVersionCode = versionCode,
            isAutoUpdateEnabled = isAutoUpdate
        )

        // Schedule periodic background update checks
        schedulePeriodicCheckWorker(appContext!!)

        // Delete cached update APKs that are not newer than the running version
        checkExistingDownloadedApk(appContext!!, versionCode)

        // Launch foreground startup check
        checkForUpdates(false)
    }

    /**
     * Persists the switch and mirrors it into state. Turning it on while an update is listed but
     * not yet downloaded reruns the check as manual, so the download starts at once and any
     * failure shows as ERROR with a message.
     */
    fun setAutoUpdateEnabled(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KEY_AUTO_UPDATE, enabled)?.apply()
        _updateState.update { it.copy(isAutoUpdateEnabled = enabled) }
        if (enabled && _updateState.value.status == UpdateStatus.UPDATE_AVAILABLE) {
            checkForUpdates(true)
        }
    }

    /**
     * Check if more than 6 hours passed since last check, if yes, trigger check.
     */
    fun onAppForegrounded() {
        // With no stored time the value is 0, so the first call after install always passes the
        // 6-hour test.
        val lastCheck = prefs?.getLong(KEY_LAST_CHECK, 0) ?: 0
        val currentTime = System.currentTimeMillis()
        // Integer division floors the hours. For 5 h 59 min, 21,540,000 ms / 3,600,000 = 5, so no
        // check runs; exactly 6 h gives 6 and a check starts. The time is saved only after a
        // manifest parses, so failed checks are retried on the next foreground.
        val hoursElapsed = (currentTime - lastCheck) / (1000 * 60 * 60)
        if (hoursElapsed >= 6) {
            checkForUpdates(false)
        }
    }

    /**
     * Manual/Automatic update check logic.
     */
    fun checkForUpdates(isManual: Boolean = false) {
        // Returns quietly until init has stored the context.
        val context = appContext ?: return

        // SAFETY LOCK: If user has active/pending emergency SOS, pause updates immediately!
        if (SosOutboxManager.hasActiveOrPendingEmergency()) {
            Log.i(TAG, "Update check paused: active emergency in progress.")
            return
        }

        // Prevent duplicate check attempts
        if (!isChecking.compareAndSet(false, true)) {
            Log.i(TAG, "Update check already in progress; ignoring duplicate trigger.")
            return
        }

        // The download is awaited inside this coroutine, so isChecking stays true until the
        // download finishes and checks triggered meanwhile are ignored.
        managerScope.launch {
            try {
                _updateState.value = _updateState.value.copy(
                    status = UpdateStatus.CHECKING,
                    infoMessage = "Checking for official Sunshine updates...",
                    errorMessage = null
                )

                val request = Request.Builder()
                    .url(MANIFEST_URL)
                    .addHeader("Accept", "application/json")
                    .build()

                // execute() blocks, which is why this runs in the IO scope. Any non-2xx status,
                // network error or JSON failure ends in the catch below.
                val response = httpClient.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    throw Exception("Failed to fetch manifest: HTTP ${response.code}")
                }

                // string() reads the whole body into memory and closes it.
                val bodyStr = response.body?.string() ?: throw Exception("Empty manifest response")
                val manifest = json.decodeFromString<AppManifestResponse>(bodyStr)

                // Update last check time
                prefs?.edit()?.putLong(KEY_LAST_CHECK, System.currentTimeMillis())?.apply()

                // Only the version code decides; names are shown but never compared. For example,
                // running 41 with manifest 42 means an update, while manifest 41 or 40 means up to
                // date.
                val currentCode = _updateState.value.currentVersionCode
                if (manifest.latestVersionCode > currentCode) {
                    // Update available
                    Log.i(TAG, "New release detected: v${manifest.latestVersionName} (${manifest.latestVersionCode})")
                    _updateState.value = _updateState.value.copy(
                        status = UpdateStatus.UPDATE_AVAILABLE,
                        latestVersionName = manifest.latestVersionName,
                        latestVersionCode = manifest.latestVersionCode,
                        releaseNotes = manifest.releaseNotes,
                        fileSize = manifest.fileSize,
                        infoMessage = "Version ${manifest.latestVersionName} is available."
                    )

                    // Only automate downloads if user has auto-update enabled OR if it's a manual click
                    if (_updateState.value.isAutoUpdateEnabled || isManual) {
                        // Called inline, not launched, so this check's finally runs only after the
                        // download returns.
                        downloadAndVerifyApk(context, manifest)
                    }
                } else {
                    // App is up to date
                    _updateState.value = _updateState.value.copy(
                        status = UpdateStatus.UP_TO_DATE,
                        latestVersionName = manifest.latestVersionName,
                        latestVersionCode = manifest.latestVersionCode,
                        infoMessage = "Your Sunshine Member App is up to date."
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to check for updates", e)
                // Background failures fall back to IDLE with no message, so the user does not see
                // errors from checks they did not start. Manual failures show ERROR with the
                // exception text.
                _updateState.value = _updateState.value.copy(
                    status = if (isManual) UpdateStatus.ERROR else UpdateStatus.IDLE,
                    infoMessage = null,
                    errorMessage = if (isManual) "Unable to check for updates: ${e.message}" else null
                )
            } finally {
                isChecking.set(false)
            }
        }
    }

    /**
     * Downloads, stream-hashes/verifies SHA-256, and verifies package details of the APK.
     */
    private suspend fun downloadAndVerifyApk(context: Context, manifest: AppManifestResponse): Unit = withContext(Dispatchers.IO) {
        // A second call while a download is running returns at once; the running download keeps
        // publishing its own state.
        if (!isDownloading.compareAndSet(false, true)) {
            Log.i(TAG, "Download already in progress; ignoring duplicate attempt.")
            return@withContext
        }

        try {
            // SAFETY LOCK: If user has active emergency SOS, stop downloads
            if (SosOutboxManager.hasActiveOrPendingEmergency()) {
                Log.w(TAG, "Download aborted: active emergency.")
                return@withContext
            }

            // Files live in cacheDir/updates, the directory that checkExistingDownloadedApk prunes
            // and that the FileProvider in startInstallation has to expose.
            val updatesDir = File(context.cacheDir, "updates")
            if (!updatesDir.exists()) {
                updatesDir.mkdirs()
            }

            // Names carry the manifest version code, so each release gets its own file. Bytes go
            // to the .tmp name and reach the .apk name only after all checks pass, which keeps
            // partial files out of the reuse test below.
            val targetFile = File(updatesDir, "Sunshine-Member-${manifest.latestVersionCode}.apk")
            val tempFile = File(updatesDir, "Sunshine-Member-${manifest.latestVersionCode}.apk.tmp")

            // Skip re-download if we have a validated file
            if (targetFile.exists() && targetFile.length() == manifest.fileSize) {
                // A file whose size equals manifest.fileSize is reused only if verifyDownloadedApk
                // accepts its package name, version and signer. Otherwise it is downloaded again
                // and replaced.
                val alreadyVerified = verifyDownloadedApk(context, targetFile, manifest.sha256, manifest.latestVersionCode)
                if (alreadyVerified) {
                    _updateState.value = _updateState.value.copy(
                        status = UpdateStatus.READY_TO_INSTALL,
                        downloadProgress = 100,
                        downloadedApkFile = targetFile,
                        infoMessage = "Update ready to install."
                    )
                    return@withContext
                }
            }

            // Progress resets to 0 before the first byte, so the UI does not keep showing an
            // earlier value.
            _updateState.value = _updateState.value.copy(
                status = UpdateStatus.DOWNLOADING,
                downloadProgress = 0,
                infoMessage = "Downloading Sunshine update..."
            )

            // Declared here so that a failure mid-download can close them.
            var responseBody: okhttp3.ResponseBody? = null
            var outputStream: FileOutputStream? = null
            try {
                val request = Request.Builder()
                    .url(manifest.apkDownloadUrl)
                    .build()

                var response = httpClient.newCall(request).execute()
                // Only a 404 triggers fallbacks. The first is the API download path on the same
                // scheme, host and port as apkDownloadUrl; if that also returns 404, a fixed
                // downloads path is tried. A fallback that succeeds replaces response; if none
                // does, the original 404 response is kept and reported below.
                if (!response.isSuccessful && response.code == 404) {
                    Log.w(TAG, "Direct download URL returned 404. Attempting /api/apps/member-app/download...")
                    // A relative apkDownloadUrl gives no host, so a fixed base URL is used
                    // instead.
                    val baseUrl = if (manifest.apkDownloadUrl.startsWith("http")) {
                        val uri = android.net.Uri.parse(manifest.apkDownloadUrl)
                        val port = if (uri.port != -1 && uri.port != 80 && uri.port != 443) ":${uri.port}" else ""
                        "${uri.scheme}://${uri.host}$port"
                    } else {
                        "https://updates.example"
                    }
                    val apiDownloadUrl = "$baseUrl/api/apps/member-app/download"
                    val apiRequest = Request.Builder().url(apiDownloadUrl).build()
                    val apiResponse = httpClient.newCall(apiRequest).execute()
                    if (apiResponse.isSuccessful) {
                        Log.i(TAG, "Fallback download succeeded via /api/apps/member-app/download")
                        response.close()
                        response = apiResponse
                    } else if (apiResponse.code == 404) {
                        apiResponse.close()
                        val downloadsUrl = "$baseUrl/downloads/apps/Sunshine-Member-Release.apk"
                        val dlRequest = Request.Builder().url(downloadsUrl).build()
                        val dlResponse = httpClient.newCall(dlRequest).execute()
                        if (dlResponse.isSuccessful) {
                            Log.i(TAG, "Fallback download succeeded via /downloads/apps/Sunshine-Member-Release.apk")
                            response.close()
                            response = dlResponse
                        } else {
                            dlResponse.close()
                        }
                    } else {
                        apiResponse.close()
                    }
                }

                // Maps the final status to text for the user; the catch below places this message
                // after "Download failed: " in the state.
                if (!response.isSuccessful) {
                    val statusCode = response.code
                    val humanMessage = when (statusCode) {
                        404 -> "The update package is currently being deployed to our servers. Please try again shortly or contact support at 555-0100."
                        401, 403 -> "Update download authorization failed. Please contact support."
                        in 500..599 -> "The distribution server is temporarily unavailable (HTTP $statusCode). Please try again in a few minutes."
                        else -> "Download server returned HTTP $statusCode."
                    }
                    response.close()
                    throw Exception(humanMessage)
                }

                // Assigned before streaming starts so the catch can close the body if reading
                // fails.
                responseBody = response.body ?: throw Exception("Empty download response body")
                // The manifest size is used when positive; otherwise the Content-Length header is
                // used. That header is -1 when unknown, which turns off progress updates.
                val contentLength = if (manifest.fileSize > 0) manifest.fileSize else responseBody.contentLength()

                val digest = MessageDigest.getInstance("SHA-256")
                val inputStream = responseBody.byteStream()
                outputStream = FileOutputStream(tempFile)

                val buffer = ByteArray(8192)
                var bytesRead: Int
                var totalBytesRead = 0L
                var lastReportedProgress = 0

                // Each chunk is written and hashed in the same pass, so the file is never read
                // twice.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    // SAFETY LOCK: Check updates status mid-download to see if user triggered SOS!
                    if (SosOutboxManager.hasActiveOrPendingEmergency()) {
                        // On an emergency, the partial file is removed and state drops to IDLE
                        // with no error. The outer finally still clears isDownloading.
                        outputStream.close()
                        inputStream.close()
                        tempFile.delete()
                        Log.w(TAG, "Download cancelled due to active SOS.")
                        _updateState.value = _updateState.value.copy(status = UpdateStatus.IDLE)
                        return@withContext
                    }

                    outputStream.write(buffer, 0, bytesRead)
                    digest.update(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead

                    if (contentLength > 0) {
                        // Multiplying before dividing keeps whole percents: 5,000,000 of
                        // 20,000,000 bytes gives 500,000,000 / 20,000,000 = 25. The clamp covers a
                        // body longer than the expected size.
                        val progress = ((totalBytesRead * 100) / contentLength).toInt().coerceIn(0, 100)
                        // Only publish when the percentage changes
                        if (progress != lastReportedProgress) {
                            _updateState.update { it.copy(downloadProgress = progress) }
                            lastReportedProgress = progress
                        }
                    }
                }

                // The file is closed before the package manager parses it.
                outputStream.flush()
                outputStream.close()
                inputStream.close()

                // Calculate and verify SHA-256 hash
                val digestBytes = digest.digest()
                // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256; a
                // negative byte such as -1 formats as ff.
                val shaHex = digestBytes.joinToString("") { "%02x".format(it) }

                // Case is ignored, so an uppercase manifest hash still matches.
                if (!shaHex.equals(manifest.sha256, ignoreCase = true)) {
                    tempFile.delete()
                    throw Exception("SHA-256 checksum mismatch. Expected: ${manifest.sha256}, Got: $shaHex")
                }

                // Verify APK package identity and certificate signature fingerprint (critical tamper check)
                val isApkVerified = verifyDownloadedApk(context, tempFile, manifest.sha256, manifest.latestVersionCode)
                // The signer check runs on the .tmp file, before it can replace an APK accepted
                // earlier.
                if (!isApkVerified) {
                    tempFile.delete()
                    throw Exception("APK signature or package verification failed.")
                }

                // Rename temporary to active target name
                if (targetFile.exists()) {
                    targetFile.delete()
                }
                // Any older file of the same name was removed first, so the rename can take its
                // place.
                tempFile.renameTo(targetFile)

                _updateState.value = _updateState.value.copy(
                    status = UpdateStatus.READY_TO_INSTALL,
                    downloadProgress = 100,
                    downloadedApkFile = targetFile,
                    infoMessage = "Update ready to install."
                )
                Log.i(TAG, "Update successfully downloaded, verified and ready: ${targetFile.name}")
            } catch (e: Exception) {
                Log.e(TAG, "Download error", e)
                outputStream?.close()
                responseBody?.close()
                // Delete any temp file on failure
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                // The two startsWith tests depend on the exact message prefixes thrown above.
                // Changing those messages changes which text the user sees.
                val userFriendlyMessage = when {
                    e is SocketTimeoutException -> "Connection timed out while downloading update. Please check your internet connection."
                    e is UnknownHostException -> "Unable to reach update server. Please check your network connection."
                    e.message?.startsWith("SHA-256 checksum mismatch") == true -> "Download verification failed: the file was incomplete or corrupted. Please try downloading again."
                    e.message?.startsWith("APK signature") == true -> "Security verification failed: invalid digital signature. Download cancelled for your safety."
                    else -> e.message ?: "Download failed. Please try again later."
                }
                _updateState.value = _updateState.value.copy(
                    status = UpdateStatus.ERROR,
                    infoMessage = null,
                    errorMessage = "Download failed: $userFriendlyMessage"
                )
            }
        } finally {
            // Cleared on every exit, including the early returns inside try.
            isDownloading.set(false)
        }
    }

    /**
     * Verifies downloaded APK file's package details & signature certificate SHA-256.
     */
    private fun verifyDownloadedApk(context: Context, apkFile: File, expectedSha: String, expectedVersionCode: Int): Boolean {
        // Returns false rather than throwing on any failure, so callers treat parse errors like a
        // rejected file.
        try {
            val pm = context.packageManager
            // GET_SIGNING_CERTIFICATES is requested so that signingInfo is filled in for
            // extractCertFingerprint.
            val pkgInfo = pm.getPackageArchiveInfo(
                apkFile.absolutePath,
                PackageManager.GET_SIGNING_CERTIFICATES
            ) ?: run {
                Log.e(TAG, "Could not parse APK archive info.")
                return false
            }

            val pkgName = pkgInfo.packageName
            if (pkgName != EXPECTED_PACKAGE_NAME) {
                Log.e(TAG, "Package name mismatch: $pkgName != $EXPECTED_PACKAGE_NAME")
                return false
            }

            // A version higher than the manifest's is accepted; only older builds fail. For
            // example, an expected 42 accepts 42 or 43 and rejects 41.
            val versionCode = pkgInfo.longVersionCode.toInt()
            if (versionCode < expectedVersionCode) {
                Log.e(TAG, "Version code mismatch: $versionCode < $expectedVersionCode")
                return false
            }

            // Compute certificate fingerprint of the downloaded APK
            val downloadedFingerprint = extractCertFingerprint(pkgInfo)
            // A missing signer counts as a mismatch.
            if (downloadedFingerprint == null || !downloadedFingerprint.equals(EXPECTED_CERT_FINGERPRINT, ignoreCase = true)) {
                Log.e(TAG, "Certificate fingerprint mismatch: $downloadedFingerprint != $EXPECTED_CERT_FINGERPRINT")
                return false
            }

            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error verifying APK", e)
            return false
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the first content signer's encoded certificate, or null
     * when there is no signer or hashing fails.
     */
    private fun extractCertFingerprint(pkgInfo: PackageInfo): String? {
        try {
            // apkContentsSigners lists the certificates that signed the APK contents; only the
            // first one is compared.
            val signers = pkgInfo.signingInfo?.apkContentsSigners
            val signature = signers?.firstOrNull() ?: return null
            val digest = MessageDigest.getInstance("SHA-256")
            val certBytes = signature.toByteArray()
            val digestBytes = digest.digest(certBytes)
            return digestBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to compute certificate fingerprint", e)
            return null
        }
    }

    /**
     * Trigger install intent.
     */
    fun startInstallation(activity: Activity) {
        // SAFETY FIRST: Do not even prompt the install screen if SOS is active!
        if (SosOutboxManager.hasActiveOrPendingEmergency()) {
            // Only the message changes; status and the ready file are kept, so the user can try
            // again later.
            _updateState.value = _updateState.value.copy(
                errorMessage = "Installation paused: an active emergency incident is in progress. Safety comes first."
            )
            return
        }

        // The file comes from state and is set only when a download or a reused file reached
        // READY_TO_INSTALL.
        val apkFile = _updateState.value.downloadedApkFile
        if (apkFile == null) {
            _updateState.value = _updateState.value.copy(errorMessage = "APK file not found on device.")
            return
        }

        // Check if user has unknown sources allowed (API 26+)
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // Without the install-unknown-apps permission, the settings screen for this package
            // opens and the method returns. startInstallation has to be called again once the user
            // comes back.
            val intent = android.content.Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = android.net.Uri.parse("package:${activity.packageName}")
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            _updateState.value = _updateState.value.copy(
                infoMessage = "Please allow Sunshine Member App to install updates, then return here."
            )
            return
        }

        try {
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // cacheDir/updates. Otherwise getUriForFile throws and the catch sets ERROR.
            val apkUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile
            )
            val installIntent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI without direct file
                // access.
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Status is set before startActivity; if the launch throws, the catch overwrites it
            // with ERROR.
            _updateState.value = _updateState.value.copy(
                status = UpdateStatus.INSTALLING,
                infoMessage = "Starting Sunshine system update installer..."
            )
            activity.startActivity(installIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch package installer", e)
            _updateState.value = _updateState.value.copy(
                status = UpdateStatus.ERROR,
                errorMessage = "Could not open installer: ${e.message}"
            )
        }
    }

    /**
     * Runs from init with the running version code. It keeps .tmp files and APKs it cannot parse,
     * and swallows any error so startup continues.
     */
    private fun checkExistingDownloadedApk(context: Context, currentCode: Int) {
        try {
            val updatesDir = File(context.cacheDir, "updates")
            if (!updatesDir.exists()) return

            updatesDir.listFiles()?.forEach { file ->
                if (file.extension == "apk") {
                    val pkgInfo = context.packageManager.getPackageArchiveInfo(
                        file.absolutePath,
                        0
                    )
                    if (pkgInfo != null) {
                        val apkVersionCode = pkgInfo.longVersionCode.toInt()
                        // For example, running 42 deletes cached builds 41 and 42 and keeps 43.
                        if (apkVersionCode <= currentCode) {
                            // Already installed or older
                            file.delete()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    private fun schedulePeriodicCheckWorker(context: Context) {
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // With a 24-hour interval and a 6-hour flex, the job may run in the last 6 hours of
            // each day-long period, and only when a network is connected.
            val periodicWork = PeriodicWorkRequest.Builder(
                AppUpdateCheckWorker::class.java,
                24, // repeat interval
                TimeUnit.HOURS,
                6,  // flex interval
                TimeUnit.HOURS
            )
                .setConstraints(constraints)
                .build()

            // KEEP leaves an already scheduled job untouched, so calling init on each start does
            // not reset its timer. New interval values set here do not reach a job that is already
            // scheduled.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "periodic_app_update_check",
                ExistingPeriodicWorkPolicy.KEEP,
                periodicWork
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to schedule periodic update check", e)
        }
    }

    /**
     * Returns the running version name and code. If the lookup fails it returns ("1.0.0", 1); a
     * null versionName alone becomes "1.0.0" while the real code is kept.
     */
    private fun getCurrentAppVersion(context: Context): Pair<String, Int> {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode is cut to its low 32 bits, matching the Int comparisons used
            // elsewhere.
            val code = pInfo.longVersionCode.toInt()
            Pair(pInfo.versionName ?: "1.0.0", code)
        } catch (e: Exception) {
            Pair("1.0.0", 1)
        }
    }
}
