/*
 * Downloads a real signed package from a short-lived BridgeServiceStub server and edits one field
 * at a time to check each PackageVerifier error. It also checks canonical JSON and hashing on
 * fixed inputs, runs TelemetryQueue through overflow and a failed send, and flies both guidance
 * types in a loop. Body turns each velocity command into a new position, so guidance is stepped
 * against its own output until it reports done.
 */
package net.torlabex.bridge.core

import bridgeservice.BridgeServiceStub
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import net.torlabex.bridge.ApiClient
import net.torlabex.bridge.PUBLISHER_PUBLIC_KEY
import net.torlabex.bridge.core.adapter.AdapterTelemetry
import net.torlabex.bridge.core.guidance.Geo
import net.torlabex.bridge.core.guidance.GuidanceAction
import net.torlabex.bridge.core.guidance.GuidanceInput
import net.torlabex.bridge.core.guidance.GuidancePhase
import net.torlabex.bridge.core.guidance.ShotGuidance
import net.torlabex.bridge.core.guidance.ShotType
import net.torlabex.bridge.core.guidance.VelocityCommand
import net.torlabex.bridge.core.guidance.VirtualStickGuidance
import net.torlabex.bridge.core.telemetry.TelemetryQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: package verification, canonical hashing, the telemetry queue, guidance. */
class CoreRulesTest {
    /**
     * Logs in as the pilot only to download the seed mission package; the server stops even if the
     * download fails, and a null package fails at !!.
     */
    private fun seedPackage(): JsonObject {
        val server = BridgeServiceStub.start()
        try {
            val api = ApiClient(server.url)
            api.login(BridgeServiceStub.PILOT_EMAIL, BridgeServiceStub.PILOT_PASSWORD)
            return CanonicalJson.parse(api.downloadPackage(BridgeServiceStub.SEED_MISSION_ID)!!).jsonObject
        } finally {
            server.stop()
        }
    }

    /**
     * Returns a copy with key replaced; objects go in as they are and any other value as its
     * string, so numbers become JSON strings.
     */
    private fun JsonObject.with(key: String, value: Any): JsonObject =
        JsonObject(this + (key to if (value is JsonObject) value else JsonPrimitive(value.toString())))

    private fun JsonObject.obj(key: String) = getValue(key).jsonObject

    /**
     * Verifies the edited tree after a round trip through text, as a downloaded file would be
     * read; the result is the error list, empty when the package is valid.
     */
    private fun errors(root: JsonObject) =
        PackageVerifier.verify(MissionPackageFile.parse(root.toString()), PUBLISHER_PUBLIC_KEY).errors

    @Test
    fun packageVerifierAcceptsTheSignedPackageAndNamesEachFault() {
        val good = seedPackage()
        // Each edit below breaks one rule and must produce its own message.
        assertEquals(emptyList<String>(), errors(good))

        val source = good.obj("sourceMission")
        val compiled = good.obj("compiledMission")
        assertTrue(errors(good.with("sourceMission", source.with("id", "other"))).contains("Source and compiled mission IDs do not match."))
        assertTrue(errors(good.with("compiledMission", compiled.with("organizationId", "org-x"))).contains("Source and compiled mission tenants do not match."))
        assertTrue(errors(good.with("capabilitySnapshot", good.obj("capabilitySnapshot").with("id", "p-x"))).contains("The package capability profile does not match."))
        assertTrue(errors(good.with("compiledMission", compiled.with("trajectoryHash", "0".repeat(64)))).contains("The trajectory was modified after compilation."))
        // A wrong contentHash yields the checksum error first and then the package ID error, since
        // the ID is tied to the content.
        assertEquals(
            listOf("The package content does not match its checksum.", "The package ID does not match its content."),
            errors(good.with("contentHash", "f".repeat(64))).take(2),
        )
        // Changing another field, here releaseChannel, must leave exactly one signature error
        // among the others.
        assertEquals(listOf("The package signature is missing or invalid."), errors(good.with("releaseChannel", "beta")).filter { "signature" in it })
        // With no signature, that is the only error.
        assertEquals(listOf("The package signature is missing or invalid."), errors(JsonObject(good - "signature")))
        assertTrue(errors(good.with("packageId", "x@y")).contains("The package ID does not match its content."))
    }

    @Test
    fun canonicalJsonSortsKeysAndDropsWhitespaceSoHashesAgree() {
        // Keys are sorted at every level, whitespace is dropped and array order is kept, so
        // reordering the array changes the hash.
        val a = CanonicalJson.parse("""{ "b": [1, {"y": 2, "x": "s"}], "a": null }""")
        assertEquals("""{"a":null,"b":[1,{"x":"s","y":2}]}""", CanonicalJson.canonicalize(a))
        assertEquals(StableHash.of(a), StableHash.of(CanonicalJson.parse("""{"a":null,"b":[1,{"x":"s","y":2}]}""")))
        assertNotEquals(StableHash.of(a), StableHash.of(CanonicalJson.parse("""{"a":null,"b":[{"x":"s","y":2},1]}""")))
        // sha256Hex is checked against a fixed expected digest for "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", StableHash.sha256Hex("abc".toByteArray()))
    }

    /**
     * Only the time varies, so a batch reads back as its list of t values.
     */
    private fun sample(t: Int) = AdapterTelemetry(t.toDouble(), 0.0, 0.0, 0.0, 90.0, 100.0, 10, true)

