/*
 * Calls FlightEngine.setHomeToAircraft with no arguments each time it is invoked.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal object HomeToAircraftAction : ()->Unit { override fun invoke(){ FlightEngine.setHomeToAircraft() } }
