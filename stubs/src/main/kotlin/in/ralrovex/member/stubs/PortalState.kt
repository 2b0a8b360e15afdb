// A stand-in for the member portal and update host, which can't be had here.
// This file holds the stand-in's data: the seed's members and what requests add to it.
package `in`.ralrovex.member.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class CareService(var serviceName: String = "", var serviceNote: String? = null)

@Serializable
data class Membership(
    var id: String = "", var planName: String = "", var planSlug: String = "", var category: String = "",
    var variantType: String = "", var status: String = "ACTIVE", var startDate: String? = null,
    var endDate: String? = null, var hasEmergencyAssistant: Boolean = false,
    var services: MutableList<CareService> = mutableListOf(),
)

@Serializable
data class Employee(
    var id: String = "", var employeeId: String = "", var name: String = "", var designation: String = "",
    var contactNumber: String? = null,
)

@Serializable
data class Visit(
    var id: String = "", var status: String = "SCHEDULED", var scheduledStart: String = "",
    var scheduledEnd: String = "", var displayDate: String = "", var displayTime: String = "",
    var category: String = "Scheduled Care Visit", var operationalNotes: String? = null,
    var employee: Employee? = null,
)

@Serializable
data class Event(
    var id: String = "", var date: String = "", var month: String = "", var title: String = "",
    var description: String? = null, var location: String? = null, var time: String? = null,
)

@Serializable
data class Receipt(
    var id: String = "", var receiptNumber: String = "", var amount: Double = 0.0, var currency: String = "INR",
    var date: String = "", var method: String = "ONLINE", var planName: String = "", var title: String = "",
)

@Serializable
data class Notification(
    var id: String = "", var title: String = "", var message: String = "", var type: String = "INFO",
    var createdAt: String = "",
)

@Serializable
data class Complaint(
    var id: String = "", var complaintNumber: String = "", var category: String = "", var subject: String = "",
    var description: String = "", var status: String = "OPEN", var createdAt: String = "",
)

@Serializable
data class Member(
    var id: String = "", var memberId: String = "", var password: String? = null,
    var activated: Boolean = false, var salutation: String = "Mr", var name: String = "",
    var gender: String? = null, var email: String = "", var phone: String = "", var alternatePhone: String = "",
    var addressLine1: String = "", var city: String = "", var state: String = "", var pincode: String = "",
    var nearestLandmark: String = "", var status: String = "ACTIVE", var bloodGroup: String = "",
    var medicalConditions: String = "", var allergies: String = "", var hospitalPreference: String = "",
    var emergencyContactName: String = "", var emergencyContactPhone: String = "",
    var emergencyContactRelation: String = "", var membership: Membership = Membership(),
    var assignedVisits: MutableList<Visit> = mutableListOf(), var events: MutableList<Event> = mutableListOf(),
    var receipts: MutableList<Receipt> = mutableListOf(),
    var notifications: MutableList<Notification> = mutableListOf(),
    var complaints: MutableList<Complaint> = mutableListOf(),
)

@Serializable
data class UpdateInfo(
    var name: String = "Member App", var versionName: String = "1.0.0", var versionCode: Int = 1,
    var apkFile: String = "member-app-release.apk", var releaseNotes: String? = null,
    var releasedAt: String? = null,
)

@Serializable
data class Seed(val members: List<Member> = emptyList(), val update: UpdateInfo = UpdateInfo())

data class Incident(
    val id: String, val incidentNumber: String, val idempotencyKey: String?, val memberId: String,
    var status: String, val classification: String, val latitude: Double?, val longitude: Double?,
    val accuracy: Double?, val notes: String?, val triggeredAt: String,
) {
    val isOpen: Boolean get() = status in OPEN_STATUSES
}

data class TelemetryFix(
    val incidentId: String, val latitude: Double, val longitude: Double, val accuracy: Double?,
    val receivedAt: String,
)

val OPEN_STATUSES = setOf("TRIGGERED", "ACKNOWLEDGED", "DISPATCHED", "RESPONDER_ON_SCENE")

