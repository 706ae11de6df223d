package net.torlabex.bridge.flight

import net.torlabex.bridge.ApiClient

/**
 * Replays locally-captured flights to the cloud. Best-effort: the run is
 * created server-side if it is not yet, then samples not yet uploaded are
 * posted in batches. A flight is only deleted locally once every recorded
 * sample has been uploaded. Failures leave the local capture in place.
 */
object FlightSync {
    private const val BATCH = 50

    /**
     * Attempts to upload all pending flights. Returns the number of flights
     * fully synced (and purged).
     */
    fun sync(api: ApiClient, store: FlightStore): Int {
        var completed = 0
        // Flights are handled oldest first. A failure moves on to the next flight.
        for (flight in store.pending()) {
            // Never sync the flight currently being recorded.
            if (FlightEngine.state.value.runId == flight.runId && FlightEngine.state.value.running) continue

            // 1) Make sure the run row exists server-side.
            if (!flight.runCreated) {
                // An exception counts the same as a refused create.
                val ok = runCatching {
                    api.createQuickFlight(flight.runId, flight.name, flight.startedAtIso)
                }.getOrDefault(false)
                if (!ok) continue // run not created; leave fully local, retry later
                store.markRunCreated(flight.runId)
            }

            // 2) Replay samples in batches until caught up with what we recorded.
            var cursor = flight.uploadedThroughMs
            while (true) {
                val batch = store.samplesAfter(flight.runId, cursor, BATCH)
                if (batch.isEmpty()) {
                    // 3) Fully replayed — safe to drop the local capture.
                    if (cursor >= store.lastSampleMs(flight.runId)) {
                        store.delete(flight.runId)
                        completed++
                    }
                    break
                }
                val ok = runCatching { api.postTelemetry(flight.runId, batch) }.getOrDefault(false)
                // The cursor stays at the last accepted batch, so the next sync resumes from
                // there.
                if (!ok) break
                // The cursor takes the time of the batch's last line, which assumes times rise
                // through the journal.
                cursor = batch.last().monotonicTimeMs
                // Saved after every batch, so an interrupted sync resends at most one batch.
                store.markUploadedThrough(flight.runId, cursor)
            }
        }
        return completed
    }
}
