/*
 * Wraps disableGuidedControl as a function that takes only a callback, matching the shape
 * adapterCallResult accepts.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

class DisableGuidedControlForRth(private val droneAdapter: DroneAdapter) : ((String?) -> Unit) -> Unit {
    override fun invoke(callback: (String?) -> Unit) {
        droneAdapter.disableGuidedControl(callback)
    }
}
