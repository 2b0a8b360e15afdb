/*
 * Immutable holder for update status, current and latest versions, release notes, file size,
 * download progress, downloaded file and messages.
 */
package `in`.ralrovex.member.data.repository

import java.io.File

/**
 * Every field has a default, so a no-argument call gives an IDLE state at version code 1 with
 * auto-update on.
 */
data class AppUpdateState(
    val status: UpdateStatus = UpdateStatus.IDLE,
    val currentVersionName: String = "1.0.0",
    val currentVersionCode: Int = 1,
    val latestVersionName: String? = null,
    val latestVersionCode: Int? = null,
    val releaseNotes: String? = null,
    val fileSize: Long = 0L,
    val downloadProgress: Int = 0,
    val downloadedApkFile: File? = null,
    val isAutoUpdateEnabled: Boolean = true,
    val infoMessage: String? = null,
    val errorMessage: String? = null
)
