/*
 * Callback that passes a press to the flight engine's pauseGuided command.
 */
package net.torlabex.bridge

import net.torlabex.bridge.flight.FlightEngine

internal class FlightScreenPauseGuided : () -> Unit {
    override fun invoke() {
        FlightEngine.pauseGuided()
    }
}
