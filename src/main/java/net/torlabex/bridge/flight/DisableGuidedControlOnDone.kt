package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

/**
 * Same as DisableGuidedControlForRth: forwards the callback unchanged to disableGuidedControl.
 */
class DisableGuidedControlOnDone(private val droneAdapter: DroneAdapter) : ((String?) -> Unit) -> Unit {
    override fun invoke(callback: (String?) -> Unit) {
        droneAdapter.disableGuidedControl(callback)
    }
}
