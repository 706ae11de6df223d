package net.torlabex.bridge.flight

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import net.torlabex.bridge.core.adapter.DroneAdapter
import net.torlabex.bridge.core.guidance.GuidanceAction
import net.torlabex.bridge.core.guidance.GuidanceInput
import net.torlabex.bridge.core.guidance.ShotGuidance

// ---- the cinematic-shot loop ----

/** Flies one cinematic shot until guidance reports it done or requests return-to-home.
 *  The shot is rejected up front if the stick check reports an error. Shot fields in the
 *  flight state are reset when the loop ends, also on failure. */
internal suspend fun runShot(type: String, current: DroneAdapter, shot: ShotGuidance) {
    // Stick precondition: any reported error rejects the shot.
    FlightEngine.adapterCall(startShotEnableGuidedControl(current))?.let {
        // The error text is posted as given; the flight state is not touched, so a rejected shot
        // leaves no shot fields set.
        FlightEngine.post("Shot rejected: $it")
        return
    }
    FlightEngine.post("$type — flying. The RC switch takes over anytime.")
    // Progress starts at zero before the first tick, so an earlier shot's value is never shown.
    FlightEngine._state.update { it.copy(
        shotName = type, shotProgress = 0.0,
    ) }
    // Null means nothing has been sent yet, so the first pitch guidance gives is always sent.
    var lastGimbalCmd: Double? = null
    try {
        while (true) {
            // Elapsed realtime is monotonic, so telemetry timing ignores wall-clock changes.
            val now = SystemClock.elapsedRealtime()
            val tel = current.readTelemetry(now)
            val out = shot.step(
                GuidanceInput(tel.latitude, tel.longitude, tel.altitudeM, tel.batteryPercent, tel.flying)
            )
            // Both sticks every tick — the shot owns the stream for its whole run.
            current.sendVelocity(
                out.command.northMS, out.command.eastMS, out.command.upMS, out.command.headingDeg
            )
            // Only re-issue gimbal when the commanded pitch moved by more than 2 degrees.
            out.gimbalPitchDeg?.let { pitch ->
                if (lastGimbalCmd == null || kotlin.math.abs(pitch - lastGimbalCmd) > 2.0) {
                    // Compared against the last pitch sent, not the last computed: after 10.0 is
                    // sent, 11.5 is skipped and 12.1 is sent.
                    lastGimbalCmd = pitch
                    current.setGimbalPitch(pitch, startShotNoOp())
                }
            }
            // Publish the shot's progress in the flight state.
            FlightEngine._state.update { it.copy(
                shotProgress = out.progress,
            ) }
            out.note?.let { FlightEngine.post(it) }
            when {
                out.action == GuidanceAction.REQUEST_RTH -> {
                    // Guidance asked for return-to-home.
                    FlightEngine.adapterCall(startShotDisableGuidedControlForRth(current))
                    current.returnHome()
                    break
                }
                out.done -> {
                    FlightEngine.adapterCall(startShotDisableGuidedControlOnDone(current))
                    break   // ends hovering right where it finished
                }
            }
            // About ten ticks per second, plus the time each tick takes.
            delay(100)
        }
    } finally {
        // Runs on break, on an exception and on coroutine cancellation, so the shot fields are
        // always cleared.
        FlightEngine._state.update { it.copy(
            shotName = null, shotProgress = 0.0,
        ) }
    }
}
