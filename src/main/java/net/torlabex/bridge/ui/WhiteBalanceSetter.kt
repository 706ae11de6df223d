/*
 * Forwards the white balance preset string unchanged to FlightEngine.setWhiteBalance.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal object WhiteBalanceSetter : (String)->Unit { override fun invoke(preset:String){ FlightEngine.setWhiteBalance(preset) } }
