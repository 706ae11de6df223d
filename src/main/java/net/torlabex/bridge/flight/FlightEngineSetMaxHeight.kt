/*
 * Sets the maximum height; a null result posts nothing, and any other text is posted.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

fun setMaxHeight(metres: Int, a: DroneAdapter) =
    a.setMaxHeight(metres) { if (it != null) FlightEngine.post("Max height: $it") }
