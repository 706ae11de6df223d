package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

// Step that releases guided control; the caller supplies the result callback.
fun startShotDisableGuidedControlForRth(current: DroneAdapter): ((String?) -> Unit) -> Unit =
    { current.disableGuidedControl(it) }
