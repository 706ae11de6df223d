/*
 * Singleton function object forwarding each call to FlightEngine.resumeGuided with no arguments.
 */
package net.torlabex.bridge

import net.torlabex.bridge.flight.FlightEngine

object ResumeGuidedAction : () -> Unit {
            override fun invoke() = FlightEngine.resumeGuided()
        }
