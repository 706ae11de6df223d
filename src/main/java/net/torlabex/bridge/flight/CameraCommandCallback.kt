/*
 * Posts a camera command's error, if there is one, and then copies the adapter's current camera
 * settings into FlightEngine state whether the command succeeded or failed.
 */
package net.torlabex.bridge.flight

import kotlinx.coroutines.flow.update
import net.torlabex.bridge.core.adapter.DroneAdapter

class CameraCommandCallback(private val current: DroneAdapter) : ((String?) -> Unit) {
    override fun invoke(error: String?) {
        if (error != null) FlightEngine.post("Camera: $error")
        FlightEngine._state.update { it.copy(cameraSettings = current.cameraSettings()) }
    }
}
