/*
 * Forwards the exposure compensation string unchanged to FlightEngine.setExposureCompensation.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal object ExposureCompensationSetter : (String)->Unit { override fun invoke(value:String){ FlightEngine.setExposureCompensation(value) } }
