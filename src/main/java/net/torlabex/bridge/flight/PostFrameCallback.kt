/*
 * Uploads a captured frame for the run off the caller's thread and clears FlightEngine.frameBusy
 * when done or when no frame arrived.
 */
package net.torlabex.bridge.flight

import kotlinx.coroutines.launch
import net.torlabex.bridge.ApiClient

internal class PostFrameCallback(private val api: ApiClient, private val runId: String) : (ByteArray?) -> Unit {
    override fun invoke(bytes: ByteArray?) {
        if (bytes == null) {
            FlightEngine.frameBusy = false
            return
        }
        FlightEngine.scope.launch {
            // runCatching keeps a failed upload from skipping the flag reset below.
            runCatching { api.postFrame(runId, bytes) }
            FlightEngine.frameBusy = false
        }
    }
}
