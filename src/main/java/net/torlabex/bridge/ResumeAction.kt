/*
 * Singleton function object forwarding each call to FlightEngine.resume with no arguments.
 */
package net.torlabex.bridge

import net.torlabex.bridge.flight.FlightEngine

object ResumeAction : () -> Unit {
                override fun invoke() = FlightEngine.resume()
            }
