/*
 * Forwards the exposure mode string unchanged to FlightEngine.setExposureMode.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal object ExposureModeSetter : (String)->Unit { override fun invoke(value:String){ FlightEngine.setExposureMode(value) } }
