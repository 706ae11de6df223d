/*
 * Runs the takeoff once the user confirms, building a flight adapter for the chosen profile and
 * handing the briefing file and run id to the flight engine.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState

import net.torlabex.bridge.flavor.BridgeFlavor
import net.torlabex.bridge.flight.FlightEngine

/** Confirmed takeoff: close the confirm, start the service, fly the mission. */
class TakeoffAction(
        private val startService: () -> Unit,
        private val api: ApiClient,
        private val briefing: Screen.Briefing,
        private val runId: String,
        private val profileId: String,
        private val confirmTakeoff: MutableState<Boolean>,
        private val useSimulator: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Because the dialog is closed first, it stays dismissed even if a later step throws.
        confirmTakeoff.value = false
        startService()
        // The simulator choice is read when the button is pressed, so its latest value applies,
        // and each takeoff creates a fresh adapter.
        FlightEngine.flyMission(
                api,
                briefing.file,
                runId,
                BridgeFlavor.createAdapter(profileId),
                useSimulator.value
        )
    }
}
