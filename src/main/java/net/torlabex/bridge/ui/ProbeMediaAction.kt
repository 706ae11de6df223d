/*
 * Calls FlightEngine.probeMedia with no arguments each time it is invoked.
 */
package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

internal object ProbeMediaAction : ()->Unit { override fun invoke(){ FlightEngine.probeMedia() } }
