/*
 * Polls the drone adapter about once a second until the flight ends, recording each reading,
 * queueing it for batched upload and mirroring it into FlightEngine's shared state. Every second
 * tick asks FlightEngine for a frame upload, and every fifth reading flushes the queue through
 * TelemetryBatchPoster. The loop ends when the adapter faults, or with autoFinish when it reaches
 * READY. It then flushes once more and marks the state as not running.
 */
package net.torlabex.bridge.flight

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import net.torlabex.bridge.ApiClient
import net.torlabex.bridge.core.adapter.AdapterConnectionState
import net.torlabex.bridge.core.adapter.DroneAdapter
import net.torlabex.bridge.core.telemetry.TelemetryQueue

internal suspend fun telemetryLoop(
    droneAdapter: DroneAdapter,
    recording: FlightStore.FlightRecording?,
    api: ApiClient,
    runId: String,
    autoFinish: Boolean,
) {
    val telemetryQueue = TelemetryQueue(batchSize = 25)
    val flightStartMs = SystemClock.elapsedRealtime()
    // This is the running total of what each flush returns, and it is shown as the uploaded count.
    var sent = 0
    var ticks = 0
    var sinceFlush = 0
    while (true) {
        val nowElapsed = SystemClock.elapsedRealtime()
        val telemetry = droneAdapter.readTelemetry(nowElapsed)
        recording?.append(telemetry)
        telemetryQueue.offer(telemetry)
        sinceFlush++
        ticks++
        if (ticks % 2 == 0) FlightEngine.postFrameIfIdle(api, runId)   // ≈ every 2 s
        // With the one-second delay, this flushes roughly every five seconds, for example after
        // ticks 5, 10 and 15.
        if (sinceFlush >= 5) {
            sent += telemetryQueue.flush(TelemetryBatchPoster(api, runId))
            sinceFlush = 0
        }
        FlightEngine._state.update { it.copy(
            adapterState = droneAdapter.state(),
            // With autoFinish the adapter's monotonic clock drives the timer,
            // otherwise the time since the loop started.
            elapsedS = if (autoFinish) (telemetry.monotonicTimeMs / 1000.0) else (nowElapsed - flightStartMs) / 1000.0,
            altitudeM = telemetry.altitudeM,
            batteryPercent = telemetry.batteryPercent,
            latitude = telemetry.latitude,
            longitude = telemetry.longitude,
            satellites = telemetry.satellites,
            linkQualityPercent = telemetry.linkQualityPercent,
            queued = telemetryQueue.size, uploaded = sent,
            flying = telemetry.flying,
            hud = droneAdapter.readHud(),
            cameraSettings = droneAdapter.cameraSettings(),
        ) }
        // Without autoFinish, only a fault ends the loop. The other exit is cancellation of the
        // calling coroutine, which takes effect at the delay.
        val done = (autoFinish && droneAdapter.state() == AdapterConnectionState.READY) ||
            droneAdapter.state() == AdapterConnectionState.FAULTED
        if (done) break
        delay(1000)
    }
    sent += telemetryQueue.flush(TelemetryBatchPoster(api, runId))
    // running is cleared only after the final flush, so queued and sent show the last upload.
    FlightEngine._state.update { it.copy(running = false, adapterState = droneAdapter.state(), queued = telemetryQueue.size, uploaded = sent) }
}
