/*
 * Sets the RTH altitude; a null result posts nothing, and any other text is posted.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

fun setRthAltitude(metres: Int, a: DroneAdapter) =
    a.setRthAltitude(metres) { if (it != null) FlightEngine.post("RTH altitude: $it") }
