package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

fun setRecordingVideo(on: Boolean, a: DroneAdapter) =
    a.setRecordingVideo(on) {
        // isRecordingVideo changes only on success, so a failed toggle leaves the flag as it was.
        if (it == null) {
            FlightEngine.stateFlow.value = FlightEngine.stateFlow.value.copy(isRecordingVideo = on)
            FlightEngine.post(if (on) "Video recording started." else "Video recording stopped.")
        } else FlightEngine.post("Camera: $it")
    }
