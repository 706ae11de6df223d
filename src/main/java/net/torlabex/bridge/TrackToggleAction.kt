package net.torlabex.bridge

import androidx.compose.runtime.MutableState

import net.torlabex.bridge.flight.FlightEngine

/** When a track is active, pressing stops it; otherwise toggles selection. */
class TrackToggleAction(
        private val trackOn: Boolean,
        private val selecting: MutableState<Boolean>
) : () -> Unit {
    /**
     * trackOn is fixed at construction, so a stale instance keeps acting on the state it captured.
     */
    override fun invoke() {
        if (trackOn) FlightEngine.stopActiveTrack()
        else selecting.value = !selecting.value
    }
}
