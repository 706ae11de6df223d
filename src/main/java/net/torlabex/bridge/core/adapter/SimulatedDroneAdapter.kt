/*
 * Simulates a drone entirely in memory behind the DroneAdapter interface, with a connection state
 * machine, a flight model and a fake camera, gimbal, tracking and obstacle feed. Callers must
 * connect before loadMission, take off before enabling guided control, and keep calling
 * readTelemetry, since flight only advances when that call hands a timestamp to integrate. The
 * flags flying, landing, returningHome and guided select the flight mode that integrate applies,
 * and readHud reports from the same fields. readTracking advances driftPhase, which moves the
 * tracked box and the frontal obstacle distance that readObstacles reports.
 */
package net.torlabex.bridge.core.adapter

import net.torlabex.bridge.core.MissionPackageFile
import net.torlabex.bridge.core.guidance.Geo

/**
 * An in-memory simulated drone that is flown through guided control. It takes off to a hover,
 * follows velocity commands while guided, returns home and lands on its own, and fakes the HUD,
 * the active-track state machine and the obstacle sectors.
 *
 * Positions use the shared flat-earth metres→degrees model ([Geo]); motion is integrated from the
 * timestamps passed to [readTelemetry].
 */
class SimulatedDroneAdapter(override val capabilityProfileId: String) : DroneAdapter {

    /**
     * Built from the profile id, so profile "x" gives "sim:x".
     */
    override val adapterId: String = "sim:$capabilityProfileId"

    /**
     * Only this field is volatile, so state() sees the latest write from any thread; the flight
     * and camera fields are plain vars.
     */
    @Volatile
    private var state: AdapterConnectionState = AdapterConnectionState.DISCONNECTED
    /**
     * Appended by logEvent; events() returns a copy made by toList, so callers never hold the live
     * list.
     */
    private val eventLog = mutableListOf<AdapterEvent>()

    private var latitude = 0.0
    private var longitude = 0.0
    private var homeLat = 0.0
    private var homeLng = 0.0
    private var altitudeM = 0.0
    private var batteryPercent = 100.0
    /**
     * The value -1 means no tick yet, so the first readTelemetry call integrates nothing.
     */
    private var lastTickMs = -1L

    override fun state(): AdapterConnectionState = state

    override fun connect() {
        // Allowed only from DISCONNECTED; it then passes through CONNECTING to READY at once,
        // logging two events.
        check(state == AdapterConnectionState.DISCONNECTED) { "Adapter already connected or connecting." }
        transition(AdapterConnectionState.CONNECTING, "Connecting.")
        transition(AdapterConnectionState.READY, "Simulated aircraft ready.")
    }

    override fun disconnect() {
        // Only the connection state changes here; position, home and flight flags keep their
        // values.
        transition(AdapterConnectionState.DISCONNECTED, "Simulated aircraft disconnected.")
    }

    override fun loadMission(missionPackage: MissionPackageFile) {
        check(state == AdapterConnectionState.READY) { "A mission can be loaded only in the READY state." }
        check(missionPackage.capabilityProfileId == capabilityProfileId) {
            "The mission was compiled for a different capability profile."
        }
        // The first trajectory point becomes both the current position and home, and altitude is
        // reset to the ground.
        val first = missionPackage.trajectory.firstOrNull() ?: error("The mission trajectory is empty.")
        latitude = first.latitude
        longitude = first.longitude
        homeLat = first.latitude
        homeLng = first.longitude
        altitudeM = 0.0
        // Logged as MISSION_ACCEPTED instead of the default STATE_CHANGED type.
        transition(AdapterConnectionState.MISSION_LOADED, "Positioned at route start.", type = "MISSION_ACCEPTED")
    }

    override fun startMission() {
        // Missions are not executed; the simulated aircraft is flown through guided control.
        logEvent("UNSUPPORTED", "Simulated aircraft flies via guided control.")
    }

    override fun hold() {}

    /**
     * Clearing guided and landing makes integrate take the return-home branch. Nothing moves until
     * the aircraft is flying, because integrate only runs then.
     */
    override fun returnHome() {
        returningHome = true
        guided = false
        landing = false
        transition(AdapterConnectionState.RETURNING_HOME, "Return to home engaged.", type = "FAILSAFE")
    }

