/*
 * No-argument callback that asks FlightEngine to recenter the gimbal.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal val CameraRailRecenter: () -> Unit = {
    FlightEngine.recenterGimbal()
}
