/*
 * Starts tracking the target inside the box given by x, y, w and h in the given mode, then posts
 * the outcome.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

fun startActiveTrack(x: Float, y: Float, w: Float, h: Float, mode: String, a: DroneAdapter) = a.startActiveTrack(x, y, w, h, mode) {
    // Non-null text is posted as the error; null posts the mode with a hint to confirm if
    // prompted.
    if (it != null) FlightEngine.post("Track: $it")
    else FlightEngine.post("Tracking $mode — confirm if prompted.")
}
