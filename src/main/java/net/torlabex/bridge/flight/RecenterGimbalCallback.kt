/*
 * Gimbal recenter completion callback that posts either success or the error as a status line.
 */
package net.torlabex.bridge.flight

internal object RecenterGimbalCallback : (String?) -> Unit {
    override fun invoke(error: String?) {
        FlightEngine.post(if (error == null) "Gimbal recentered." else "Gimbal: $error")
    }
}
