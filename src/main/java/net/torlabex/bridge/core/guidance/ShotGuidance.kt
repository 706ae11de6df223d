/*
 * Turns a position fix into a velocity, heading and gimbal setpoint for one automated shot around
 * a subject point fixed at construction. [step] first checks the latched end states, then the
 * battery floor, then the distance envelope, and only then hands off to the shot law: circle for
 * ORBIT and HELIX, dronie, or rocket. The shot laws share mutable state across ticks: swept
 * bearing, last bearing, last heading, and the finished or aborted latches. So one instance serves
 * exactly one run and must receive ticks in time order.
 */
package net.torlabex.bridge.core.guidance

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Position-only cinematic-shot guidance. One [step] per guidance tick: compute the next
 * velocity setpoint for the selected automated shot, with a proportional-altitude law.
 *
 * Every decision is made on in-frame metric offsets
 * ([Geo.northOffsetM]/[Geo.eastOffsetM]). Heading is steered toward the
 * subject. The subject is a world-fixed point placed ahead along the start heading
 * at construction.
 */
class ShotGuidance(
    private val type: ShotType,
    startLatitude: Double,
    startLongitude: Double,
    private val startAltitudeM: Double,   // baseline altitude target
    private val startHeadingDeg: Double,
    private val config: ShotConfig = ShotConfig(),
) {
    // World-fixed subject point: this far ahead along the start heading.
    private val subjectDistanceM = when (type) {
        // The orbit starts on its circle: the subject sits one orbit radius ahead, so the drone
        // begins at distance equal to the radius.
        ShotType.ORBIT -> config.orbitRadiusM
        ShotType.HELIX -> config.helixStartRadiusM
        ShotType.DRONIE -> config.dronieSubjectM
        // A rocket shot places the subject at the start point itself.
        ShotType.ROCKET -> 0.0
    }
    /**
     * The offset is split by the start heading. At heading 90° with 15 m, cos is 0 and sin is 1,
     * so the whole 15 m goes to longitude, scaled by the start latitude.
     */
    private val subjectLat = startLatitude + (subjectDistanceM * cos(Math.toRadians(startHeadingDeg))) / Geo.METERS_PER_DEG_LAT
    private val subjectLng = startLongitude +
        (subjectDistanceM * sin(Math.toRadians(startHeadingDeg))) / Geo.metersPerDegLng(startLatitude)

    private var lastHeadingDeg = startHeadingDeg
    /**
     * NaN means no earlier sample, so the first circle tick adds nothing to the sweep.
     */
    private var lastBearingFromSubject = Double.NaN
    /**
     * This value is signed; readers take its absolute value, so a sweep in either direction counts
     * toward completion.
     */
    private var sweptDeg = 0.0
    /**
     * Once set, this latch and the aborted latch are never cleared, so every later tick repeats
     * the hover.
     */
    private var finished = false
    private var aborted = false

    /** Planned maximum horizontal distance from the subject; the envelope adds the margin to it. */
    private val plannedMaxM: Double = when (type) {
        ShotType.ORBIT -> config.orbitRadiusM
        ShotType.HELIX -> config.helixEndRadiusM
        ShotType.DRONIE -> config.dronieSubjectM + config.dronieDistanceM
        // The envelope is plannedMaxM plus envelopeMarginM. With defaults that gives 15 + 25 = 40
        // m for an orbit, 48 + 25 = 73 m for a dronie, and 30 m of horizontal drift for a rocket.
        ShotType.ROCKET -> 5.0
    }

    /** One guidance tick. After it returns with [ShotOutput.done] it stays hovered. */
    fun step(input: GuidanceInput): ShotOutput {
        // After a latch, the result always reports done with action NONE, so REQUEST_RTH is
        // emitted only on the tick that triggered it.
        if (finished || aborted) return output(VelocityCommand.hover(lastHeadingDeg), 1.0, true)

        // The check uses <=, so exactly 20 % already aborts. It runs before the envelope check, so
        // a low battery takes priority.
        if (input.batteryPercent <= config.lowBatteryRthPercent) {
            aborted = true
            return output(
                VelocityCommand.hover(lastHeadingDeg), 1.0, true,
                action = GuidanceAction.REQUEST_RTH,
                note = "Battery ${input.batteryPercent.toInt()} % — returning home.",
            )
        }
        val fromSubject = Geo.horizontalDistanceM(
            input.latitude, input.longitude, subjectLat, subjectLng,
        )
        if (fromSubject > plannedMaxM + config.envelopeMarginM) {
            aborted = true
            return output(
                VelocityCommand.hover(lastHeadingDeg), 1.0, true,
                note = "Left the shot envelope (" +
                    "${fromSubject.toInt()} m) — hovering.",
            )
        }
        return when (type) {
            ShotType.ORBIT -> circle(input, config.orbitRadiusM, startAltitudeM, 1.0, config.orbitSpeedMS)
            ShotType.HELIX -> {
                // This uses sweptDeg from before this tick's circle call updates it, so radius and
                // altitude lag the sweep by one tick. With 1.5 revolutions, 270° swept gives p =
                // 0.5: radius 14 m and climb 7.5 m.
                val p = (abs(sweptDeg) / (360.0 * config.helixRevolutions)).coerceIn(0.0, 1.0)
                circle(
                    input,
                    radiusM = config.helixStartRadiusM + (config.helixEndRadiusM - config.helixStartRadiusM) * p,
                    targetAltM = startAltitudeM + config.helixClimbM * p,
                    revolutions = config.helixRevolutions,
                    speedMS = config.orbitSpeedMS,
                )
            }
            ShotType.DRONIE -> dronie(input, fromSubject)
            ShotType.ROCKET -> rocket(input)
        }
    }

    /** Straight up, gimbal nose-down, heading locked; hovers on reaching the top. */
    private fun rocket(input: GuidanceInput): ShotOutput {
        // The rocket ends when the altitude comes within the tolerance of startAltitudeM +
        // rocketClimbM. With defaults that is 23.5 m above the start while climbing.
        val targetAlt = startAltitudeM + config.rocketClimbM
        val error = targetAlt - input.altitudeM
        // Progress comes from the measured altitude, not the swept angle. At 10 m of a 25 m climb
        // it is 0.4.
        val progress = ((input.altitudeM - startAltitudeM) / config.rocketClimbM).coerceIn(0.0, 1.0)
        if (abs(error) <= config.altitudeToleranceM) {
            finished = true
            return output(VelocityCommand.hover(lastHeadingDeg), 1.0, true, note = "Rocket complete — hovering.")
        }
        // The full 25 m error times 0.9 gives 22.5, which is clamped to 2.5 m/s. The speed drops
        // only inside the last 2.8 m or so.
        val vUp = (error * config.approachGainPerS)
            .coerceIn(-config.maxVerticalSpeedMS, config.maxVerticalSpeedMS)
        return output(
            VelocityCommand(0.0, 0.0, vUp, startHeadingDeg), progress, false,
            gimbalPitchDeg = -90.0,
        )
    }

    /** Climb + retreat directly away from the subject; hovers at the end point. */
    private fun dronie(input: GuidanceInput, fromSubjectM: Double): ShotOutput {
        val endRange = config.dronieSubjectM + config.dronieDistanceM
        // At the 8 m start range progress is 0. At 28 m it is (28 − 8) / 40 = 0.5, so the altitude
        // target is start + 12.5 m.
        val progress = ((fromSubjectM - config.dronieSubjectM) / config.dronieDistanceM).coerceIn(0.0, 1.0)
        val bearingToSubject = bearingTo(input, subjectLat, subjectLng)
        val gimbal = gimbalOnSubject(input.altitudeM, fromSubjectM)
        if (fromSubjectM >= endRange) {
            finished = true
            return output(
                VelocityCommand.hover(bearingToSubject), 1.0, true,
                gimbalPitchDeg = gimbal, note = "Dronie complete — hovering.",
            )
        }
        // The drone moves opposite to the bearing toward the subject, while the commanded heading
        // keeps facing the subject.
        val retreat = Math.toRadians(bearingToSubject + 180.0)
        val targetAlt = startAltitudeM + config.dronieClimbM * progress
        val vAltitude = ((targetAlt - input.altitudeM) * config.approachGainPerS)
        // This feed-forward climb rate keeps the climb in step with the horizontal retreat. With
        // defaults it is 25 / 40 × 4 = 2.5 m/s, and the altitude error term corrects around it.
        val vRetreat = config.dronieClimbM / config.dronieDistanceM * config.dronieSpeedMS
        val vUp = (vAltitude + vRetreat)
            .coerceIn(-config.maxVerticalSpeedMS, config.maxVerticalSpeedMS)
        lastHeadingDeg = bearingToSubject
        return output(
            VelocityCommand(
                cos(retreat) * config.dronieSpeedMS,
                sin(retreat) * config.dronieSpeedMS,
                vUp, bearingToSubject,
            ),
            progress, false, gimbalPitchDeg = gimbal,
        )
    }

    /**
     * Speed-capped, proportional-altitude orbit. Each tick aims at a look-ahead
     * point [ShotConfig.leadDeg] ahead on the circle; the bearing swept around the
     * subject is accumulated for completion.
     */
    private fun circle(
        input: GuidanceInput,
        radiusM: Double,
        targetAltM: Double,
        revolutions: Double,
        speedMS: Double,
    ): ShotOutput {
        val northOffset = Geo.northOffsetM(subjectLat, input.latitude)
        val eastOffset = Geo.eastOffsetM(subjectLat, subjectLng, input.longitude)
        val currentBearingFromSubject = Geo.bearingDeg(northOffset, eastOffset)
        if (!lastBearingFromSubject.isNaN()) {
            // Each step is wrapped into [-180, 180], so crossing north counts correctly. Going
            // from 350° to 10° gives −340, which wraps to +20.
            sweptDeg += normalizeDeg(currentBearingFromSubject - lastBearingFromSubject)
        }
        lastBearingFromSubject = currentBearingFromSubject
        val progress = (abs(sweptDeg) / (360.0 * revolutions)).coerceIn(0.0, 1.0)
        val bearingToSubject = bearingTo(input, subjectLat, subjectLng)
        val gimbal = gimbalOnSubject(
            input.altitudeM,
            Geo.horizontalDistanceM(input.latitude, input.longitude, subjectLat, subjectLng),
        )

        // Completion needs 360° × revolutions of accumulated sweep: 360° for an orbit, 540° for
        // the default helix.
        if (progress >= 1.0) {
            finished = true
            return output(
                VelocityCommand.hover(bearingToSubject), 1.0, true,
                gimbalPitchDeg = gimbal, note = "Orbit complete — hovering.",
            )
        }

        // Look-ahead point on the nominal circle; steer toward it.
        val lookAheadRad = Math.toRadians(currentBearingFromSubject + config.leadDeg)
        // The look-ahead target lies on the nominal radius at bearing current + leadDeg. On a 15 m
        // circle with a 20° lead, the chord is about 5.2 m, so 0.9 × 5.2 ≈ 4.7 m/s is capped to
        // the orbit speed.
        val targetLat = subjectLat + (radiusM * cos(lookAheadRad)) / Geo.METERS_PER_DEG_LAT
        val targetLng = subjectLng + (radiusM * sin(lookAheadRad)) / Geo.metersPerDegLng(subjectLat)
        // These offsets run from the drone to the target, with the east scale taken at the drone's
        // latitude.
        val dNorth = Geo.northOffsetM(input.latitude, targetLat)
        val dEast = Geo.eastOffsetM(input.latitude, input.longitude, targetLng)
        val distanceToLookAhead = hypot(dNorth, dEast)
        // Proportional: speed ∝ distance to the look-ahead point, capped at the orbit
        // speed; velocity always points at the target.
        val approachSpeed = min(config.approachGainPerS * distanceToLookAhead, speedMS)
        // This guard avoids dividing by zero when the drone sits exactly on the look-ahead point;
        // there it commands zero horizontal velocity.
        val (vNorth, vEast) = if (distanceToLookAhead > 1e-6) {
            dNorth / distanceToLookAhead * approachSpeed to dEast / distanceToLookAhead * approachSpeed
        } else 0.0 to 0.0

        val vUp = ((targetAltM - input.altitudeM) * config.approachGainPerS)
            .coerceIn(-config.maxVerticalSpeedMS, config.maxVerticalSpeedMS)
        lastHeadingDeg = bearingToSubject
        return output(
            VelocityCommand(vNorth, vEast, vUp, bearingToSubject),
            progress, false, gimbalPitchDeg = gimbal,
        )
    }

    /**
     * Returns the bearing from the drone toward the given point, built from metric offsets rather
     * than a great-circle formula.
     */
    private fun bearingTo(input: GuidanceInput, lat: Double, lng: Double): Double =
        Geo.bearingDeg(
            Geo.northOffsetM(input.latitude, lat),
            Geo.eastOffsetM(input.latitude, input.longitude, lng),
        )

    /**
     * The minus sign applies after the clamp, so the result is in [-90, 0]. At 10 m altitude and
     * 10 m range it gives −45. Ranges under 1 m count as 1 m, so the pitch stays near straight
     * down without a division blow-up.
     */
    private fun gimbalOnSubject(altitudeM: Double, horizontalM: Double): Double =
        -Math.toDegrees(atan2(altitudeM, horizontalM.coerceAtLeast(1.0))).coerceIn(0.0, 90.0)

    private fun output(
        command: VelocityCommand,
        progress: Double,
        done: Boolean,
        action: GuidanceAction = GuidanceAction.NONE,
        gimbalPitchDeg: Double? = null,
        note: String? = null,
    ) = ShotOutput(command, progress, done, action, gimbalPitchDeg, note)

    private fun normalizeDeg(deg: Double): Double {
        // Kotlin's % keeps the dividend's sign, so negative inputs need the +360 branch. For
        // example, −350 becomes 10.
        var d = deg % 360.0
        if (d > 180.0) d -= 360.0
        if (d < -180.0) d += 360.0
        return d
    }
}
