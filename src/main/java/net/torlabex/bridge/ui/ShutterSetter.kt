/*
 * Forwards the shutter string unchanged to FlightEngine.setShutter.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal object ShutterSetter : (String)->Unit { override fun invoke(value:String){ FlightEngine.setShutter(value) } }