    @Test
    fun telemetryQueueBatchesDropsTheOldestAndPutsAFailedBatchBack() {
        // Offering five samples into room for four drops sample 1, leaving 2, 3, 4, 5.
        val q = TelemetryQueue(batchSize = 2, maxQueued = 4)
        (1..5).forEach { q.offer(sample(it)) }
        assertEquals(4, q.size) // sample 1 dropped
        val batches = mutableListOf<List<Int>>()
        var calls = 0
        // The sender succeeds only on its first call: [2, 3] is sent and [4, 5] fails and is put
        // back, so flush reports 2 sent and 2 remain.
        val sent = q.flush { batch -> batches += batch.map { it.monotonicTimeMs.toInt() }; ++calls == 1 }
        assertEquals(2, sent)
        assertEquals(listOf(listOf(2, 3), listOf(4, 5)), batches)
        assertEquals(2, q.size)
        val again = mutableListOf<Int>()
        assertEquals(2, q.flush { batch -> again += batch.map { it.monotonicTimeMs.toInt() }; true })
        assertEquals(listOf(4, 5), again) // the failed batch came back in order
    }

    /**
     * Integrates a command over dt seconds: north metres at 111,320 per degree of latitude, east
     * metres through Geo.metersPerDegLng at the current latitude, and up metres directly.
     */
    private class Body(var lat: Double, var lng: Double, var alt: Double) {
        fun fly(c: VelocityCommand, dt: Double = 0.2) {
            lat += c.northMS * dt / 111_320.0
            lng += c.eastMS * dt / Geo.metersPerDegLng(lat)
            alt += c.upMS * dt
        }
        fun input(battery: Double = 80.0) = GuidanceInput(lat, lng, alt, battery, true)
    }

    /**
     * The second point is 0.0003° (about 33 m) north of the first, and the third lies east of the
     * second.
     */
    private val route = listOf(
        TrajectoryPoint(41.0, 29.0, 30.0, 0.0),
        TrajectoryPoint(41.0003, 29.0, 30.0, 10.0),
        TrajectoryPoint(41.0003, 29.0004, 30.0, 20.0),
    )

    @Test
    fun virtualStickGuidanceClimbsFliesTheRouteAndFinishes() {
        // From the ground at the first point guidance must climb first; the loop then runs up to
        // 3000 steps of 0.2 s (600 s) and must pass through ENROUTE before DONE.
        val g = VirtualStickGuidance(route)
        val body = Body(41.0, 29.0, 0.0)
        val first = g.step(body.input())
        assertEquals(GuidancePhase.CLIMB, first.phase)
        assertTrue(first.command.upMS > 0)
        var out = first
        var enroute = false
        repeat(3000) {
            if (out.phase != GuidancePhase.DONE) {
                body.fly(out.command); out = g.step(body.input())
                enroute = enroute || out.phase == GuidancePhase.ENROUTE
            }
        }
        assertTrue(enroute)
        assertEquals(GuidancePhase.DONE, out.phase)
        // Finishing means full progress, with the last point (index 2) as the target.
        assertEquals(1.0, out.progress, 1e-9)
        assertEquals(2, out.targetIndex)
    }

    @Test
    fun virtualStickGuidanceHoldsOutsideTheCorridorAndReturnsHomeOnLowBattery() {
        val far = VirtualStickGuidance(route)
        // 0.001° north of the start is about 111 m, outside the corridor, so guidance holds with
        // hover(0.0) and a note.
        val away = far.step(Body(41.001, 29.0, 0.0).input())
        assertEquals(GuidancePhase.HOLD, away.phase)
        assertEquals(VelocityCommand.hover(0.0), away.command)
        assertTrue(away.note!!.contains("from the route start"))
        // resume takes it from HOLD back to CLIMB.
        far.resume()
        assertEquals(GuidancePhase.CLIMB, far.phase())

        val low = VirtualStickGuidance(route)
        // Battery 15 requests RTH and aborts at once; a separate guidance at the default 80
        // requests nothing.
        val rth = low.step(Body(41.0, 29.0, 10.0).input(battery = 15.0))
        assertEquals(GuidanceAction.REQUEST_RTH, rth.action)
        assertEquals(GuidancePhase.ABORTED, rth.phase)
        assertEquals(GuidanceAction.NONE, low.step(Body(41.0, 29.0, 10.0).input()).action)
    }

    @Test
    fun eachShotCompletesInsideItsEnvelopeAndAbortsOutsideIt() {
        // Each shot type starts from the body at 41.0, 29.0 and 20 m altitude, and is flown for up
        // to 5000 ticks.
        for (type in ShotType.entries) {
            val shot = ShotGuidance(type, 41.0, 29.0, 20.0, 0.0)
            val body = Body(41.0, 29.0, 20.0)
            var out = shot.step(body.input())
            var ticks = 0
            while (!out.done && ticks++ < 5000) { body.fly(out.command); out = shot.step(body.input()) }
            assertTrue("$type done", out.done)
            assertEquals("$type progress", 1.0, out.progress, 1e-9)
            assertTrue("$type completes: ${out.note}", out.note!!.contains("complete"))

            // Starting 0.01° north, about 1.1 km off, ends the shot on its first step with a
            // left-the-envelope note.
            val lost = ShotGuidance(type, 41.0, 29.0, 20.0, 0.0).step(Body(41.01, 29.0, 20.0).input())
            assertTrue(lost.done)
            assertTrue(lost.note!!.startsWith("Left the shot envelope"))
        }
        // An orbit at battery 10 must request RTH and give a reason.
        val lowBattery = ShotGuidance(ShotType.ORBIT, 41.0, 29.0, 20.0, 0.0).step(Body(41.0, 29.0, 20.0).input(battery = 10.0))
        assertEquals(GuidanceAction.REQUEST_RTH, lowBattery.action)
        assertFalse(lowBattery.note.isNullOrEmpty())
    }
}