    override fun capabilities(): FlightCapabilities = FlightCapabilities(true, true, false, true, true, false, true)

    /**
     * Altitude jumps straight to TAKEOFF_ALTITUDE_M without a climb phase, and the state becomes
     * EXECUTING whatever it was before. Like the other callbacks, onResult gets null on success
     * and a message on refusal.
     */
    override fun takeOff(onResult: (String?) -> Unit) {
        if (flying) return onResult("Already flying.")
        flying = true
        landing = false
        altitudeM = TAKEOFF_ALTITUDE_M
        transition(AdapterConnectionState.EXECUTING, "Motors started — took off to hover.")
        onResult(null)
    }

    /**
     * Only sets the landing flag; integrate then descends at LAND_SPEED_MS, so from the 1.2 m
     * takeoff height touchdown takes 0.8 s of integrated time.
     */
    override fun land(onResult: (String?) -> Unit) {
        if (!flying) return onResult("Not flying.")
        landing = true
        guided = false
        returningHome = false
        logEvent("LAND", "Landing.")
        onResult(null)
    }

    override fun enableGuidedControl(onResult: (String?) -> Unit) {
        if (!flying) return onResult("Guided control needs the aircraft airborne.")
        guided = true
        logEvent("GUIDED", "Guided control enabled.")
        onResult(null)
    }

    /**
     * The commands are zeroed because enableGuidedControl leaves them alone, so a later enable
     * starts at rest instead of resuming the last velocity.
     */
    override fun disableGuidedControl(onResult: (String?) -> Unit) {
        guided = false
        commandNorth = 0.0
        commandEast = 0.0
        commandUp = 0.0
        logEvent("GUIDED", "Guided control released.")
        onResult(null)
    }

    /**
     * Commands are dropped unless guided. The heading is only stored: motion uses the north, east
     * and up components, and headingDeg feeds readHud.
     */
    override fun sendVelocity(northMS: Double, eastMS: Double, upMS: Double, headingDeg: Double) {
        if (!guided) return
        commandNorth = northMS
        commandEast = eastMS
        commandUp = upMS
        this.headingDeg = headingDeg
    }

    override fun shootPhoto(onResult: (String?) -> Unit) {
        logEvent("CAMERA", "Photo captured (simulated).")
        onResult(null)
    }

    override fun setRecording(on: Boolean, onResult: (String?) -> Unit) {
        recording = on
        logEvent("CAMERA", if (on) "Video recording started (simulated)." else "Video recording stopped (simulated).")
        onResult(null)
    }

    override fun setGimbalPitch(pitchDeg: Double, onResult: (String?) -> Unit) {
        // Clamped to -90..20, so a request of 30 becomes 20.
        gimbalPitchDeg = pitchDeg.coerceIn(-90.0, 20.0)
        logEvent("GIMBAL", "Gimbal pitch ${gimbalPitchDeg.toInt()}°.")
        onResult(null)
    }

    override fun readTelemetry(nowMs: Long): AdapterTelemetry {
        // Gaps are floored at 0 for clocks that run backwards and capped at 1 s. For example, last
        // 1000 ms and now 3500 ms gives 2.5 s, which is capped to 1.0 s.
        val dt = if (lastTickMs < 0) 0.0 else ((nowMs - lastTickMs).coerceAtLeast(0) / 1000.0).coerceAtMost(1.0)
        lastTickMs = nowMs
        // On the ground, or on a repeated timestamp, nothing is integrated, and neither battery
        // nor airborne time changes.
        if (flying && dt > 0) integrate(dt)
        return AdapterTelemetry(
            monotonicTimeMs = nowMs.toDouble(),
            latitude = latitude,
            longitude = longitude,
            altitudeM = altitudeM,
            batteryPercent = batteryPercent,
            linkQualityPercent = 96.0,
            satellites = 18,
            flying = flying,
        )
    }

