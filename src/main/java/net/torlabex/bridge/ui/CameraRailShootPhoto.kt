/*
 * No-argument callback that asks FlightEngine to take a photo.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal val CameraRailShootPhoto: () -> Unit = {
    FlightEngine.shootPhoto()
}
