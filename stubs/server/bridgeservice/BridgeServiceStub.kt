/*
 * Stand-in for the bridge-service HTTP API (the endpoints that ApiClient calls) and for Google's
 * sign-in. A small working server on 127.0.0.1 with its data in memory and a small seed: one
 * organisation with a pilot and an owner, one project, one approved mission.
 */
package bridgeservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import net.torlabex.bridge.core.CanonicalJson
import net.torlabex.bridge.core.MissionPackageFile
import net.torlabex.bridge.core.PreflightChecklist
import net.torlabex.bridge.core.StableHash
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class BridgeServiceStub private constructor() {
    class User(val id: String, val email: String, val password: String, val displayName: String, val role: String)

    class Profile(val id: String, val name: String, val minAltitudeM: Double, val maxAltitudeM: Double, val minSpeedMps: Double, val maxSpeedMps: Double)

    class Mission(
        val id: String, val projectId: String, val name: String, val profileId: String,
        val altitudeM: Double, val speedMps: Double, val waypoints: List<Pair<Double, Double>>,
        val trajectory: JsonArray, val distanceM: Double, val durationS: Double,
    ) {
        @Volatile var status: String = "DRAFT"
            internal set
    }

    /** An inspection (planned flight) or a quick flight; what arrived for it can be read back. */
    class Run(val id: String, val quick: Boolean, val projectId: String?, val missionId: String?, val name: String, val scheduledFor: String) {
        @Volatile var pilotUserId: String? = null
            internal set
        @Volatile var checkedIds: List<String>? = null
            internal set
        private val samples = mutableListOf<JsonObject>()
        private val frameList = mutableListOf<ByteArray>()
        private val videoBytes = ByteArrayOutputStream()
        val telemetry: List<JsonObject> get() = synchronized(this) { samples.toList() }
        val frames: List<ByteArray> get() = synchronized(this) { frameList.toList() }
        val video: ByteArray get() = synchronized(this) { videoBytes.toByteArray() }
        internal fun addSamples(s: List<JsonObject>) = synchronized(this) { samples += s }
        internal fun addFrame(b: ByteArray) = synchronized(this) { frameList += b }
        internal fun addVideo(b: ByteArray, n: Int) = synchronized(this) { videoBytes.write(b, 0, n) }
        fun json() = buildJsonObject {
            put("id", id); put("projectId", projectId); put("missionId", missionId); put("name", name)
            put("scheduledFor", scheduledFor); put("pilotUserId", pilotUserId)
            put("status", if (checkedIds == null) "SCHEDULED" else "READY")
        }
    }

    private class Reply(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val headers: Map<String, String> = emptyMap())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "bridge-service-stub").apply { isDaemon = true } }
    private val lock = Any()
    private val random = SecureRandom()
    private val signingKey = Ed25519PrivateKeyParameters(Base64.getDecoder().decode(PRIVATE_KEY_BASE64), 0)

    private val users = listOf(
        User("user_pilot", PILOT_EMAIL, PILOT_PASSWORD, "Pia Pilot", "PILOT"),
        User("user_owner", OWNER_EMAIL, OWNER_PASSWORD, "Oskar Owner", "OWNER"),
    )
    private val projects = linkedMapOf(PROJECT_ID to "Bosphorus bridge inspections")
    private val profiles = mapOf(PROFILE_ID to Profile(PROFILE_ID, "DJI Air 2S (MSDK v4)", 5.0, 120.0, 1.0, 15.0))
    private val sessions = HashMap<String, String>()
    private val signInTokens = HashMap<String, String>()
    private val missionMap = linkedMapOf<String, Mission>()
    private val runMap = ConcurrentHashMap<String, Run>()
    private var nextId = 1

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Test hook: missions whose package is altered after signing (one trajectory point moved). */
    val tamperedMissions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Test hook: export file name per mission id, used in place of the one made from the mission name. */
    val exportFilenames: MutableMap<String, String> = ConcurrentHashMap()

    /** Test hook: when true, preflight confirmation is refused even with every checklist id. */
    @Volatile var refusePreflight = false

    fun mission(id: String): Mission? = synchronized(lock) { missionMap[id] }
    fun run(id: String): Run? = runMap[id]
    val runs: List<Run> get() = runMap.values.toList()

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    init {
        server.executor = pool
        server.createContext("/") { ex -> handle(ex) }
        addMission(
            SEED_MISSION_ID, PROJECT_ID, "Bosphorus bridge north pylon", PROFILE_ID, 60.0, 5.0,
            listOf(41.0451 to 29.0330, 41.0456 to 29.0341, 41.0461 to 29.0352, 41.0466 to 29.0363),
        ).status = "APPROVED"
        nextId = 2
    }

    private fun addMission(id: String, projectId: String, name: String, profileId: String, altitudeM: Double, speedMps: Double, waypoints: List<Pair<Double, Double>>): Mission {
        // Compiles the trajectory: one point per waypoint at the planned altitude, timed by distance / speed.
        var distance = 0.0
        val points = waypoints.mapIndexed { i, (lat, lon) ->
            if (i > 0) distance += haversineM(waypoints[i - 1], waypoints[i])
            buildJsonObject {
                put("latitude", lat); put("longitude", lon); put("altitudeM", altitudeM)
                put("timeS", round2(distance / speedMps))
            }
        }
        val m = Mission(id, projectId, name, profileId, altitudeM, speedMps, waypoints, JsonArray(points), round2(distance), round2(distance / speedMps))
        missionMap[id] = m
        return m
    }

    private fun handle(ex: HttpExchange) {
        try {
            val seg = ex.requestURI.path.trim('/').split('/')
            val id = if (seg.size > 3) seg[2] else null
            val route = ex.requestMethod + " /" + seg.mapIndexed { i, s -> if (i == 2 && id != null) "*" else s }.joinToString("/")
            if (route == "POST /api/runs/*/video/ingest") return send(ex, ingestVideo(ex, id!!))
            val body = ex.requestBody.readBytes()
            send(ex, synchronized(lock) { dispatch(ex, route, id, body) })
        } catch (e: Exception) {
            send(ex, error(500, e.toString()))
        }
    }

    private fun dispatch(ex: HttpExchange, route: String, id: String?, body: ByteArray): Reply {
        when (route) {
            "POST /api/auth/login" -> return login(body)
            "GET /api/auth/google" -> return googleSignIn(ex)
            "POST /api/auth/mobile-session" -> return mobileSession(body)
            "POST /api/auth/logout" -> {
                sessionToken(ex)?.let { sessions.remove(it) }
                return json(200, JsonObject(emptyMap()))
            }
        }
        val user = sessionUser(ex) ?: return error(401, "Not signed in.")
        return when (route) {
            "GET /api/auth/session" -> json(200, actor(user))
            "GET /api/projects" -> json(200, buildJsonObject {
                put("projects", buildJsonArray { projects.forEach { (pid, name) -> add(buildJsonObject { put("id", pid); put("name", name) }) } })
            })
            "GET /api/missions" -> {
                val projectId = query(ex)["projectId"]
                if (projectId !in projects) return error(404, "Unknown project.")
                json(200, buildJsonObject {
                    put("missions", buildJsonArray { missionMap.values.filter { it.projectId == projectId }.forEach { add(missionJson(it)) } })
                })
            }
            "POST /api/flights/plan" -> plan(parse(body) ?: return error(400, "Body is not a JSON object."))
            "POST /api/missions/*/approve" -> {
                val m = missionMap[id] ?: return error(404, "Unknown mission.")
                if (user.role != "OWNER") return error(403, "Only an owner approves missions.")
                m.status = "APPROVED"
                json(200, buildJsonObject { put("mission", missionJson(m)) })
            }
            "GET /api/missions/*/package" -> approved(id)?.let { json(200, signedPackage(it)) } ?: error(409, "No approved mission $id.")
            "GET /api/missions/*/export/litchi-csv" -> approved(id)?.let { litchiCsv(it) } ?: error(409, "No approved mission $id.")
            "POST /api/inspections" -> createInspection(parse(body) ?: return error(400, "Body is not a JSON object."))
            "PATCH /api/inspections/*/assign" -> {
                val run = runMap[id] ?: return error(404, "Unknown inspection.")
                val pilotId = parse(body)?.str("pilotUserId")
                if (users.none { it.id == pilotId }) return error(422, "Unknown pilot.")
                run.pilotUserId = pilotId
                json(200, buildJsonObject { put("inspection", run.json()) })
            }
            "POST /api/inspections/*/preflight" -> preflight(id!!, parse(body))
            "POST /api/flights/quick" -> quickFlight(parse(body) ?: return error(400, "Body is not a JSON object."))
            "POST /api/runs/*/telemetry" -> {
                val run = runMap[id] ?: return error(404, "Unknown run.")
                val samples = parse(body)?.get("samples") as? JsonArray ?: return error(400, "samples must be an array.")
                val objects = samples.map { it as? JsonObject ?: return error(400, "A sample is not an object.") }
                if (objects.any { it.num("monotonicTimeMs") == null }) return error(400, "A sample has no monotonicTimeMs.")
                run.addSamples(objects)
                json(200, buildJsonObject { put("accepted", objects.size) })
            }
            "POST /api/runs/*/frame" -> {
                val run = runMap[id] ?: return error(404, "Unknown run.")
                if (body.isEmpty()) return error(400, "Empty frame.")
                run.addFrame(body)
                json(200, buildJsonObject { put("frames", run.frames.size) })
            }
            else -> error(404, "No route $route.")
        }
    }

    private fun login(body: ByteArray): Reply {
        val req = parse(body)
        val user = users.firstOrNull { it.email.equals(req?.str("email")?.trim(), ignoreCase = true) && it.password == req?.str("password") }
            ?: return error(401, "Wrong email or password.")
        return newSession(user)
    }

    // Stands in for Google's sign-in: instead of Google's consent pages, the seed pilot is
    // signed in at once and the browser is sent back to the app with a one-time token.
    private fun googleSignIn(ex: HttpExchange): Reply {
        if (query(ex)["flow"] != "android") return error(400, "Only flow=android is served.")
        val token = randomToken()
        // Google's real sign-in sends the browser back to the service with an authorization code
        // that the service must then exchange with Google. This stub never contacts Google: it
        // makes its own one-time token and ties it to the first PILOT user in the list, whoever
        // opened the link.
        signInTokens[token] = users.first { it.role == "PILOT" }.id
        return Reply(302, headers = mapOf("Location" to "torlabex://auth?token=$token"))
    }

    private fun mobileSession(body: ByteArray): Reply {
        val userId = parse(body)?.str("token")?.let { signInTokens.remove(it) } ?: return error(401, "Unknown or used token.")
        return newSession(users.first { it.id == userId })
    }

    private fun newSession(user: User): Reply {
        val token = randomToken()
        sessions[token] = user.id
        return json(200, actor(user), mapOf("Set-Cookie" to "$SESSION_COOKIE=$token; Path=/; HttpOnly"))
    }

    private fun plan(req: JsonObject): Reply {
        val blockers = mutableListOf<String>()
        val name = req.str("name")?.trim().orEmpty()
        if (name.isEmpty()) blockers += "The mission needs a name."
        val profile = profiles[req.str("capabilityProfileId")]
        if (profile == null) blockers += "Unknown capability profile \"${req.str("capabilityProfileId")}\"."
        val altitude = req.num("altitudeM")
        val speed = req.num("speedMps")
        if (altitude == null) blockers += "The altitude is missing."
        if (speed == null) blockers += "The speed is missing."
        val waypoints = (req["waypoints"] as? JsonArray).orEmpty().map { w ->
            val o = w as? JsonObject
            (o?.num("latitude") ?: Double.NaN) to (o?.num("longitude") ?: Double.NaN)
        }
        if (waypoints.size < 2) blockers += "A mission needs at least two waypoints."
        waypoints.forEachIndexed { i, (lat, lon) ->
            if (!(lat in -90.0..90.0 && lon in -180.0..180.0)) blockers += "Waypoint ${i + 1} has invalid coordinates."
        }
        if (profile != null && altitude != null && altitude !in profile.minAltitudeM..profile.maxAltitudeM)
            blockers += "Altitude $altitude m is outside the profile's ${profile.minAltitudeM}–${profile.maxAltitudeM} m."
        if (profile != null && speed != null && speed !in profile.minSpeedMps..profile.maxSpeedMps)
            blockers += "Speed $speed m/s is outside the profile's ${profile.minSpeedMps}–${profile.maxSpeedMps} m/s."
        if (blockers.isNotEmpty()) return json(422, buildJsonObject { put("blockers", JsonArray(blockers.map(::JsonPrimitive))) })
        val m = addMission("mission_${nextId++}", projects.keys.first(), name, profile!!.id, altitude!!, speed!!, waypoints)
        return json(201, buildJsonObject {
            put("mission", buildJsonObject { put("id", m.id); put("name", m.name); put("status", m.status); put("projectId", m.projectId) })
        })
    }

    private fun signedPackage(m: Mission): JsonObject {
        val profile = profiles.getValue(m.profileId)
        val unsigned = buildJsonObject {
            put("releaseChannel", RELEASE_CHANNEL)
            put("sourceMission", buildJsonObject {
                put("id", m.id); put("organizationId", ORGANIZATION_ID); put("projectId", m.projectId); put("name", m.name)
                put("altitudeM", m.altitudeM); put("speedMps", m.speedMps)
                put("waypoints", buildJsonArray { m.waypoints.forEach { (lat, lon) -> add(buildJsonObject { put("latitude", lat); put("longitude", lon) }) } })
            })
            put("compiledMission", buildJsonObject {
                put("sourceMissionId", m.id); put("organizationId", ORGANIZATION_ID); put("capabilityProfileId", profile.id)
                put("trajectory", m.trajectory); put("trajectoryHash", StableHash.of(m.trajectory))
                put("durationS", m.durationS); put("distanceM", m.distanceM)
            })
            put("capabilitySnapshot", buildJsonObject {
                put("id", profile.id); put("name", profile.name)
                put("exportAdapters", buildJsonArray { add(JsonPrimitive("litchi-csv")) })
                put("limits", buildJsonObject {
                    put("minAltitudeM", profile.minAltitudeM); put("maxAltitudeM", profile.maxAltitudeM)
                    put("minSpeedMps", profile.minSpeedMps); put("maxSpeedMps", profile.maxSpeedMps)
                })
            })
        }
        val contentHash = StableHash.of(MissionPackageFile.parse(unsigned.toString()).hashableContent())
        val packageId = "${m.id}@$contentHash"
        var signed = JsonObject(unsigned + mapOf(
            "packageId" to JsonPrimitive(packageId), "contentHash" to JsonPrimitive(contentHash),
            "signature" to JsonPrimitive(sign("$packageId.$contentHash.$RELEASE_CHANNEL")),
        ))
        if (m.id in tamperedMissions) {
            // Moves the first trajectory point after signing; hashes and signature stay as they were.
            val compiled = signed.getValue("compiledMission").jsonObject
            val first = m.trajectory[0].jsonObject
            val moved = JsonObject(first + ("latitude" to JsonPrimitive(first.num("latitude")!! + 0.001)))
            val trajectory = JsonArray(listOf(moved) + m.trajectory.drop(1))
            signed = JsonObject(signed + ("compiledMission" to JsonObject(compiled + ("trajectory" to trajectory))))
        }
        return signed
    }

    private fun sign(text: String): String {
        val signer = Ed25519Signer()
        signer.init(true, signingKey)
        val bytes = text.toByteArray(Charsets.UTF_8)
        signer.update(bytes, 0, bytes.size)
        return signer.generateSignature().joinToString("") { "%02x".format(it) }
    }

    private fun litchiCsv(m: Mission): Reply {
        val pts = m.waypoints
        val warnings = mutableListOf<String>()
        if (pts.size > LITCHI_MAX_WAYPOINTS) warnings += "Litchi takes at most $LITCHI_MAX_WAYPOINTS waypoints; this route has ${pts.size}."
        for (i in 1 until pts.size) {
            if (haversineM(pts[i - 1], pts[i]) > LITCHI_MAX_LEG_M) warnings += "Leg $i–${i + 1} is longer than Litchi's ${LITCHI_MAX_LEG_M.toInt()} m."
        }
        val csv = StringBuilder("latitude,longitude,altitude(m),heading(deg),curvesize(m),rotationdir,gimbalmode,gimbalpitchangle,altitudemode,speed(m/s)\n")
        var heading = 0
        pts.forEachIndexed { i, (lat, lon) ->
            if (i + 1 < pts.size) heading = bearingDeg(pts[i], pts[i + 1]).roundToInt() % 360
            csv.append("$lat,$lon,${m.altitudeM},$heading,0,0,0,0,1,${m.speedMps}\n")
        }
        val filename = exportFilenames[m.id] ?: (m.name.replace(Regex("[^A-Za-z0-9_-]+"), "-").trim('-').ifEmpty { m.id } + ".csv")
        val encodedWarnings = URLEncoder.encode(JsonArray(warnings.map(::JsonPrimitive)).toString(), "UTF-8")
        return Reply(200, csv.toString().toByteArray(), "text/csv; charset=utf-8", mapOf(
            "Content-Disposition" to "attachment; filename=\"$filename\"", "X-Export-Warnings" to encodedWarnings,
        ))
    }

    private fun createInspection(req: JsonObject): Reply {
        val projectId = req.str("projectId")
        val mission = missionMap[req.str("missionId")]
        if (projectId !in projects) return error(422, "Unknown project.")
        if (mission == null || mission.projectId != projectId) return error(422, "The mission is not in this project.")
        if (mission.status != "APPROVED") return error(422, "The mission is not approved.")
        val name = req.str("name")?.takeIf { it.isNotBlank() } ?: return error(422, "The inspection needs a name.")
        val run = Run("inspection_${nextId++}", false, projectId, mission.id, name, req.str("scheduledFor").orEmpty())
        runMap[run.id] = run
        return json(201, buildJsonObject { put("inspection", run.json()) })
    }

    private fun preflight(id: String, req: JsonObject?): Reply {
        val run = runMap[id] ?: return error(404, "Unknown inspection.")
        val checked = (req?.get("checkedIds") as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
        val missing = PreflightChecklist.items.map { it.id }.filter { it !in checked }
        if (missing.isNotEmpty() || refusePreflight) {
            return json(422, buildJsonObject {
                put("missing", JsonArray(missing.map(::JsonPrimitive)))
                put("error", if (missing.isEmpty()) "Preflight refused by the service." else "Checklist incomplete.")
            })
        }
        run.checkedIds = checked
        return json(200, buildJsonObject { put("inspection", run.json()) })
    }

    private fun quickFlight(req: JsonObject): Reply {
        val clientId = req.str("clientId")?.takeIf { it.isNotBlank() } ?: return error(422, "clientId is required.")
        runMap[clientId]?.let { return json(200, buildJsonObject { put("flight", it.json()) }) }
        val run = Run(clientId, true, projects.keys.first(), null, req.str("name") ?: "Quick flight", req.str("scheduledFor").orEmpty())
        runMap[clientId] = run
        return json(201, buildJsonObject { put("flight", run.json()) })
    }

    /** Reads the raw H.264 body to its end (chunked or not), storing each piece as it arrives. */
    private fun ingestVideo(ex: HttpExchange, id: String): Reply {
        synchronized(lock) { sessionUser(ex) } ?: return error(401, "Not signed in.")
        val run = runMap[id] ?: return error(404, "Unknown run.")
        val buf = ByteArray(16 * 1024)
        var total = 0L
        ex.requestBody.use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                run.addVideo(buf, n)
                total += n
            }
        }
        return json(200, buildJsonObject { put("receivedBytes", total) })
    }

    private fun approved(id: String?): Mission? = missionMap[id]?.takeIf { it.status == "APPROVED" }

    private fun missionJson(m: Mission) = buildJsonObject {
        put("id", m.id); put("status", m.status); put("projectId", m.projectId)
        put("plan", buildJsonObject { put("name", m.name); put("altitudeM", m.altitudeM); put("speedMps", m.speedMps) })
    }

    private fun actor(u: User) = buildJsonObject {
        put("actor", buildJsonObject {
            put("userId", u.id); put("displayName", u.displayName); put("organizationName", ORGANIZATION_NAME)
            put("email", u.email); put("avatarUrl", JsonNull)
        })
    }

    private fun sessionToken(ex: HttpExchange): String? =
        ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')

    private fun sessionUser(ex: HttpExchange): User? = sessionToken(ex)?.let { sessions[it] }?.let { id -> users.first { it.id == id } }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.query.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }

    private fun parse(body: ByteArray): JsonObject? = runCatching { CanonicalJson.parse(body.decodeToString()) as? JsonObject }.getOrNull()

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull

    private fun randomToken(): String = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun json(code: Int, body: JsonObject, headers: Map<String, String> = emptyMap()) =
        Reply(code, body.toString().toByteArray(), "application/json; charset=utf-8", headers)

    private fun error(code: Int, message: String) = json(code, buildJsonObject { put("error", message) })

    private fun send(ex: HttpExchange, r: Reply) {
        r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (r.body.isNotEmpty()) ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) ex.responseBody.write(r.body)
        ex.close()
    }

    companion object {
        const val PILOT_EMAIL = "pilot@torlabex.test"
        const val PILOT_PASSWORD = "pilot-pass"
        const val OWNER_EMAIL = "owner@torlabex.test"
        const val OWNER_PASSWORD = "owner-pass"
        const val PROJECT_ID = "project_1"
        const val SEED_MISSION_ID = "mission_1"
        const val PROFILE_ID = "dji-air-2s-msdk4-v1"
        const val ORGANIZATION_ID = "org_torlabex"
        const val ORGANIZATION_NAME = "Torlabex Test Works"
        const val SESSION_COOKIE = "torlabex_session"
        const val RELEASE_CHANNEL = "stable"
        /** Publisher's signing key (raw Ed25519 seed); the app holds its public half. */
        private const val PRIVATE_KEY_BASE64 = "06pjPhd5Dg0FedTNuF85eP6aWMnpAI8jJd9iq3LP/VQ="
        private const val LITCHI_MAX_WAYPOINTS = 99
        private const val LITCHI_MAX_LEG_M = 2000.0

        fun start(): BridgeServiceStub = BridgeServiceStub().also { it.server.start() }

        private fun round2(v: Double) = Math.round(v * 100) / 100.0

        private fun haversineM(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
            val dLat = Math.toRadians(b.first - a.first)
            val dLon = Math.toRadians(b.second - a.second)
            val h = sin(dLat / 2).let { it * it } +
                cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLon / 2).let { it * it }
            return 2 * 6_371_000.0 * atan2(sqrt(h), sqrt(1 - h))
        }

        private fun bearingDeg(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
            val (la1, la2) = Math.toRadians(a.first) to Math.toRadians(b.first)
            val dLon = Math.toRadians(b.second - a.second)
            val y = sin(dLon) * cos(la2)
            val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dLon)
            return (Math.toDegrees(atan2(y, x)) + 360) % 360
        }
    }
}

/** Starts the stand-in and prints its URL; it serves until the process is stopped. */
fun main() {
    val service = BridgeServiceStub.start()
    println(service.url)
    Thread.sleep(Long.MAX_VALUE)
}
