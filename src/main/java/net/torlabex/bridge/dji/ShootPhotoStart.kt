/*
 * Starts camera photo shooting; onResult gets the error's description, or null without an error.
 */
package net.torlabex.bridge.dji

import dji.sdk.camera.Camera

internal class ShootPhotoStart(private val camera: Camera, private val onResult: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        camera.startShootPhoto { e -> onResult(e?.description) }
    }
}
