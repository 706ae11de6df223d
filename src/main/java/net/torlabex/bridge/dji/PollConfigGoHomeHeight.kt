/*
 * Invoking this function object with a callback requests the flight controller's go-home height in
 * meters, which arrives through that callback.
 */
package net.torlabex.bridge.dji

import dji.common.util.CommonCallbacks
import dji.sdk.flightcontroller.FlightController

// ── Flight controller config poll
internal class PollConfigGoHomeHeight(private val controller: FlightController) : (
    CommonCallbacks.CompletionCallbackWith<Int>,
) -> Unit {
    override fun invoke(callback: CommonCallbacks.CompletionCallbackWith<Int>) {
        controller.getGoHomeHeightInMeters(callback)
    }
}
