/*
 * Callback that runs the flight engine's axis check at the trajectory's start point, with an
 * adapter built from the given profile id.
 */
package net.torlabex.bridge

import net.torlabex.bridge.core.TrajectoryPoint
import net.torlabex.bridge.flavor.BridgeFlavor
import net.torlabex.bridge.flight.FlightEngine

internal class FlightScreenAxisCheck(
    private val start: TrajectoryPoint?,
    private val profileId: String,
) : () -> Unit {
    override fun invoke() {
        // Without a start point, the press does nothing.
        if (start != null) {
            FlightEngine.axisCheck(
                BridgeFlavor.createAdapter(profileId),
                start.latitude,
                start.longitude,
            )
        }
    }
}
