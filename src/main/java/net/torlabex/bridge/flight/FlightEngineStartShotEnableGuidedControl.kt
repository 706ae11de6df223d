package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

// Step that engages guided control; the caller supplies the result callback.
fun startShotEnableGuidedControl(current: DroneAdapter): ((String?) -> Unit) -> Unit =
    { current.enableGuidedControl(it) }
