/*
 * Callback that asks the flight engine to take a single photo.
 */
package net.torlabex.bridge

import net.torlabex.bridge.flight.FlightEngine

internal class CameraControlsShootPhoto : () -> Unit {
    override fun invoke() {
        FlightEngine.shootPhoto()
    }
}
