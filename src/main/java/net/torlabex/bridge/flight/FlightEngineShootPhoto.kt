/*
 * Takes one photo and posts either a capture message or the failure text.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

fun shootPhoto(a: DroneAdapter) =
    a.shootPhoto {
        FlightEngine.post(if (it == null) "Photo captured." else "Photo failed: $it")
    }
