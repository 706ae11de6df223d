/*
 * Landing completion callback that posts a status line; a null error means success.
 */
package net.torlabex.bridge.flight

internal object LandReportCallback : (String?) -> Unit {
    override fun invoke(error: String?) {
        FlightEngine.post(if (error == null) "Landing." else "Landing failed: $error")
    }
}
