/*
 * Sets the maximum radius and its enabled flag, and posts only a non-null result.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

fun setMaxRadius(metres: Int, enabled: Boolean, a: DroneAdapter) =
    a.setMaxRadius(metres, enabled) { if (it != null) FlightEngine.post("Max radius: $it") }
