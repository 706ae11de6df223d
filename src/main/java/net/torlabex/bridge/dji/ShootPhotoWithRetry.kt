package net.torlabex.bridge.dji

import dji.sdk.camera.Camera

internal class ShootPhotoWithRetry(private val camera: Camera, private val onResult: (String?) -> Unit, private val adapter: DjiDroneAdapter) : () -> Unit {
    /**
     * onResult fires once: null if the first shot succeeds, otherwise the outcome of the retry.
     */
    override fun invoke() {
        // On failure, retry the shot once after a short delay.
        camera.startShootPhoto { e ->
            if (e == null) onResult(null) else adapter.postDelayed(1200L, ShootPhotoStart(camera, onResult))
        }
    }
}
