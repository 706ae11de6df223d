/*
 * Singleton function object that forwards each call to FlightEngine.hold with no arguments.
 */
package net.torlabex.bridge

import net.torlabex.bridge.flight.FlightEngine

object HoldAction : () -> Unit {
                override fun invoke() = FlightEngine.hold()
            }
