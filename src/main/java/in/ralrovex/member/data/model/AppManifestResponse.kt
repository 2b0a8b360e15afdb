/*
 * Holds one app release decoded with kotlinx.serialization: app identity, latest version, download
 * URL with its SHA-256 and size, and optional update details.
 */
package `in`.ralrovex.member.data.model

import kotlinx.serialization.Serializable

/**
 * Every property without a default must be present in the input or decoding fails; the four
 * defaulted ones may be left out, which gives null, or false for isMandatory.
 */
@Serializable
data class AppManifestResponse(
    val appId: String,
    val packageName: String,
    val name: String,
    val latestVersionName: String,
    val latestVersionCode: Int,
    val apkDownloadUrl: String,
    val sha256: String,
    val fileSize: Long,
    val minSupportedVersion: String?         = null,
    val releaseNotes: String?                = null,
    val isMandatory: Boolean                 = false,
    val releasedAt: String?                   = null
)
