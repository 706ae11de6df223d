package net.torlabex.bridge.ui

import net.torlabex.bridge.flight.FlightEngine

/** Switch between photo and video capture. */
internal object CameraVideoModeSetter : (Boolean) -> Unit {
    /**
     * The flag is passed unchanged; nothing here checks or caches the mode.
     */
    override fun invoke(video: Boolean) = FlightEngine.setCameraVideoMode(video)
}