private val seedJson = Json { ignoreUnknownKeys = true }
private val random = SecureRandom()

fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/**
 * Everything the stand-in knows. Public members lock this object, and the server holds the same
 * lock while it answers, so a test may change a member between requests.
 */
class PortalState(seedFile: File) {
    private val members = LinkedHashMap<String, Member>()
    internal val sessions = HashMap<String, String>() // token -> member id
    internal val pendingOtps = HashMap<String, Pair<String, Instant>>() // member id -> code, expiry
    private val issuedOtps = HashMap<String, String>() // member id -> last code sent
    internal val activationTokens = HashMap<String, String>() // member id -> token
    internal val incidentList = mutableListOf<Incident>()
    internal val fixes = mutableListOf<TelemetryFix>()
    internal var complaintCounter: Int
    val update: UpdateInfo

    val apkBytes: ByteArray

    @Volatile
    var corruptDownload: Boolean = false

    init {
        val seed = seedJson.decodeFromString<Seed>(seedFile.readText())
        seed.members.forEach { members[it.memberId.uppercase()] = it }
        update = seed.update
        complaintCounter = seed.members.sumOf { it.complaints.size }
        val apk = File(seedFile.absoluteFile.parentFile, update.apkFile)
        apkBytes = if (apk.isFile) apk.readBytes() else buildPlaceholderApk(update)
    }

    @Synchronized
    fun member(memberId: String): Member = findMember(memberId) ?: throw NoSuchElementException("No member $memberId")

    @Synchronized
    fun findMember(memberId: String?): Member? = memberId?.let { members[it.trim().uppercase()] }

    @Synchronized
    fun lastOtp(memberId: String): String? = issuedOtps[memberId.trim().uppercase()]

    val incidents: List<Incident> @Synchronized get() = incidentList.toList()

    val telemetry: List<TelemetryFix> @Synchronized get() = fixes.toList()

    @Synchronized
    fun closeIncident(id: String) {
        val incident = incidentList.first { it.id == id || it.incidentNumber == id }
        incident.status = "RESOLVED"
    }

    @Synchronized
    fun setLatestVersion(code: Int, name: String) {
        update.versionCode = code
        update.versionName = name
    }

    @Synchronized
    fun newSession(member: Member): String = randomHex(32).also { sessions[it] = member.memberId.uppercase() }

    @Synchronized
    fun issueOtp(member: Member): String {
        val otp = "%06d".format(random.nextInt(1_000_000))
        pendingOtps[member.memberId.uppercase()] = otp to Instant.now().plus(10, ChronoUnit.MINUTES)
        issuedOtps[member.memberId.uppercase()] = otp
        return otp
    }

    @Synchronized
    fun complaintsOf(member: Member): List<Complaint> =
        member.complaints.reversed().sortedByDescending { it.createdAt }

    @Synchronized
    fun activeIncidentOf(member: Member): Incident? =
        incidentList.lastOrNull { it.memberId == member.memberId.uppercase() && it.isOpen }
}

/** Days from today to [endDate] (an ISO date, or the date part of a date-time); 0 if past or unreadable. */
fun daysRemaining(endDate: String?): Int {
    val end = runCatching { LocalDate.parse(endDate!!.take(10)) }.getOrNull() ?: return 0
    return ChronoUnit.DAYS.between(LocalDate.now(), end).coerceAtLeast(0).toInt()
}

/** A small zip standing in for the release APK, made from the update data. */
private fun buildPlaceholderApk(update: UpdateInfo): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        zip.putNextEntry(ZipEntry("stand-in-release.txt").apply { time = 315_532_800_000L })
        val text = "packageName=in.ralrovex.member\nversionName=${update.versionName}\n" +
            "versionCode=${update.versionCode}\nThis is not an installable APK.\n"
        zip.write(text.toByteArray())
        zip.closeEntry()
    }
    return out.toByteArray()
}
