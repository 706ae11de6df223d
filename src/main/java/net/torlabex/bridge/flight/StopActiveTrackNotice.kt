/*
 * Callback that posts a fixed tracking-stopped notice and ignores any reported error.
 */
package net.torlabex.bridge.flight

internal object StopActiveTrackNotice : (String?) -> Unit { override fun invoke(err: String?) {
    FlightEngine.post("Tracking stopped.")
} }
