/*
 * Callback that sends the current pitch state to FlightEngine as a Double when invoked.
 */
package net.torlabex.bridge.ui

import androidx.compose.runtime.MutableState
import net.torlabex.bridge.flight.FlightEngine

internal class GimbalLadderSetPitch (
    private val pitch: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        FlightEngine.setGimbalPitch(pitch.value.toDouble())
    }
}
