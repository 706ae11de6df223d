/*
 * Callback that first starts the service, then starts live flight for its run id with an adapter
 * created from the profile id.
 */
package net.torlabex.bridge

import net.torlabex.bridge.flavor.BridgeFlavor
import net.torlabex.bridge.flight.FlightEngine

internal class FlightScreenStartLive(
    private val startService: () -> Unit,
    private val api: ApiClient,
    private val runId: String,
    private val profileId: String,
) : () -> Unit {
    override fun invoke() {
        startService()
        FlightEngine.startLive(api, runId, BridgeFlavor.createAdapter(profileId))
    }
}
