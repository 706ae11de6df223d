package net.torlabex.bridge.flight

/**
 * Posts the adapter's probe report unchanged as a status line; a null report posts nothing.
 */
internal object ProbeMediaCallback : (String?) -> Unit {
    override fun invoke(report: String?) { if (report != null) FlightEngine.post(report) }
}
