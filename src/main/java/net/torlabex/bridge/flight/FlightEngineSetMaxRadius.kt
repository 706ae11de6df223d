package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

/**
 * Success is silent. Only an error text gets posted.
 */
fun setMaxRadius(metres: Double, a: DroneAdapter) =
    a.setMaxRadius(metres) { if (it != null) FlightEngine.post("Max radius: $it") }
