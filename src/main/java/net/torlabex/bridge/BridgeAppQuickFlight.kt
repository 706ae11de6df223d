/*
 * Gives the quick flight a fresh run id and a timestamped title, then records it locally before
 * trying the server. After that it starts the service and the live flight engine with the
 * quick-flight adapter. All steps run inside launchBusy, and file and network calls move to the IO
 * dispatcher.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.torlabex.bridge.flavor.BridgeFlavor
import net.torlabex.bridge.flight.FlightEngine
import net.torlabex.bridge.flight.FlightStore

/**
 * Quick (unplanned) flight: create a local recording, register the flight on
 * the server when reachable, then go straight into live flight without a
 * takeoff confirmation.
 */
internal class BridgeAppQuickFlight(
    private val startService: () -> Unit,
    private val api: ApiClient,
    private val flightStore: FlightStore,
    private val notice: MutableState<String?>,
    private val screen: MutableState<Screen>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        launchBusy(scope, busy, error, notice) {
            val runId = "inspection_${UUID.randomUUID()}"
            val startedAt = Instant.now().toString()
            // Instant.toString gives ISO-8601 text such as yyyy-MM-ddTHH:mm:ss followed by
            // fractions and Z; the first 16 characters keep up to the minute, and T becomes a
            // space.
            val title = "Quick flight ${startedAt.take(16).replace("T", " ")}"
            val recording = withContext(Dispatchers.IO) {
                // Started before the server call so the flight is recorded even when registration
                // fails.
                beginRecording(flightStore, runId, title, startedAt)
            }
            val created = withContext(Dispatchers.IO) {
                createQuickFlightSafely(api, runId, title, startedAt)
            }
            // Only a successful registration is noted in the store; otherwise the user sees the
            // offline notice.
            if (created) {
                withContext(Dispatchers.IO) { recordRunCreated(flightStore, runId) }
            } else {
                notice.value =
                    "Offline — the flight records locally and syncs to the logbook when you're back online."
            }
            startService()
            FlightEngine.startLive(api, runId, BridgeFlavor.createAdapter("quick-flight"), recording)
            screen.value = Screen.QuickFlight(runId)
        }
    }
}
