/*
 * Forwards the picked color mode string unchanged to FlightEngine.setColorMode.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal object ColorModeSetter : (String)->Unit { override fun invoke(value:String){ FlightEngine.setColorMode(value) } }