    /**
     * Mode flags. integrate checks returningHome, then landing, then guided, so an earlier flag
     * wins when several are set.
     */
    private var flying = false
    private var landing = false
    private var returningHome = false
    private var guided = false
    /**
     * The command fields hold what sendVelocity last asked for. The vel fields hold what integrate
     * applied on its last tick and are reset each tick.
     */
    private var commandNorth = 0.0
    private var commandEast = 0.0
    private var commandUp = 0.0
    private var headingDeg = 0.0
    private var velNorth = 0.0
    private var velEast = 0.0
    private var velUp = 0.0
    /**
     * Updated only by readHud, so roll reflects the heading change between two HUD reads.
     */
    private var prevHeadingDeg = 0.0
    /**
     * Advanced only by readTracking while following, and also read by readObstacles.
     */
    private var driftPhase = 0.0
    private var airborneS = 0.0
    private var gimbalPitchDeg = 0.0
    private var recording = false

    override fun readHud(): HudSnapshot {
        // Built from the last integrated velocity, so north 3 and east 4 give 5 m/s.
        val hSpeed = Math.hypot(velNorth, velEast)
        val distance = Geo.horizontalDistanceM(latitude, longitude, homeLat, homeLng)
        val homeBearing = Geo.bearingDeg(
            Geo.northOffsetM(latitude, homeLat), Geo.eastOffsetM(latitude, longitude, homeLng),
        )
        // The bearing to home relative to the nose, folded into -180..180.
        val hRel = normalizeDeg(homeBearing - headingDeg)
        // Nose pitches down with horizontal speed; roll follows the heading change since the last read.
        val pitch = (-hSpeed * 2.0).coerceIn(-15.0, 0.0)
        // A heading of 350 read previously and 10 now gives normalizeDeg(-340) = 20. A second read
        // with no heading change gives 0.
        val roll = (normalizeDeg(headingDeg - prevHeadingDeg)).coerceIn(-25.0, 25.0)
        prevHeadingDeg = headingDeg
        // The same priority as integrate: return home, then landing, then guided, then plain
        // flight.
        val mode = when {
            returningHome -> "GO_HOME"; landing -> "AUTO_LAND"; guided -> "GPS"; flying -> "GPS_ATTI"; else -> "READY"
        }
        // Several entries scale with bat. At 50 %, 3500*bat/100 gives 1750 and 9900+bat/100*2700
        // gives 11250, and (batteryPercent-15)/100*1800 gives 630, reaching 0 at or below 15 %. A
        // home coordinate of exactly 0.0 is reported as null.
        val bat = batteryPercent
        // Values not modelled by the simulation are fixed placeholders.
        return HudSnapshot(
            pitch,
            roll,
            headingDeg,
            headingDeg,
            hSpeed,
            velUp,
            if (homeLat == 0.0) null else homeLat,
            if (homeLng == 0.0) null else homeLng,
            homeLat != 0.0 || homeLng != 0.0,
            distance,
            hRel,
            5,
            mode,
            returningHome,
            if (returningHome) "AUTO_FLY_TO_HOME_POINT" else null,
            flying,
            airborneS.toInt(),
            150.0,
            "AIRCRAFT_HEADING",
            (3500 * bat / 100.0).toInt(),
            3500,
            (9900 + bat / 100.0 * 2700).toInt(),
            (if (flying) 4.0 else 0.0) + 28.0,
            if (flying) 8600 else 0,
            96,
            42,
            98.0,
            gimbalPitchDeg,
            if (gimbalFpv) "FPV" else "YAW_FOLLOW",
            "OK",
            812,
            1730,
            12800,
            if (recording) airborneS.toInt() else 0,
            rthAltitudeM,
            maxHeightM,
            maxRadiusM,
            (distance / 50.0).toInt().coerceIn(0, 100),
            ((batteryPercent - 15).coerceAtLeast(0.0) / 100.0 * 1800).toInt(),
            emptyList(),
            "NOT_CALIBRATING",
            false,
            false,
            "NONE",
            90,
            "POSITION_ONE",
            recording,
        )
    }

    /**
     * The track state moves from IDLE to WAITING_FOR_CONFIRMATION, then to AIRCRAFT_FOLLOWING or
     * ONLY_CAMERA_FOLLOWING, and back to IDLE. The box lives in a 0..1 frame, which the coerceIn
     * calls keep it inside.
     */
    private var tracking = "TRACE"
    private var trackState = "IDLE"
    private var confidence = "NONE"
    private var tX = 0f
    private var tY = 0f
    private var tW = 0f
    private var tH = 0f

