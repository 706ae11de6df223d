package net.torlabex.bridge.flight

import java.io.File
import net.torlabex.bridge.core.adapter.AdapterTelemetry
import org.json.JSONObject

/**
 * Per-flight local storage: append-only telemetry capture plus the minimum
 * metadata needed to replay a finished flight to the cloud. Samples land on
 * local disk first; uploading is a separate, retryable step ([FlightSync]).
 *
 * Each run lives in `flights/<runId>/`:
 *  - meta.json        — run identity plus sync progress
 *  - telemetry.jsonl  — one JSON sample per line, appended as they arrive
 */
class FlightStore(baseDir: File) {
    /**
     * Created on construction so pending() can list it even before any flight has begun.
     */
    private val root = File(baseDir, "flights").apply { mkdirs() }

    data class PendingFlight(
        val runId: String,
        val name: String,
        val startedAtIso: String,
        val runCreated: Boolean,
        val uploadedThroughMs: Double,
    )

    /**
     * Start capturing a flight. Returns the live [Recording] the engine writes
     * samples into; creates the on-disk record before the first sample lands.
     */
    fun begin(runId: String, name: String, startedAtIso: String): Recording {
        val dir = File(root, runId).apply { mkdirs() }
        /**
         * Written before any sample, so a journal always has metadata beside it. Calling begin
         * again with the same runId resets sync progress but keeps appending to the existing
         * journal.
         */
        File(dir, "meta.json").writeText(
            JSONObject()
                .put("runId", runId)
                .put("name", name)
                .put("startedAtIso", startedAtIso)
                .put("runCreated", false)
                .put("uploadedThroughMs", -1.0)
                .toString(),
        )
        return Recording(dir)
    }

    /** Flights still held locally with readable metadata, ordered by start time. */
    fun pending(): List<PendingFlight> {
        // A null listing is treated as no flights.
        val dirs = root.listFiles { f -> f.isDirectory } ?: emptyArray()
        return dirs.mapNotNull { dir ->
            val meta = File(dir, "meta.json")
            if (!meta.exists()) return@mapNotNull null
            // Metadata that can't be parsed or lacks a required key drops that flight from the
            // list, so sync never uploads or deletes it.
            runCatching {
                val json = JSONObject(meta.readText())
                PendingFlight(
                    runId = json.getString("runId"),
                    name = json.getString("name"),
                    startedAtIso = json.getString("startedAtIso"),
                    runCreated = json.optBoolean("runCreated", false),
                    uploadedThroughMs = json.optDouble("uploadedThroughMs", -1.0),
                )
            }.getOrNull()
        }.sortedBy { it.startedAtIso }
    }

    /** Records how far telemetry replay has progressed. */
    fun markRunCreated(runId: String) = updateMeta(runId) { it.put("runCreated", true) }
    fun markUploadedThrough(runId: String, monotonicMs: Double) =
        updateMeta(runId) { it.put("uploadedThroughMs", monotonicMs) }

    /** Samples recorded after [afterMs], in file order, capped at [limit]. */
    fun samplesAfter(runId: String, afterMs: Double, limit: Int): List<AdapterTelemetry> {
        val file = File(File(root, runId), "telemetry.jsonl")
        if (!file.exists()) return emptyList()
        val out = mutableListOf<AdapterTelemetry>()
        file.useLines { lines ->
            for (line in lines) {
                // Stops once limit samples are collected, so a limit of 0 returns nothing.
                if (out.size >= limit) break
                // Lines that fail to parse, such as a half-written last line, are skipped.
                val sample = runCatching { sampleFromJson(line) }.getOrNull() ?: continue
                // The comparison is strict, so a sample whose time equals afterMs is treated as
                // already uploaded.
                if (sample.monotonicTimeMs > afterMs) out.add(sample)
            }
        }
        return out
    }

    /** Most recent recorded sample time for [runId], or -1 if none. */
    fun lastSampleMs(runId: String): Double {
        val file = File(File(root, runId), "telemetry.jsonl")
        if (!file.exists()) return -1.0
        var last = -1.0
        file.useLines { lines ->
            lines.forEach { line ->
                val t = runCatching { sampleFromJson(line).monotonicTimeMs }.getOrDefault(-1.0)
                if (t > last) last = t
            }
        }
        return last
    }

    fun delete(runId: String) {
        File(root, runId).deleteRecursively()
    }

    private fun updateMeta(runId: String, mutate: (JSONObject) -> JSONObject) {
        val meta = File(File(root, runId), "meta.json")
        // With no metadata this does nothing. Write failures are swallowed, so the next sync
        // starts again from the earlier saved progress.
        if (!meta.exists()) return
        runCatching { meta.writeText(mutate(JSONObject(meta.readText())).toString()) }
    }

    /** Abstraction over an in-progress recording so the engine stays storage-agnostic. */
    interface FlightRecording {
        fun append(sample: AdapterTelemetry)
    }

    /** Handle to a live capture. Each sample is appended to the journal as its own line. */
    class Recording(private val directory: File) : FlightRecording {
        private val journal = File(directory, "telemetry.jsonl")

        override fun append(sample: AdapterTelemetry) {
            // Each sample is one line. A failed write drops that sample silently.
            runCatching { journal.appendText(sampleToJson(sample) + "\n") }
        }
    }

    private companion object {
        /**
         * These short keys must match the ones sampleFromJson reads.
         */
        fun sampleToJson(sample: AdapterTelemetry): String = JSONObject()
            .put("t", sample.monotonicTimeMs)
            .put("lat", sample.latitude)
            .put("lng", sample.longitude)
            .put("alt", sample.altitudeM)
            .put("bat", sample.batteryPercent)
            .put("link", sample.linkQualityPercent)
            .put("sat", sample.satellites)
            .put("fly", sample.flying)
            .toString()

        /**
         * Throws on a missing key or a wrong type. Both callers catch this and skip the line.
         */
        fun sampleFromJson(line: String): AdapterTelemetry {
            val j = JSONObject(line)
            return AdapterTelemetry(
                monotonicTimeMs = j.getDouble("t"),
                latitude = j.getDouble("lat"),
                longitude = j.getDouble("lng"),
                altitudeM = j.getDouble("alt"),
                batteryPercent = j.getDouble("bat"),
                linkQualityPercent = j.getDouble("link"),
                satellites = j.getInt("sat"),
                flying = j.getBoolean("fly"),
            )
        }
    }
}
