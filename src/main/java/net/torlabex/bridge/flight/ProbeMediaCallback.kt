package net.torlabex.bridge.flight

/**
 * Posts the adapter's probe report unchanged as a status line.
 */
internal object ProbeMediaCallback : (String) -> Unit {
    override fun invoke(report: String) = FlightEngine.post(report)
}
