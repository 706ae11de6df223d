/*
 * Forwards the Int value unchanged to FlightEngine.setMaxHeight.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal object MaxHeightSetter : (Int)->Unit { override fun invoke(m:Int){ FlightEngine.setMaxHeight(m) } }
