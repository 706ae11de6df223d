package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

// The result of a pitch change is ignored.
fun setGimbalPitch(pitchDeg: Double, a: DroneAdapter) = a.setGimbalPitch(pitchDeg) { }
