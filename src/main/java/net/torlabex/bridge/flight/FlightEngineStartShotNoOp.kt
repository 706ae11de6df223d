package net.torlabex.bridge.flight

// Result callback used by a shot step whose outcome is ignored.
fun startShotNoOp(): (String?) -> Unit = { }
