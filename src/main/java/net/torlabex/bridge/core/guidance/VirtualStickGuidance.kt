package net.torlabex.bridge.core.guidance

import kotlin.math.abs
import kotlin.math.hypot

import net.torlabex.bridge.core.TrajectoryPoint

/**
 * Position-guided closed-loop guidance over a precomputed [TrajectoryPoint] route.
 *
 * It does NOT follow time: it holds a waypoint index, consumes every waypoint it
 * has already reached (advancing on closeness, not ticks), and sends a velocity
 * toward the next one each cycle ([VelocityCommand]).
 *
 * The only aircraft input is a [GuidanceInput] telemetry sample and the only
 * output is a [GuidanceOutput] setpoint + phase.
 */
class VirtualStickGuidance(
    trajectory: List<TrajectoryPoint>,
    private val config: GuidanceConfig = GuidanceConfig(),
) {
    private val points: List<TrajectoryPoint> = trajectory
    private var index: Int = 0          // current waypoint being approached / held
    private var phase: GuidancePhase = GuidancePhase.CLIMB
    /**
     * Only ever CLIMB or ENROUTE, because hold() records nothing from other phases.
     */
    private var phaseBeforeHold: GuidancePhase = GuidancePhase.CLIMB
    private var lastHeadingDeg: Double = 0.0   // held between WPs / during climb
    private var holdNote: String? = null

    init {
        // Progress divides by points.size - 1, so one point would divide by zero.
        require(trajectory.size >= 2) { "Guidance needs at least two trajectory points." }
    }

    fun phase(): GuidancePhase = phase

    /** Hold position at operator request (or due to a corridor breach). [note] is user-facing. */
    fun hold(note: String? = null) {
        // Repeated hold() calls keep the first saved phase and note; DONE and ABORTED ignore it.
        if (phase == GuidancePhase.CLIMB || phase == GuidancePhase.ENROUTE) {
            phaseBeforeHold = phase
            phase = GuidancePhase.HOLD
            holdNote = note
        }
    }

    /** Resume from hold into the phase that was active before it. */
    fun resume() {
        // The waypoint index is untouched, so ENROUTE continues toward the same target.
        if (phase == GuidancePhase.HOLD) phase = phaseBeforeHold
    }

    fun step(input: GuidanceInput): GuidanceOutput {
        // The low-battery override is checked first, every cycle, in every
        // non-terminal phase (including HOLD): a low battery mid-hold must still
        // downgrade to RTH.
        if (phase != GuidancePhase.DONE && phase != GuidancePhase.ABORTED
            && input.batteryPercent <= config.lowBatteryRthPercent) {
            // ABORTED is never left, and the battery check skips it, so REQUEST_RTH is emitted on
            // this cycle only.
            phase = GuidancePhase.ABORTED
            return output(VelocityCommand.hover(lastHeadingDeg),
                action = GuidanceAction.REQUEST_RTH,
                note = "Battery ${input.batteryPercent.toInt()} % — returning home.")
        }
        return when (phase) {
            GuidancePhase.DONE, GuidancePhase.ABORTED ->
                output(VelocityCommand.hover(lastHeadingDeg))

            GuidancePhase.HOLD -> {
                // The note is surfaced on the first HOLD tick only; later hold ticks carry none.
                val n = holdNote.also { holdNote = null }
                output(VelocityCommand.hover(lastHeadingDeg), note = n)
            }

            GuidancePhase.CLIMB -> climb(input)
            GuidancePhase.ENROUTE -> enroute(input)
        }
    }

    // ---- CLIMB to the start ------------------------------------------------------

    private fun climb(input: GuidanceInput): GuidanceOutput {
        val start = points.first()
        val dH = Geo.horizontalDistanceM(input.latitude, input.longitude,
            start.latitude, start.longitude)
        if (dH > config.corridorM) {
            hold("Aircraft is ${dH.toInt()} m from the route start — reposition and resume.")
            // hold() has just set HOLD and the battery test passed, so this recurses once.
            return step(input)   // emit the hold hover + surface the note, this cycle
        }
        val dAlt = start.altitudeM - input.altitudeM   // + = need to climb
        if (abs(dAlt) <= config.altitudeToleranceM) {
            phase = GuidancePhase.ENROUTE
            // Continues in the same cycle so reaching altitude costs no idle tick.
            return enroute(input)
        }
        // E.g. gain 0.5 per second and 10 m below the start gives 5 m/s, then capped by
        // maxVerticalSpeedMS.
        val up = clamp(dAlt * config.approachGainPerS, config.maxVerticalSpeedMS)
        return output(VelocityCommand(0.0, 0.0, up, lastHeadingDeg))
    }

    // ---- ENROUTE: consume reached waypoints and seek the next ---------------------

    private fun enroute(input: GuidanceInput): GuidanceOutput {
        // Consume every waypoint already reached — the loop never waits on time.
        while (index < points.size && arrived(input, points[index])) {
            // Several waypoints can be consumed in one cycle; index may reach points.size.
            index++
        }
        if (index >= points.size) {
            phase = GuidancePhase.DONE
            return output(VelocityCommand.hover(lastHeadingDeg),
                note = "Route complete — hovering at the last waypoint.")
        }

        // Corridor monitor: off-route beyond the safety margin → hold + surface.
        val lateral = if (index == 0) {
            // No previous waypoint yet, so the distance to the first point is used.
            Geo.horizontalDistanceM(input.latitude, input.longitude,
                points[0].latitude, points[0].longitude)
        } else {
            Geo.distanceFromSegmentM(input.latitude, input.longitude,
                points[index - 1].latitude, points[index - 1].longitude,
                points[index].latitude, points[index].longitude)
        }
        if (lateral > config.corridorM) {
            hold("Route corridor exceeded (${lateral.toInt()} m) — holding. Resume or take over.")
            return step(input)
        }

        // Seek toward the next waypoint.
        val target = points[index]
        val dN = Geo.northOffsetM(input.latitude, target.latitude)
        val dE = Geo.eastOffsetM(input.latitude, input.longitude, target.longitude)
        val dH = hypot(dN, dE)
        val dAlt = target.altitudeM - input.altitudeM

        // Proportional to the position error with a speed cap: the speed falls to
        // 0 on its own as dH → 0.
        val vMag = clamp(config.approachGainPerS * dH, config.maxHorizontalSpeedMS)
        val (n, e) = if (dH > 1e-6) (dN / dH) * vMag to (dE / dH) * vMag else 0.0 to 0.0
        val up = clamp(dAlt * config.approachGainPerS, config.maxVerticalSpeedMS)

        // Aim the nose along the motion vector. Below 3 m there is no meaningful
        // bearing — hold the last heading to avoid tail-chasing while crawling
        // into the arrival radius.
        if (dH > 3.0) lastHeadingDeg = Geo.bearingDeg(dN, dE)

        return output(VelocityCommand(n, e, up, lastHeadingDeg))
    }

    private fun arrived(input: GuidanceInput, target: TrajectoryPoint): Boolean {
        val dH = Geo.horizontalDistanceM(input.latitude, input.longitude,
            target.latitude, target.longitude)
        return dH <= config.arrivalRadiusM &&
            abs(target.altitudeM - input.altitudeM) <= config.altitudeToleranceM
    }

    /**
     * Limits must be non-negative; coerceIn throws when the range is empty.
     */
    private fun clamp(value: Double, limit: Double): Double =
        value.coerceIn(-limit, limit)

    private fun output(
        command: VelocityCommand,
        action: GuidanceAction = GuidanceAction.NONE,
        note: String? = null,
    ): GuidanceOutput = GuidanceOutput(
        command = command,
        phase = phase,
        targetIndex = index.coerceAtMost(points.size - 1),
        progress = (index.toDouble() / (points.size - 1)).coerceIn(0.0, 1.0),
        action = action,
        note = note,
    )
}
