/*
 * Posts a "Track:" message when an adapter call reports an error.
 */
package net.torlabex.bridge.flight

class ActiveTrackCallback() : ((String?) -> Unit) {
    override fun invoke(error: String?) {
        if (error != null) FlightEngine.post("Track: $error")
    }
}
