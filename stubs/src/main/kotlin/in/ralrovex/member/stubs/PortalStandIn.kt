// A stand-in for the member portal and update host, which can't be had here.
// It answers the app's API paths, the update manifest and the APK download from PortalState.
package `in`.ralrovex.member.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

private const val SESSION_COOKIE = "sunshine_member_session"
private const val JSON_TYPE = "application/json"

/** Finds stubs/seed.json: the "stubs.seed" system property first, then paths from the working dir. */
fun defaultSeedFile(): File {
    val candidates = listOfNotNull(System.getProperty("stubs.seed"), "stubs/seed.json", "../stubs/seed.json", "seed.json")
    return candidates.map(::File).firstOrNull { it.isFile } ?: File("stubs/seed.json")
}

/** An answer: status, body (null for none), content type and extra headers. */
private class Reply(val code: Int, val body: ByteArray?, val type: String = JSON_TYPE, val headers: Map<String, String> = emptyMap())

/** Thrown by a handler to answer with a JSON error. */
private class Refusal(val code: Int, val body: JsonObject) : Exception()

private fun refuse(code: Int, error: String, extra: JsonObjectBuilder.() -> Unit = {}): Nothing =
    throw Refusal(code, buildJsonObject { put("success", false); extra(); put("error", error) })

private fun parseBody(raw: ByteArray): JsonObject =
    runCatching { Json.parseToJsonElement(raw.decodeToString()) }.getOrNull() as? JsonObject
        ?: refuse(400, "Request body must be a JSON object.")

/** A string field; JSON null and absence both mean "not given". */
private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