    override fun startActiveTrack(x: Float, y: Float, w: Float, h: Float, mode: String, onResult: (String?) -> Unit) {
        if (!flying) return onResult("Tracking needs the aircraft airborne.")
        tracking = mode
        // A width or height of 0.001 or less counts as a point seed.
        if (w <= 0.001f || h <= 0.001f) {
            // Point seed: build a small box around it.
            tW = 0.16f; tH = 0.28f
            // The 0.16 by 0.28 box is centred on the point and pushed back into the frame. For
            // example, x = 0.05 gives 0.05 - 0.08 = -0.03, which is clamped to 0.
            tX = (x - tW / 2f).coerceIn(0f, 1f - tW); tY = (y - tH / 2f).coerceIn(0f, 1f - tH)
        } else {
            tX = x; tY = y; tW = w; tH = h
        }
        trackState = "WAITING_FOR_CONFIRMATION"
        confidence = "LOW"
        logEvent("TRACK", "Subject selected — confirm to follow ($mode).")
        onResult(null)
    }

    override fun acceptActiveTrack(onResult: (String?) -> Unit) {
        // Only a pending selection can be accepted. SPOTLIGHT mode follows with the camera only,
        // and any other mode moves the aircraft.
        if (trackState != "WAITING_FOR_CONFIRMATION") return onResult("Nothing to confirm.")
        trackState = if (tracking == "SPOTLIGHT") "ONLY_CAMERA_FOLLOWING" else "AIRCRAFT_FOLLOWING"
        confidence = "HIGH"
        logEvent("TRACK", "Tracking confirmed — following.")
        onResult(null)
    }

    /**
     * Reject and stop both work from any state, and both keep the last box in place.
     */
    override fun rejectActiveTrack(onResult: (String?) -> Unit) {
        trackState = "IDLE"; confidence = "NONE"
        logEvent("TRACK", "Subject rejected.")
        onResult(null)
    }

    override fun stopActiveTrack(onResult: (String?) -> Unit) {
        trackState = "IDLE"; confidence = "NONE"
        logEvent("TRACK", "Tracking stopped.")
        onResult(null)
    }

    override fun setActiveTrackMode(mode: String, onResult: (String?) -> Unit) {
        tracking = mode
        // The state is remapped only while following. While waiting, the new mode is stored and
        // applied when the track is accepted.
        if (trackState == "AIRCRAFT_FOLLOWING" || trackState == "ONLY_CAMERA_FOLLOWING") {
            trackState = if (mode == "SPOTLIGHT") "ONLY_CAMERA_FOLLOWING" else "AIRCRAFT_FOLLOWING"
        }
        logEvent("TRACK", "Mode → $mode.")
        onResult(null)
    }

    /**
     * The flag is stored here and only echoed back through readTracking.
     */
    override fun setRetreat(enabled: Boolean, onResult: (String?) -> Unit) { retreat = enabled; onResult(null) }
    private var retreat = false

    override fun readTracking(): TrackingState? {
        if (trackState == "IDLE") return null
        if (trackState == "AIRCRAFT_FOLLOWING" || trackState == "ONLY_CAMERA_FOLLOWING") {
            // Deterministic drift of the tracked box (moving subject).
            driftPhase += 0.08
            tX = (tX + (kotlin.math.sin(driftPhase) * 0.006).toFloat()).coerceIn(0f, 1f - tW)
            tY = (tY + (kotlin.math.cos(driftPhase * 0.7) * 0.004).toFloat()).coerceIn(0f, 1f - tH)
        }
        return TrackingState(tracking, trackState, tX, tY, tW, tH, confidence, retreat)
    }

    override fun readObstacles(): List<ObstacleSector> {
        // An empty list is returned on the ground.
        if (!flying) return emptyList()
        // Deterministic frontal clearance oscillating between 2 and 10 m as driftPhase advances.
        val nose = (2.0 + (kotlin.math.sin(driftPhase * 0.5) + 1.0) / 2.0 * 8.0).toFloat()
        return listOf(
            ObstacleSector("NOSE", 14f, 1), ObstacleSector("NOSE", nose, obstacleLevel(nose)),
            ObstacleSector("NOSE", 11f, 2), ObstacleSector("NOSE", 14f, 1),
            ObstacleSector("TAIL", 18f, 1),
        )
    }

