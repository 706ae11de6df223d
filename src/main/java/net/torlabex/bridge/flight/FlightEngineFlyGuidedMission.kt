/*
 * Flies a mission under guided control and streams its telemetry to the API for one run. It can
 * first start the simulator at the first trajectory point, then takes off and waits until the
 * aircraft reports it is airborne. The main loop runs about every 100 ms: it feeds telemetry into
 * the guidance plan, sends the resulting velocity command, and updates the shared FlightEngine
 * state. The shared guidanceActive flag decides whether the loop steers the aircraft or only
 * streams telemetry. Every exit path, whether early or normal, ends with FlightEngine.finish,
 * which receives the queue and the count of points already uploaded.
 */
package net.torlabex.bridge.flight

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.update
import net.torlabex.bridge.ApiClient
import net.torlabex.bridge.core.MissionPackageFile
import net.torlabex.bridge.core.adapter.AdapterConnectionState
import net.torlabex.bridge.core.adapter.DroneAdapter
import net.torlabex.bridge.core.guidance.GuidanceAction
import net.torlabex.bridge.core.guidance.GuidanceInput
import net.torlabex.bridge.core.guidance.GuidancePhase
import net.torlabex.bridge.core.guidance.VirtualStickGuidance
import net.torlabex.bridge.core.telemetry.TelemetryQueue

internal suspend fun CoroutineScope.flyGuidedMission(
    useSimulator: Boolean,
    missionPackage: MissionPackageFile,
    api: ApiClient,
    runId: String,
    droneAdapter: DroneAdapter,
    plan: VirtualStickGuidance,
) {
    // sentCount adds up what each flush reports as sent, and finish receives that total.
    val queue = TelemetryQueue(25)
    var sentCount = 0

    if (useSimulator) {
        val first = missionPackage.trajectory.first()
        val simulatorError = FlightEngine.adapterCall { completion ->
            droneAdapter.startSimulator(first.latitude, first.longitude, completion)
        }
        FlightEngine.post(if (simulatorError == null) "Simulator running at route start." else "Simulator failed: $simulatorError")
        if (simulatorError != null) return FlightEngine.finish(queue, sentCount, api, runId)
        delay(2500)
    }

    val takeoffError = FlightEngine.adapterCall { completion ->
        droneAdapter.takeOff(completion)
    }
    if (takeoffError != null) {
        FlightEngine.post("Takeoff failed: $takeoffError")
        return FlightEngine.finish(queue, sentCount, api, runId)
    }
    FlightEngine.post("Motors on — taking off.")

    // Polls every 250 ms until the aircraft reports flying at 1 m or higher; if 25 s pass first,
    // the null result becomes false.
    val airborne = withTimeoutOrNull(25_000) {
        while (!droneAdapter.readTelemetry(SystemClock.elapsedRealtime()).let { it.flying && it.altitudeM >= 1.0 }) {
            delay(250)
        }
        true
    } ?: false
    if (!airborne) {
        FlightEngine.post("Aircraft did not report airborne — aborting.")
        return FlightEngine.finish(queue, sentCount, api, runId)
    }

    // Guided control is claimed only while the mission still holds it: after a release, land or
    // RTH during the take-off the sticks stay with the pilot and the loop below only streams.
    if (FlightEngine.guidanceActive) {
        val guidancePhaseError = FlightEngine.adapterCall(EnableGuidedControlAction(droneAdapter))
        if (guidancePhaseError != null) {
            FlightEngine.post("Guided control rejected: $guidancePhaseError")
            return FlightEngine.finish(queue, sentCount, api, runId)
        }
        FlightEngine.post("Guided control engaged — flying the route.")
    }

    // Each pass counts as one 100 ms tick, so elapsedS = tick / 10.0 (tick 30 gives 3.0 s), which
    // ignores the time the loop body itself takes.
    var tick = 0
    var sinceSendFlush = 0
    while (true) {
        val telemetry = droneAdapter.readTelemetry(SystemClock.elapsedRealtime())
        if (FlightEngine.guidanceActive) {
            val output = plan.step(GuidanceInput(telemetry.latitude, telemetry.longitude, telemetry.altitudeM, telemetry.batteryPercent,
                telemetry.flying))
            droneAdapter.sendVelocity(output.command.northMS, output.command.eastMS, output.command.upMS, output.command.headingDeg)
            output.note?.let { FlightEngine.post(it) }
            FlightEngine._state.update { it.copy(phase = output.phase.name, progressPercent = output.progress * 100.0) }
            when {
                // REQUEST_RTH is checked before DONE. Both branches clear guidanceActive, so later
                // passes skip guidance and only stream telemetry.
                output.action == GuidanceAction.REQUEST_RTH -> {
                    FlightEngine.guidanceActive = false
                    FlightEngine.adapterCall(DisableGuidedControlForRth(droneAdapter))
                    droneAdapter.returnHome()
                }
                output.phase == GuidancePhase.DONE -> {
                    FlightEngine.guidanceActive = false
                    FlightEngine.adapterCall(DisableGuidedControlOnDone(droneAdapter))
                    FlightEngine.post("Route complete — hovering. Land, RTH or take over.")
                }
            }
        }

        // Telemetry is queued every 10th tick and a frame is posted every 20th. A flush happens
        // after five offers: offers at ticks 0, 10, 20, 30 and 40 bring sinceSendFlush to 5, so
        // the flush runs at tick 40.
        if (tick % 10 == 0) {
            queue.offer(telemetry); sinceSendFlush++
            if (tick % 20 == 0) FlightEngine.postFrameIfIdle(api, runId)
            if (sinceSendFlush >= 5) { sentCount += queue.flush(TelemetryBatchPoster(api, runId)); sinceSendFlush = 0 }
            FlightEngine._state.update { it.copy(
                adapterState = droneAdapter.state(), elapsedS = tick / 10.0, altitudeM = telemetry.altitudeM,
                batteryPercent = telemetry.batteryPercent, latitude = telemetry.latitude, longitude = telemetry.longitude,
                satellites = telemetry.satellites, linkQualityPercent = telemetry.linkQualityPercent,
                queued = queue.size, uploaded = sentCount, guided = FlightEngine.guidanceActive,
                flying = telemetry.flying, hud = droneAdapter.readHud(), cameraSettings = droneAdapter.cameraSettings(),
            ) }
        }

        tick++
        if (tick > 50 && !telemetry.flying || droneAdapter.state() == AdapterConnectionState.FAULTED) break
        delay(100)
    }
    // Called when the loop ends, finish receives the queue, which may still hold up to four
    // unflushed points.
    FlightEngine.finish(queue, sentCount, api, runId)
}
