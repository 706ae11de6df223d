/*
 * Callback that passes a press to FlightEngine.releaseControl with no checks.
 */
package net.torlabex.bridge

import net.torlabex.bridge.flight.FlightEngine

internal class FlightScreenReleaseControl : () -> Unit {
    override fun invoke() {
        FlightEngine.releaseControl()
    }
}
