/*
 * ApiClient talks to a REST backend through one OkHttp client with blocking calls, covering login
 * and sessions, mission planning and listing, package and export downloads, inspection runs,
 * telemetry, and frame and video uploads. Session cookies live in an in-memory map keyed by cookie
 * name. The map is seeded from the optional SessionStore at construction and written back after
 * each response that sets cookies. The cookie jar hands every stored cookie to each request. Most
 * calls turn a non-2xx status into null, false or an empty list, but network exceptions and
 * missing fields in a successful body are thrown to the caller.
 */
package net.torlabex.bridge

import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.torlabex.bridge.core.adapter.AdapterTelemetry
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * baseUrl is joined to each path by plain string concatenation, so it should carry no trailing
 * slash. When sessionStore is null, cookies last only as long as this instance.
 */
class ApiClient(
    private val baseUrl: String,
    private val sessionStore: SessionStore? = null,
) {
    /**
     * Persists cookies as name-to-value pairs only; domain, path, expiry and flags are rebuilt by
     * restoredCookies on load.
     */
    interface SessionStore {
        fun loadSession(): Map<String, String>?
        fun saveSession(cookies: Map<String, String>)
        fun clearSession()
    }

    private val host = baseUrl.removePrefix("http://").removePrefix("https://").substringBefore("/").substringBefore(":")
    private val secureTransport = baseUrl.startsWith("https://")
    /**
     * Must stay below host and secureTransport, because Kotlin runs property initializers in order
     * and restoredCookies reads both.
     */
    private val cookies = restoredCookies().toMutableMap()

    private val http = OkHttpClient.Builder()
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, received: List<Cookie>) {
                // Cookies are keyed by name alone, so a later cookie with the same name replaces
                // the earlier one whatever its domain or path; expiry is never checked.
                received.forEach { cookies[it.name] = it }
                // Each response that sets cookies rewrites the whole stored map, not just the
                // cookies it received.
                sessionStore?.saveSession(cookies.mapValues { it.value.value })
            }
            // No URL matching is done here: every stored cookie goes on every request this client
            // makes.
            override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.values.toList()
        })
        .build()

    private val json = Json { ignoreUnknownKeys = true }
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val jpegType = "image/jpeg".toMediaType()
    private val h264Type = "video/h264".toMediaType()

    /**
     * This is a local check only; a stale cookie still reports true, and sessionInfo is the way to
     * confirm the session with the server.
     */
    val loggedIn: Boolean get() = cookies.keys.any { it.endsWith("torlabex_session") }

    data class LoginInfo(
        val userId: String,
        val displayName: String,
        val organizationName: String,
        val email: String? = null,
        val avatarUrl: String? = null,
    )
    data class MissionSummary(val id: String, val name: String, val status: String, val projectId: String)
    data class PlannedMission(val id: String, val name: String, val status: String, val projectId: String)
    /**
     * On success mission is set and blockers is empty; on rejection mission is null and blockers
     * explains why.
     */
    data class PlanOutcome(val mission: PlannedMission?, val blockers: List<String>)

    /**
     * Rebuilds each saved pair as a host-only cookie with path "/", marked secure only when
     * baseUrl uses https.
     */
    private fun restoredCookies(): Map<String, Cookie> {
        return sessionStore?.loadSession().orEmpty().mapValues { (name, value) ->
            Cookie.Builder()
                .name(name)
                .value(value)
                .domain(host)
                .path("/")
                .apply { if (secureTransport) secure() }
                .build()
        }
    }

    /** Email/password login. Null when the server rejects it. */
    fun login(email: String, password: String): LoginInfo? {
        val body = buildJsonObject { put("email", email); put("password", password) }
        post("/api/auth/login", body).use { r ->
            if (!r.isSuccessful) return null
            // A 2xx body without an actor object, or without its required fields, throws from
            // parseActor rather than returning null.
            return parseActor(r.body!!.string())
        }
    }

    /** Current actor for an already-restored session, or null. */
    fun sessionInfo(): LoginInfo? {
        get("/api/auth/session").use { r ->
            if (!r.isSuccessful) return null
            return parseActor(r.body!!.string())
        }
    }

    /** Exchange a mobile token for a session. */
    fun exchangeMobileToken(token: String): LoginInfo? {
        val body = buildJsonObject { put("token", token) }
        // Cookies set by this response are stored by the jar, so later calls run under the
        // exchanged session.
        post("/api/auth/mobile-session", body).use { r ->
            if (!r.isSuccessful) return null
            return parseActor(r.body!!.string())
        }
    }

    /** Ask the server to create a quick flight for this client; true on success. */
    fun createQuickFlight(clientId: String, name: String, scheduledForIso: String): Boolean {
        val body = buildJsonObject {
            put("clientId", clientId); put("name", name); put("scheduledFor", scheduledForIso)
        }
        // Only the status is used; the response body is ignored.
        post("/api/flights/quick", body).use { r -> return r.isSuccessful }
    }

    /** Plan a mission from waypoints + a capability profile; the server validates. */
    fun planMission(
        name: String,
        altitudeM: Double,
        speedMps: Double,
        waypoints: List<Pair<Double, Double>>,
        capabilityProfileId: String,
    ): PlanOutcome {
        val body = buildJsonObject {
            put("name", name)
            put("capabilityProfileId", capabilityProfileId)
            put("altitudeM", altitudeM)
            put("speedMps", speedMps)
            // Each pair is read as (latitude, longitude) in that order.
            putJsonArray("waypoints") {
                waypoints.forEach { (lat, lng) ->
                    add(buildJsonObject { put("latitude", lat); put("longitude", lng) })
                }
            }
        }
        post("/api/flights/plan", body).use { r ->
            val text = r.body?.string().orEmpty()
            if (r.isSuccessful) {
                // A success response must contain mission with id, name, status and projectId, or
                // getValue throws NoSuchElementException.
                val m = json.parseToJsonElement(text).jsonObject.getValue("mission").jsonObject
                return PlanOutcome(
                    PlannedMission(
                        id = m.getValue("id").jsonPrimitive.content,
                        name = m.getValue("name").jsonPrimitive.content,
                        status = m.getValue("status").jsonPrimitive.content,
                        projectId = m.getValue("projectId").jsonPrimitive.content,
                    ),
                    emptyList(),
                )
            }
            // Falls back to one generic message when the error body is not JSON or has no blockers
            // array, for example a 422 with an HTML body gives "Server rejected the plan (HTTP
            // 422)."
            val blockers = runCatching {
                json.parseToJsonElement(text).jsonObject.getValue("blockers").jsonArray
                    .map { it.jsonPrimitive.content }
            }.getOrDefault(listOf("Server rejected the plan (HTTP ${r.code})."))
            return PlanOutcome(null, blockers)
        }
    }

    /** Approve a planned mission. */
    fun approveMission(missionId: String): Boolean =
        post("/api/missions/$missionId/approve", buildJsonObject { }).use { it.isSuccessful }

    /** Clear the server session (best-effort) and drop the local session. */
    fun logout() {
        // Network errors are swallowed and close releases the connection, so the local session
        // below is cleared even when the server cannot be reached.
        runCatching { post("/api/auth/logout", buildJsonObject { }).close() }
        clearLocalSession()
    }

    /** Drop the local session without contacting the server. */
    fun clearLocalSession() {
        cookies.clear()
        // Clears the persisted copy too, so a new instance built with the same store starts logged
        // out.
        sessionStore?.clearSession()
    }

    private fun parseActor(text: String): LoginInfo {
        val actor = json.parseToJsonElement(text).jsonObject.getValue("actor").jsonObject
        return LoginInfo(
            userId = actor.getValue("userId").jsonPrimitive.content,
            displayName = actor.getValue("displayName").jsonPrimitive.content,
            organizationName = actor.getValue("organizationName").jsonPrimitive.content,
            email = actor.optionalContent("email"),
            avatarUrl = actor.optionalContent("avatarUrl"),
        )
    }

    /**
     * JsonNull is itself a JsonPrimitive, and its content is the text "null", so it is filtered
     * out to give a Kotlin null. Objects, arrays and absent keys fail the cast and also give null.
     */
    private fun JsonObject.optionalContent(key: String): String? =
        (this[key] as? JsonPrimitive)
            ?.takeUnless { it is JsonNull }
            ?.content

    /** Missions across all of the session's projects. */
    fun missions(): List<MissionSummary> = projectIds().flatMap { missionsIn(it) }

    /** Project ids listed by the API for this session. */
    private fun projectIds(): List<String> {
        get("/api/projects").use { r ->
            if (!r.isSuccessful) return emptyList()
            // A failed project list yields no missions at all. Each project costs one extra
            // request in missionsIn, made one after another.
            return json.parseToJsonElement(r.body!!.string()).jsonObject.getValue("projects").jsonArray
                .map { it.jsonObject.getValue("id").jsonPrimitive.content }
        }
    }

    /**
     * A non-2xx response for one project drops only that project's missions from the merged list.
     */
    private fun missionsIn(projectId: String): List<MissionSummary> {
        get("/api/missions?projectId=$projectId").use { r ->
            if (!r.isSuccessful) return emptyList()
            return json.parseToJsonElement(r.body!!.string()).jsonObject.getValue("missions").jsonArray.map {
                val o = it.jsonObject
                // The display name comes from the nested plan object, and projectId is the queried
                // id rather than a field from the body.
                MissionSummary(
                    id = o.getValue("id").jsonPrimitive.content,
                    name = o.getValue("plan").jsonObject.getValue("name").jsonPrimitive.content,
                    status = o.getValue("status").jsonPrimitive.content,
                    projectId = projectId,
                )
            }
        }
    }

    /** Download a mission's package as text, or null. */
    fun downloadPackage(missionId: String): String? {
        get("/api/missions/$missionId/package").use { r ->
            if (!r.isSuccessful) return null
            // The whole body is read into memory as a string.
            return r.body!!.string()
        }
    }

    /**
     * Download a mission export produced for an adapter. Warnings arrive as a
     * URL-encoded JSON array in a header. Null on failure.
     */
    fun downloadExport(missionId: String, adapterId: String): ExportDownload? {
        get("/api/missions/$missionId/export/$adapterId").use { r ->
            if (!r.isSuccessful) return null
            // Only a double-quoted filename is matched; filename*= or unquoted forms fall through
            // to the default.
            val disposition = r.header("content-disposition").orEmpty()
            // Without a quoted filename, fall back to "<missionId>-<adapterId>".
            val filename = Regex("filename=\"([^\"]+)\"").find(disposition)?.groupValues?.get(1)
                ?: "$missionId-$adapterId"
            // The header is URL-decoded and then parsed as a JSON array of strings, so
            // "%5B%22a%22%5D" becomes ["a"]. A missing or malformed header gives an empty list,
            // never an error.
            val warnings = r.header("x-export-warnings")?.let { encoded ->
                runCatching {
                    json.parseToJsonElement(URLDecoder.decode(encoded, "UTF-8"))
                        .jsonArray.map { it.jsonPrimitive.content }
                }.getOrDefault(emptyList())
            } ?: emptyList()
            return ExportDownload(filename, r.body!!.bytes(), warnings)
        }
    }

    /**
     * A plain class, so equality is by reference and bytes is not compared by content.
     */
    class ExportDownload(val filename: String, val bytes: ByteArray, val warnings: List<String>)

    /** Returns the new run id, or null on failure. */
    fun createRun(
        projectId: String,
        missionId: String,
        name: String,
        scheduledForIso: String,
    ): String? {
        val body = buildJsonObject {
            put("projectId", projectId)
            put("missionId", missionId)
            put("name", name)
            put("scheduledFor", scheduledForIso)
        }
        post("/api/inspections", body).use { r ->
            if (!r.isSuccessful) return null
            // The returned run id is the id of the created inspection object.
            return json.parseToJsonElement(r.body!!.string()).jsonObject.getValue("inspection").jsonObject.getValue("id").jsonPrimitive.content
        }
    }

    fun assignSelf(runId: String, pilotUserId: String): Boolean {
        val body = buildJsonObject { put("pilotUserId", pilotUserId) }
        // This is the only call that uses PATCH.
        patch("/api/inspections/$runId/assign", body).use { r ->
            return r.isSuccessful
        }
    }

    fun confirmPreflight(runId: String, checkedIds: List<String>): Boolean {
        val body = buildJsonObject {
            // An empty list still sends "checkedIds": [].
            putJsonArray("checkedIds") { checkedIds.forEach { add(JsonPrimitive(it)) } }
        }
        post("/api/inspections/$runId/preflight", body).use { r ->
            return r.isSuccessful
        }
    }

    /** Post a batch of live telemetry samples; true on success. */
    fun postTelemetry(runId: String, samples: List<AdapterTelemetry>): Boolean {
        val body = buildJsonObject {
            putJsonArray("samples") {
                samples.forEach { s ->
                    add(buildJsonObject {
                        // Each sample becomes one object, with its coordinates and altitude
                        // grouped under position.
                        put("monotonicTimeMs", s.monotonicTimeMs)
                        put("position", buildJsonObject {
                            put("latitude", s.latitude); put("longitude", s.longitude); put("altitudeM", s.altitudeM)
                        })
                        put("batteryPercent", s.batteryPercent)
                        put("linkQualityPercent", s.linkQualityPercent)
                        put("satellites", s.satellites)
                        put("flying", s.flying)
                    })
                }
            }
        }
        post("/api/runs/$runId/telemetry", body).use { r -> return r.isSuccessful }
    }

    /** Post one raw JPEG frame (whole-request body, no multipart). */
    fun postFrame(runId: String, jpeg: ByteArray): Boolean {
        // Built by hand because the body is raw bytes rather than JSON; cookies are still attached
        // through the shared client.
        val request = Request.Builder()
            .url(baseUrl + "/api/runs/$runId/frame")
            .post(jpeg.toRequestBody(jpegType))
            .build()
        http.newCall(request).execute().use { r ->
            return r.isSuccessful
        }
    }

    /** Upload an encoded H.264 clip as a single raw body. */
    fun postVideoClip(runId: String, bytes: ByteArray): Boolean {
        // The x-dr-ingest header marks a whole clip; streamVideo posts to the same path without
        // it.
        val request = Request.Builder()
            .url(baseUrl + "/api/runs/$runId/video/ingest")
            .header("x-dr-ingest", "clip")
            .post(bytes.toRequestBody(h264Type))
            .build()
        http.newCall(request).execute().use { r -> return r.isSuccessful }
    }

    /**
     * Stream H.264 to the video ingest as a request body of unknown length. `nextChunk`
     * is polled for chunks and must return null when the stream is over (which
     * completes the request).
     */
    fun streamVideo(runId: String, nextChunk: () -> ByteArray?): Boolean {
        // contentLength is not overridden, so OkHttp sends the body with chunked transfer
        // encoding.
        val body = object : RequestBody() {
            override fun contentType() = h264Type
            override fun writeTo(sink: BufferedSink) {
                while (true) {
                    // Blocks for as long as nextChunk does, and a null return ends the body.
                    val chunk = nextChunk() ?: break
                    sink.write(chunk)
                    // Flushing after each chunk pushes it onto the network at once instead of
                    // waiting in the buffer.
                    sink.flush()
                }
            }
        }
        val request = Request.Builder()
            .url(baseUrl + "/api/runs/$runId/video/ingest")
            .post(body)
            .build()
        // execute returns only after nextChunk has returned null and the server has answered.
        http.newCall(request).execute().use { r -> return r.isSuccessful }
    }

    /**
     * Runs synchronously on the calling thread, and the caller must close the Response, as every
     * call site does with use.
     */
    private fun get(path: String): Response =
        http.newCall(Request.Builder().url(baseUrl + path).build()).execute()

    /**
     * The JSON object is serialized with toString and sent as UTF-8 application/json.
     */
    private fun post(path: String, body: JsonObject): Response =
        http.newCall(Request.Builder().url(baseUrl + path).post(body.toString().toRequestBody(jsonType)).build()).execute()

    /**
     * Same as post except for the HTTP method.
     */
    private fun patch(path: String, body: JsonObject): Response =
        http.newCall(Request.Builder().url(baseUrl + path).patch(body.toString().toRequestBody(jsonType)).build()).execute()
}
