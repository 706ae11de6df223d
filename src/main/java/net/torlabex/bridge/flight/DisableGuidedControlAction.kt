/*
 * Wraps the adapter's guided-control disable as a function that forwards the given completion
 * callback unchanged.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

internal class DisableGuidedControlAction(private val droneAdapter: DroneAdapter) : ((String?) -> Unit) -> Unit {
    override fun invoke(callback: (String?) -> Unit) = droneAdapter.disableGuidedControl(callback)
}
