package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

class CameraCommandCallback(private val current: DroneAdapter) : ((String?) -> Unit) {
    override fun invoke(error: String?) {
        if (error != null) FlightEngine.post("Camera: $error")
        // Camera settings are refreshed into state even when the command failed.
        FlightEngine._state.value = FlightEngine._state.value.copy(cameraSettings = current.cameraSettings())
    }
}