    /**
     * Less clearance gives a higher level, from 1 at 12 m or more up to 6 below 2 m.
     */
    private fun obstacleLevel(m: Float): Int = when {
        m < 2f -> 6; m < 3f -> 5; m < 5f -> 4; m < 8f -> 3; m < 12f -> 2; else -> 1
    }

    override fun cameraCapabilities(): CameraCapabilities = CameraCapabilities(
        isoValues = listOf("AUTO", "100", "200", "400", "800", "1600", "3200", "6400", "12800"),
        shutterValues = listOf("AUTO", "1/8000", "1/4000", "1/2000", "1/1000", "1/500", "1/250", "1/120", "1/60", "1/30", "1/15"),
        exposureModes = listOf("PROGRAM", "SHUTTER", "MANUAL"),
        evValues = listOf("N_2_0", "N_1_0", "N_0_7", "N_0_3", "N_0_0", "P_0_3", "P_0_7", "P_1_0", "P_2_0"),
        resFpsValues = listOf("5.4K/30", "4K/60", "4K/30", "2.7K/60", "FHD/120", "FHD/60"),
        whiteBalancePresets = listOf("AUTO", "SUNNY", "CLOUDY", "INDOOR_INCANDESCENT", "INDOOR_FLUORESCENT"),
        colorModes = listOf("NORMAL", "D_LOG", "D_CINELIKE"),
        photoAspectRatios = listOf("RATIO_3_2", "RATIO_4_3", "RATIO_16_9"),
        fileFormats = listOf("JPEG", "RAW", "RAW_JPEG"),
    )

    /**
     * Each setter swaps in a copy with one field changed and does not check the value against
     * cameraCapabilities.
     */
    private var camera = CameraSettings()
    override fun cameraSettings(): CameraSettings = camera

    override fun setCameraVideoMode(video: Boolean, onResult: (String?) -> Unit) { camera = camera.copy(videoMode = video); onResult(null) }
    override fun setIso(value: String, onResult: (String?) -> Unit) { camera = camera.copy(iso = value); onResult(null) }
    override fun setShutter(value: String, onResult: (String?) -> Unit) { camera = camera.copy(shutter = value); onResult(null) }
    override fun setExposureMode(value: String, onResult: (String?) -> Unit) { camera = camera.copy(exposureMode = value); onResult(null) }
    override fun setExposureCompensation(value: String, onResult: (String?) -> Unit) { camera = camera.copy(ev = value); onResult(null) }
    override fun setWhiteBalance(preset: String, onResult: (String?) -> Unit) { camera = camera.copy(whiteBalance = preset); onResult(null) }
    override fun setFileFormat(value: String, onResult: (String?) -> Unit) { camera = camera.copy(fileFormat = value); onResult(null) }
    override fun setVideoResolution(resFps: String, onResult: (String?) -> Unit) { camera = camera.copy(resFps = resFps); onResult(null) }
    override fun setColorMode(value: String, onResult: (String?) -> Unit) { camera = camera.copy(colorMode = value); onResult(null) }

    private var gimbalFpv = false
    override fun setGimbalMode(fpv: Boolean, onResult: (String?) -> Unit) { gimbalFpv = fpv; logEvent("GIMBAL", if (fpv) "FPV mode." else "Follow mode."); onResult(null) }
    override fun recenterGimbal(onResult: (String?) -> Unit) { gimbalPitchDeg = 0.0; logEvent("GIMBAL", "Gimbal recentered."); onResult(null) }

    override fun setRthAltitude(meters: Int, onResult: (String?) -> Unit) { rthAltitudeM = meters; onResult(null) }
    override fun setMaxHeight(meters: Int, onResult: (String?) -> Unit) { maxHeightM = meters; onResult(null) }
    override fun setMaxRadius(meters: Int, enabled: Boolean, onResult: (String?) -> Unit) { maxRadiusM = meters; onResult(null) }
    /**
     * Makes the current position the target for the return-home branch and the HUD distance.
     */
    override fun setHomeToAircraft(onResult: (String?) -> Unit) {
        homeLat = latitude; homeLng = longitude
        logEvent("HOME", "Home set to aircraft position.")
        onResult(null)
    }

