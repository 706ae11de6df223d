/*
 * Forwards the combined resolution and frame rate string to FlightEngine.setVideoResolution.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal object VideoResolutionSetter : (String)->Unit { override fun invoke(resFps:String){ FlightEngine.setVideoResolution(resFps) } }
