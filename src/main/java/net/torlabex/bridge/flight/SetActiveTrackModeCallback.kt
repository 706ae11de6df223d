/*
 * Track-mode completion callback that posts a status line only when an error comes back.
 */
package net.torlabex.bridge.flight

internal object SetActiveTrackModeCallback : (String?) -> Unit {
    override fun invoke(error: String?) {
        if (error != null) FlightEngine.post("Track: $error")
    }
}
