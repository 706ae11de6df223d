/*
 * Calls FlightEngine.stopShot without arguments, whereas starting a shot passes an id.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal object StopShotAction : ()->Unit { override fun invoke(){ FlightEngine.stopShot() } }
