/*
 * Deferred camera action that holds a video flag and applies it to whichever adapter and callback
 * it is later invoked with.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

internal class SetCameraVideoModeAction(private val video: Boolean) : (DroneAdapter, (String?) -> Unit) -> Unit {
    override fun invoke(a: DroneAdapter, cb: (String?) -> Unit) = a.setCameraVideoMode(video, cb)
}