    /**
     * These limits are reported through readHud; integrate does not read them.
     */
    private var rthAltitudeM = 30
    private var maxHeightM = 120
    private var maxRadiusM = 500

    override fun events(): List<AdapterEvent> = eventLog.toList()

    // --- simulation physics --------------------------------------------------

    private fun integrate(dtS: Double) {
        // At 0.03 % per second, a full battery empties after about 3333 s of flight, since
        // integrate only runs while flying.
        batteryPercent = (batteryPercent - BATTERY_DRAIN_PER_S * dtS).coerceAtLeast(0.0)
        if (flying) airborneS += dtS
        // Velocities are reset each tick, so hover and landing report zero horizontal speed in
        // readHud.
        velNorth = 0.0
        velEast = 0.0
        velUp = 0.0
        when {
            returningHome -> {
                val northOff = Geo.northOffsetM(latitude, homeLat)
                val eastOff = Geo.eastOffsetM(latitude, longitude, homeLng)
                val dist = Geo.horizontalDistanceM(latitude, longitude, homeLat, homeLng)
                // Within 1 m of home, return ends and the next tick starts landing.
                if (dist < 1.0) {
                    returningHome = false
                    landing = true
                } else {
                    velNorth = (northOff / dist) * RTH_SPEED_MS
                    velEast = (eastOff / dist) * RTH_SPEED_MS
                    // The step is capped at the remaining distance so the aircraft cannot
                    // overshoot. At 3 m away with dt 1 s, it moves 3 m rather than 5 m.
                    val step = (RTH_SPEED_MS * dtS).coerceAtMost(dist)
                    moveBy(northM = (northOff / dist) * step, eastM = (eastOff / dist) * step)
                }
            }
            landing -> {
                velUp = -LAND_SPEED_MS
                // Landing descends straight down with no horizontal motion.
                altitudeM -= LAND_SPEED_MS * dtS
                if (altitudeM <= 0.0) {
                    altitudeM = 0.0
                    landing = false
                    flying = false
                    // It returns to READY, not MISSION_LOADED, so takeOff can be called again.
                    transition(AdapterConnectionState.READY, "Landed — motors off.")
                }
            }
            guided -> {
                velNorth = commandNorth; velEast = commandEast; velUp = commandUp
                moveBy(northM = commandNorth * dtS, eastM = commandEast * dtS)
                // Altitude is floored at 0, but the aircraft stays flying until it lands.
                altitudeM = (altitudeM + commandUp * dtS).coerceAtLeast(0.0)
            }
            else -> Unit // hovering: hold position
        }
    }

    private fun moveBy(northM: Double, eastM: Double) {
        // Negligible moves are skipped so the position is not nudged by rounding.
        if (kotlin.math.abs(northM) < 1e-9 && kotlin.math.abs(eastM) < 1e-9) return
        latitude += northM / Geo.METERS_PER_DEG_LAT
        // Uses the already-updated latitude to scale the east offset.
        longitude += eastM / Geo.metersPerDegLng(latitude)
    }

    /**
     * The state is set before logging, so the event describes the new state.
     */
    private fun transition(next: AdapterConnectionState, message: String, type: String = "STATE_CHANGED") {
        state = next
        logEvent(type, message)
    }

    private fun logEvent(type: String, message: String) {
        // Stamped with wall-clock time, not the nowMs passed to readTelemetry.
        eventLog += AdapterEvent(type, System.currentTimeMillis(), message)
    }

    private fun normalizeDeg(deg: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so both folds are needed: 190 becomes -170
        // and -190 becomes 170.
        var d = deg % 360.0
        if (d > 180.0) d -= 360.0
        if (d < -180.0) d += 360.0
        return d
    }

    private companion object {
        /**
         * The takeoff altitude is set in one step; the two speeds are per second of integrated
         * time, and the drain is percent per second.
         */
        const val TAKEOFF_ALTITUDE_M = 1.2
        const val RTH_SPEED_MS = 5.0
        const val LAND_SPEED_MS = 1.5
        const val BATTERY_DRAIN_PER_S = 0.03
    }
}
