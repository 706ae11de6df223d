/*
 * Forwards the ISO string unchanged to FlightEngine.setIso.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal object IsoSetter : (String)->Unit { override fun invoke(value:String){ FlightEngine.setIso(value) } }