private fun JsonObject.number(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull

private fun JsonObject.required(key: String): String = text(key) ?: refuse(400, "$key is required.")

private fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

class PortalStandIn(seedFile: File = defaultSeedFile()) {
    val state = PortalState(seedFile)
    private val json = Json { encodeDefaults = true }
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: error("The stand-in is not started")}/"

    fun start(port: Int = 0): PortalStandIn {
        check(server == null) { "Already started" }
        val threads = Executors.newFixedThreadPool(4) { r -> Thread(r, "portal-stand-in").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use(::serve) }
            executor = threads
            start()
        }
        pool = threads
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val raw = ex.requestBody.readBytes()
            synchronized(state) { route(ex, raw) }
        } catch (r: Refusal) {
            jsonReply(r.code, r.body)
        } catch (e: Exception) {
            System.err.println("[stand-in] ${ex.requestMethod} ${ex.requestURI}: $e")
            jsonReply(500, buildJsonObject { put("success", false); put("error", "Stand-in error: $e") })
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val body = reply.body
        if (body != null) ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.let(ex.responseBody::write)
    }

    private fun route(ex: HttpExchange, raw: ByteArray): Reply {
        val path = ex.requestURI.path.trimEnd('/')
        if (ex.requestMethod == "GET" && path.startsWith("/api/receipts/") && path.endsWith("/download")) {
            return receiptText(signedIn(ex), path.removePrefix("/api/receipts/").removeSuffix("/download"))
        }
        return when ("${ex.requestMethod} $path") {
            "POST /api/member/auth/login" -> login(parseBody(raw))
            "POST /api/member/auth/logout" -> logout(ex)
            "POST /api/member/auth/initiate-activation" -> initiateActivation(parseBody(raw))
            "POST /api/member/auth/verify-activation" -> verifyActivation(parseBody(raw))
            "POST /api/member/auth/set-password" -> setPassword(parseBody(raw))
            "GET /api/member/dashboard" -> dashboard(signedIn(ex), ex.requestHeaders.getFirst("If-None-Match"))
            "GET /api/member/documents" -> documents(signedIn(ex))
            "GET /api/member/profile" -> signedIn(ex).let { m -> ok { put("profile", profile(m)) } }
            "PUT /api/member/profile" -> updateProfile(signedIn(ex), parseBody(raw))
            "GET /api/member/complaints" ->
                signedIn(ex).let { m -> ok { put("complaints", json.encodeToJsonElement(state.complaintsOf(m))) } }
            "POST /api/member/complaints" -> submitComplaint(signedIn(ex), parseBody(raw))
            "POST /api/emergency/sos" -> triggerSos(ex, parseBody(raw))
            "POST /api/emergency/telemetry" -> telemetry(parseBody(raw))
            "GET /api/apps/member-app/manifest" -> jsonReply(200, manifest())
            "GET /downloads/member-app-${state.update.versionCode}.apk", "GET /api/apps/member-app/download",
            "GET /downloads/apps/Sunshine-Member-Release.apk" -> apk()
            else -> refuse(404, "Not found: ${ex.requestMethod} ${ex.requestURI.path}")
        }
    }

    // ---- plumbing ----

    private inline fun <reified T> encode(value: T): JsonObject = json.encodeToJsonElement(value).jsonObject

    private fun jsonReply(code: Int, body: JsonElement, headers: Map<String, String> = emptyMap()) =
        Reply(code, json.encodeToString(JsonElement.serializer(), body).toByteArray(), JSON_TYPE, headers)

    private fun ok(headers: Map<String, String> = emptyMap(), fill: JsonObjectBuilder.() -> Unit) =
        jsonReply(200, buildJsonObject { put("success", true); fill() }, headers)

    /** Session tokens from "Authorization: Bearer T" and the session cookie. */
    private fun tokensOf(ex: HttpExchange): List<String> {
        val bearer = ex.requestHeaders["Authorization"].orEmpty()
            .filter { it.startsWith("Bearer ", ignoreCase = true) }.map { it.substring(7).trim() }
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .filter { it.startsWith("$SESSION_COOKIE=") }.map { it.substringAfter('=') }
        return (bearer + cookies).filter { it.isNotEmpty() }
    }

    private fun sessionMember(ex: HttpExchange): Member? =
        tokensOf(ex).firstNotNullOfOrNull { state.findMember(state.sessions[it]) }

    private fun signedIn(ex: HttpExchange): Member =
        sessionMember(ex) ?: refuse(401, "Session expired or invalid. Please sign in again.")

    /** The success answer of login and set-password, with a new session. */
    private fun signIn(m: Member, fill: JsonObjectBuilder.() -> Unit = {}): Reply {
        val token = state.newSession(m)
        return ok(mapOf("Set-Cookie" to "$SESSION_COOKIE=$token; Path=/; HttpOnly")) {
            put("token", token)
            put("member", buildJsonObject {
                put("memberId", m.memberId); put("name", m.name); put("gender", m.gender)
                put("email", m.email); put("phone", m.phone)
            })
            fill()
        }
    }

    // ---- auth ----

    private fun login(req: JsonObject): Reply {
        val member = state.findMember(req.required("memberId"))
        val password = req.required("password")
        if (member == null || (member.activated && member.password != password)) refuse(401, "Invalid Member ID or password.")
        if (!member.activated) {
            refuse(403, "Account not activated. Please complete first-time activation.") { put("requiresActivation", true) }
        }
        return signIn(member) { put("subscription", JsonObject(encode(member.membership) - setOf("category", "services"))) }
    }

    private fun logout(ex: HttpExchange): Reply {
        tokensOf(ex).forEach { state.sessions.remove(it) }
        return ok(mapOf("Set-Cookie" to "$SESSION_COOKIE=; Path=/; Max-Age=0; HttpOnly")) { put("message", "Signed out successfully") }
    }

    private fun initiateActivation(req: JsonObject): Reply {
        val member = state.findMember(req.required("memberId")) ?: refuse(404, "Member ID not found.")
        if (member.activated) refuse(409, "Account already activated. Please sign in.")
        val otp = state.issueOtp(member)
        println("[stand-in] OTP for ${member.memberId}: $otp")
        val masked = member.email.take(1) + "***@" + member.email.substringAfter('@')
        return ok { put("maskedEmail", masked); put("message", "A 6-digit code has been sent to $masked.") }
    }

    private fun verifyActivation(req: JsonObject): Reply {
        val key = state.findMember(req.required("memberId"))?.memberId?.uppercase() ?: refuse(400, "Invalid or expired OTP")
        val (code, expires) = state.pendingOtps[key] ?: refuse(400, "Invalid or expired OTP")
        if (code != req.required("otp").trim() || Instant.now().isAfter(expires)) refuse(400, "Invalid or expired OTP")
        state.pendingOtps.remove(key)
        val token = randomHex(24).also { state.activationTokens[key] = it }
        return ok { put("activationToken", token); put("message", "OTP verified. Please set your password.") }
    }

    private fun setPassword(req: JsonObject): Reply {
        val member = state.findMember(req.required("memberId"))
        val key = member?.memberId?.uppercase().orEmpty()
        if (member == null || state.activationTokens[key] != req.required("activationToken").trim()) {
            refuse(400, "Invalid or expired activation token. Please restart activation.")
        }
        val password = req.required("password")
        if (password.length < 8) refuse(400, "Password must be at least 8 characters.")
        member.password = password
        member.activated = true
        state.activationTokens.remove(key)
        return signIn(member)
    }

    // ---- member data ----

    private fun receiptUrl(r: Receipt) = "${baseUrl}api/receipts/${r.id}/download"

    private fun dashboard(m: Member, ifNoneMatch: String?): Reply {
        val plan = m.membership
        val body = buildJsonObject {
            put("success", true)
            put("member", buildJsonObject {
                put("id", m.id); put("memberId", m.memberId); put("name", m.name); put("email", m.email)
                put("gender", m.gender); put("phone", m.phone); put("bloodGroup", m.bloodGroup)
                put("emergencyContact", buildJsonObject {
                    put("name", m.emergencyContactName); put("phone", m.emergencyContactPhone)
                    put("relation", m.emergencyContactRelation)
                })
                put("preferredHospital", m.hospitalPreference)
            })
            put("membership", JsonObject(encode(plan) + ("daysRemaining" to JsonPrimitive(daysRemaining(plan.endDate)))))
            put("recentReceipts", JsonArray(m.receipts.sortedByDescending { it.date }.take(5).map { r ->
                buildJsonObject {
                    put("id", r.id); put("receiptNumber", r.receiptNumber); put("amount", r.amount)
                    put("date", r.date); put("method", r.method); put("downloadUrl", receiptUrl(r))
                }
            }))
            put("systemNotifications", json.encodeToJsonElement(m.notifications.sortedByDescending { it.createdAt }))
            put("events", json.encodeToJsonElement(m.events))
            put("assignedVisits", json.encodeToJsonElement(m.assignedVisits))
            put("activeIncident", state.activeIncidentOf(m)?.let { i ->
                buildJsonObject {
                    put("id", i.id); put("incidentNumber", i.incidentNumber); put("status", i.status)
                    put("classification", i.classification); put("triggeredAt", i.triggeredAt)
                }
            } ?: JsonNull)
            put("recentComplaints", json.encodeToJsonElement(state.complaintsOf(m).take(3)))
        }
        val bytes = json.encodeToString(JsonElement.serializer(), body).toByteArray()
        val etag = "\"${sha256Hex(bytes)}\""
        if (ifNoneMatch?.trim() == etag) return Reply(304, null, headers = mapOf("ETag" to etag))
        return Reply(200, bytes, headers = mapOf("ETag" to etag))
    }

    private fun documents(m: Member) = ok {
        put("documents", JsonArray(m.receipts.sortedByDescending { it.date }.map { r ->
            buildJsonObject {
                put("id", r.id); put("documentType", "PAYMENT_RECEIPT")
                put("title", r.title.ifBlank { "Payment Receipt ${r.receiptNumber}" })
                put("receiptNumber", r.receiptNumber); put("amount", r.amount); put("currency", r.currency)
                put("issueDate", r.date); put("paymentMethod", r.method)
                put("planName", r.planName.ifBlank { m.membership.planName }); put("downloadUrl", receiptUrl(r))
            }
        }))
    }

    private fun receiptText(m: Member, id: String): Reply {
        val r = m.receipts.firstOrNull { it.id == id } ?: refuse(404, "Receipt not found.")
        val text = """
            PAYMENT RECEIPT
            Receipt number: ${r.receiptNumber}
            Member: ${m.name} (${m.memberId})
            Plan: ${r.planName.ifBlank { m.membership.planName }}
            Description: ${r.title}
            Amount: ${r.currency} ${"%.2f".format(r.amount)}
            Date: ${r.date}
            Payment method: ${r.method}
        """.trimIndent() + "\n"
        return Reply(200, text.toByteArray(), "text/plain; charset=utf-8",
            mapOf("Content-Disposition" to "attachment; filename=\"${r.receiptNumber}.txt\""))
    }

    /** The member's own fields as FullProfileDto names them, plus the name split and the plan. */
    private fun profile(m: Member): JsonObject {
        val plan = m.membership
        val own = encode(m) - setOf("password", "activated", "gender", "membership", "assignedVisits", "events",
            "receipts", "notifications", "complaints")
        return JsonObject(own + buildJsonObject {
            put("firstName", m.name.substringBefore(' ')); put("lastName", m.name.substringAfter(' ', ""))
            put("membershipName", plan.planName); put("membershipType", plan.variantType)
            put("membershipStatus", plan.status); put("membershipStartDate", plan.startDate ?: "")
            put("membershipEndDate", plan.endDate ?: "")
        })
    }

    private fun updateProfile(m: Member, req: JsonObject): Reply {
        // Request field -> member field; a null or absent request field leaves the member's as it is.
        val fields = mapOf(
            "phone" to m::phone, "alternatePhone" to m::alternatePhone, "address" to m::addressLine1,
            "landmark" to m::nearestLandmark, "city" to m::city, "bloodGroup" to m::bloodGroup,
            "medicalConditions" to m::medicalConditions, "preferredHospital" to m::hospitalPreference,
            "emergencyContactName" to m::emergencyContactName, "emergencyContactPhone" to m::emergencyContactPhone,
            "emergencyContactRelation" to m::emergencyContactRelation,
        )
        fields.forEach { (key, field) -> req.text(key)?.let(field::set) }
        return ok { put("message", "Profile updated successfully") }
    }

    private fun submitComplaint(m: Member, req: JsonObject): Reply {
        val subject = req.text("subject").orEmpty().trim()
        val description = req.text("description").orEmpty().trim()
        if (subject.isEmpty() || description.isEmpty()) refuse(400, "Subject and description are required.")
        val n = ++state.complaintCounter
        val complaint = Complaint(
            id = "cmp-%04d".format(n), complaintNumber = "CMP-%d-%04d".format(LocalDate.now().year, n),
            category = req.text("category")?.ifBlank { null } ?: "GENERAL", subject = subject,
            description = description, status = "OPEN", createdAt = nowIso(),
        )
        m.complaints.add(complaint)
        return ok { put("complaint", json.encodeToJsonElement(complaint)) }
    }

    // ---- emergency ----

    private fun triggerSos(ex: HttpExchange, req: JsonObject): Reply {
        val member = sessionMember(ex) ?: state.findMember(req.text("memberId"))
            ?: refuse(401, "Sign in, or send a known memberId, to raise an SOS.")
        val key = req.text("idempotencyKey")?.ifBlank { null }
        val incident = state.incidentList.firstOrNull { key != null && it.idempotencyKey == key } ?: Incident(
            id = UUID.randomUUID().toString(), incidentNumber = "INC-%06d".format(state.incidentList.size + 1),
            idempotencyKey = key, memberId = member.memberId.uppercase(), status = "TRIGGERED",
            classification = "CODE_RED", latitude = req.number("latitude"), longitude = req.number("longitude"),
            accuracy = req.number("accuracy"), notes = req.text("notes"), triggeredAt = nowIso(),
        ).also {
            state.incidentList.add(it)
            println("[stand-in] SOS ${it.incidentNumber} for ${it.memberId} at ${it.latitude},${it.longitude}")
        }
        return ok {
            put("incidentId", incident.id); put("incidentNumber", incident.incidentNumber)
            put("status", incident.status); put("classification", incident.classification)
            put("emergencyHelpline", "112"); put("trackingActive", incident.isOpen)
        }
    }

    private fun telemetry(req: JsonObject): Reply {
        val id = req.required("incidentId")
        val incident = state.incidentList.firstOrNull { it.id == id } ?: refuse(404, "Incident not found.")
        if (!incident.isOpen) refuse(410, "Incident closed") { put("trackingActive", false) }
        val lat = req.number("latitude") ?: refuse(400, "latitude is required.")
        val lon = req.number("longitude") ?: refuse(400, "longitude is required.")
        state.fixes.add(TelemetryFix(incident.id, lat, lon, req.number("accuracy"), nowIso()))
        return ok { put("trackingActive", true) }
    }

    // ---- updates ----

    private fun manifest(): JsonObject {
        val u = state.update
        val bytes = state.apkBytes
        return buildJsonObject {
            put("appId", "member-app"); put("packageName", "in.ralrovex.member"); put("name", u.name)
            put("latestVersionName", u.versionName); put("latestVersionCode", u.versionCode)
            put("apkDownloadUrl", "${baseUrl}downloads/member-app-${u.versionCode}.apk")
            put("sha256", sha256Hex(bytes)); put("fileSize", bytes.size)
            put("releaseNotes", u.releaseNotes); put("isMandatory", false); put("releasedAt", u.releasedAt)
        }
    }

    /** The APK bytes; with corruptDownload on, one byte is flipped, as after a damaged transfer. */
    private fun apk(): Reply {
        val bytes = state.apkBytes.copyOf()
        if (state.corruptDownload && bytes.isNotEmpty()) {
            bytes[bytes.size / 2] = (bytes[bytes.size / 2].toInt() xor 0xFF).toByte()
        }
        return Reply(200, bytes, "application/vnd.android.package-archive")
    }
}

/** Runs the stand-in alone: port from the first argument or -Dport=, else a free one. */
fun main(args: Array<String>) {
    val port = (args.firstOrNull() ?: System.getProperty("port"))?.toIntOrNull() ?: 0
    val standIn = PortalStandIn().start(port)
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    println("Portal stand-in listening on ${standIn.baseUrl}")
    Thread.currentThread().join()
}
