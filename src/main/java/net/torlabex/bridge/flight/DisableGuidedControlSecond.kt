package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

/**
 * Same as DisableGuidedControlFirst: forwards the callback unchanged to disableGuidedControl.
 */
class DisableGuidedControlSecond(private val droneAdapter: DroneAdapter) : ((String?) -> Unit) -> Unit {
    override fun invoke(callback: (String?) -> Unit) {
        droneAdapter.disableGuidedControl(callback)
    }
}
