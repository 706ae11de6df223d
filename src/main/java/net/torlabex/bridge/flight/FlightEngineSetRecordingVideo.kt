package net.torlabex.bridge.flight

import kotlinx.coroutines.flow.update
import net.torlabex.bridge.core.adapter.DroneAdapter

fun setRecordingVideo(on: Boolean, a: DroneAdapter) =
    a.setRecording(on) {
        // recordingVideo changes only on success, so a failed toggle leaves the flag as it was.
        if (it == null) {
            FlightEngine._state.update { it.copy(recordingVideo = on) }
            FlightEngine.post(if (on) "Video recording started." else "Video recording stopped.")
        } else FlightEngine.post("Camera: $it")
    }
