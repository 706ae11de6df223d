package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

// Step that releases guided control; the caller supplies the result callback.
fun startShotDisableGuidedControlOnDone(current: DroneAdapter): ((String?) -> Unit) -> Unit =
    { current.disableGuidedControl(it) }
