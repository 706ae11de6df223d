/*
 * Callback that passes a press to the flight engine's returnHome command.
 */
package net.torlabex.bridge

import net.torlabex.bridge.flight.FlightEngine

internal class FlightScreenReturnHome : () -> Unit {
    override fun invoke() {
        FlightEngine.returnHome()
    }
}
