/*
 * Moves the home point to the aircraft's position and posts the outcome, where a null result means
 * success.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

fun setHomeToAircraft(a: DroneAdapter) =
    a.setHomeToAircraft {
        FlightEngine.post(if (it == null) "Home set to aircraft position." else "Home: $it")
    }
