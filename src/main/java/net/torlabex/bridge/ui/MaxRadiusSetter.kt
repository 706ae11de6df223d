/*
 * Forwards the Int to FlightEngine.setMaxRadius, always passing true as the second argument.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal object MaxRadiusSetter : (Int)->Unit { override fun invoke(m:Int){ FlightEngine.setMaxRadius(m, true) } }
