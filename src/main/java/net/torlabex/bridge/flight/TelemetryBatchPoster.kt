/*
 * Sends one telemetry batch for a fixed run id and returns the API result, or false if the call
 * throws.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.ApiClient
import net.torlabex.bridge.core.adapter.AdapterTelemetry

class TelemetryBatchPoster(
    private val api: ApiClient,
    private val runId: String,
) : (List<AdapterTelemetry>) -> Boolean {
    override fun invoke(batch: List<AdapterTelemetry>) = runCatching {
        api.postTelemetry(runId, batch)
    }.getOrDefault(false)
}
