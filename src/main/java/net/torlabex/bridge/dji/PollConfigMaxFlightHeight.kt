/*
 * Invoking this function object with a callback requests the flight controller's maximum flight
 * height, delivered through that callback.
 */
package net.torlabex.bridge.dji

import dji.common.util.CommonCallbacks
import dji.sdk.flightcontroller.FlightController

internal class PollConfigMaxFlightHeight(private val controller: FlightController) : (
    CommonCallbacks.CompletionCallbackWith<Int>,
) -> Unit {
    override fun invoke(callback: CommonCallbacks.CompletionCallbackWith<Int>) {
        controller.getMaxFlightHeight(callback)
    }
}
