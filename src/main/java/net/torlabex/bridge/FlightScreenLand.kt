/*
 * Callback that passes a press to the flight engine's land command.
 */
package net.torlabex.bridge

import net.torlabex.bridge.flight.FlightEngine

internal class FlightScreenLand : () -> Unit {
    override fun invoke() {
        FlightEngine.land()
    }
}
