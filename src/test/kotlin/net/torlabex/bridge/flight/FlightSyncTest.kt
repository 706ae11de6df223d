/*
 * Tests FlightSync.sync over a FlightStore in a temporary directory against a local
 * BridgeServiceStub. Each case records telemetry offline, syncs it and checks what reached the
 * service and what the store still lists as pending. The tests expect sync to return 1 for an
 * uploaded flight and 0 when the service refuses the run.
 */
package net.torlabex.bridge.flight

import bridgeservice.BridgeServiceStub
import java.nio.file.Files
import net.torlabex.bridge.ApiClient
import net.torlabex.bridge.core.adapter.AdapterTelemetry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The offline journal and its replay: resume from the cursor, purge only once fully uploaded. */
class FlightSyncTest {
    private val server = BridgeServiceStub.start()
    private val store = FlightStore(Files.createTempDirectory("flights").toFile())

    @After fun stopServer() = server.stop()

    private fun signedIn() = ApiClient(server.url).apply {
        login(BridgeServiceStub.PILOT_EMAIL, BridgeServiceStub.PILOT_PASSWORD)
    }

    /**
     * Sample n is stamped n × 100 ms, so 120 samples span 100 to 12,000 ms.
     */
    private fun record(runId: String, count: Int) {
        val recording = store.begin(runId, "Quick flight", "2026-12-16T10:00:00Z")
        (1..count).forEach { recording.append(AdapterTelemetry(it * 100.0, 41.0, 29.0, 10.0, 80.0, 95.0, 12, true)) }
    }

    @Test
    fun syncResumesFromTheCursorAndPurgesOnlyAFullyUploadedFlight() {
        record("run_a", 120)
        store.markRunCreated("run_a")
        store.markUploadedThrough("run_a", 7000.0) // 70 samples went up before
        val api = signedIn()
        api.createQuickFlight("run_a", "Quick flight", "2026-12-16T10:00:00Z")

        // The cursor at 7000 ms covers samples 1 to 70, so only samples 71 to 120, that is 50, are
        // uploaded.
        assertEquals(1, FlightSync.sync(api, store))
        val arrived = server.run("run_a")!!.telemetry
        assertEquals(50, arrived.size)
        assertTrue(store.pending().isEmpty())
    }

    @Test
    fun aRefusedUploadKeepsTheFlightAndItsProgress() {
        record("run_b", 10)
        // Signed out: the server refuses to create the run, so nothing is uploaded or purged.
        assertEquals(0, FlightSync.sync(ApiClient(server.url), store))
        val kept = store.pending().single()
        assertEquals(false, kept.runCreated)
        // -1.0 means that no sample has been uploaded yet.
        assertEquals(-1.0, kept.uploadedThroughMs, 0.0)

        // Signed in, the same flight is created and all 10 samples go up from the start.
        assertEquals(1, FlightSync.sync(signedIn(), store))
        assertEquals(10, server.run("run_b")!!.telemetry.size)
        assertTrue(store.pending().isEmpty())
    }
}
