package net.torlabex.bridge.core.adapter

import net.torlabex.bridge.core.MissionPackageFile
import net.torlabex.bridge.core.TrajectoryPoint
import net.torlabex.bridge.core.guidance.Geo

/**
 * In-memory [DroneAdapter] emulating a drone.
 *
 * Telemetry is deterministic: with the same mission and the supplied virtual time, the adapter
 * returns the exact same position, battery, and state.
 */
class MockDroneAdapter(
    override val capabilityProfileId: String,
) : DroneAdapter {

    override val adapterId: String = "mock:$capabilityProfileId"

    private var state: AdapterConnectionState = AdapterConnectionState.DISCONNECTED
    private val eventLog = mutableListOf<AdapterEvent>()
    private var trajectory: List<TrajectoryPoint> = emptyList()
    private var lastBattery: Double = 100.0
    /** Virtual-time base captured on the first telemetry read after [startMission]; -1 if not yet captured. */
    private var startedAtMs: Long = -1L
    /** Virtual-time when the mission started the current hold; -1 if not holding. */
    private var holdStartedAtMs: Long = -1L
    /** Total virtual time spent holding, excluded from mission progress. */
    private var heldForMs: Long = 0L
    /** Last computed position. */
    private var lastLat: Double = 0.0
    private var lastLng: Double = 0.0

    override fun state(): AdapterConnectionState = state

    override fun connect() {
        check(state == AdapterConnectionState.DISCONNECTED) { "Adapter already connected or connecting." }
        transition(AdapterConnectionState.CONNECTING, "Connecting.")
        transition(AdapterConnectionState.READY, "Mock adapter ready.")
    }

    override fun disconnect() {
        // Disconnect is permitted from any state and always ends in DISCONNECTED.
        transition(AdapterConnectionState.DISCONNECTED, "Mock adapter disconnected.")
    }

    override fun loadMission(missionPackage: MissionPackageFile) {
        check(state == AdapterConnectionState.READY) { "A mission can be loaded only in the READY state." }
        check(missionPackage.capabilityProfileId == capabilityProfileId) {
            "The mission was compiled for a different capability profile."
        }
        // Checked before the trajectory is replaced, so a rejected package leaves the loaded one.
        check(missionPackage.trajectory.size >= 2) { "The mission trajectory is empty." }
        trajectory = missionPackage.trajectory
        transition(AdapterConnectionState.MISSION_LOADED, "Mission accepted (${trajectory.size} points).", "MISSION_ACCEPTED")
    }

    override fun startMission() {
        check(state == AdapterConnectionState.MISSION_LOADED) { "A mission must be loaded before starting." }
        startedAtMs = -1L // snapshot is taken on the next read; -1 marks this
        heldForMs = 0L
        holdStartedAtMs = -1L
        transition(AdapterConnectionState.EXECUTING, "Mission started.")
    }

    override fun hold() {
        check(state == AdapterConnectionState.EXECUTING) { "Hold is available only while executing." }
        transition(AdapterConnectionState.HOLDING, "Holding position.")
    }

    fun resume(nowMs: Long) {
        check(state == AdapterConnectionState.HOLDING) { "Resume is available only while holding." }
        // The hold start is captured on a telemetry read; without one there is no hold time to add.
        if (holdStartedAtMs >= 0L) heldForMs += nowMs - holdStartedAtMs
        holdStartedAtMs = -1L
        transition(AdapterConnectionState.EXECUTING, "Resumed.")
    }

    override fun returnHome() {
        // Allowed from any state with no check, and logged as FAILSAFE.
        transition(AdapterConnectionState.RETURNING_HOME, "Return to home engaged.", "FAILSAFE")
    }

    /** Advances the state machine (mission completion) and produces a deterministic snapshot. */
    override fun readTelemetry(nowMs: Long): AdapterTelemetry {
        // The start time is taken lazily from the first read after startMission, so mission time
        // counts from the first poll and not from the start call; a mission held before that
        // read starts at it too.
        if ((state == AdapterConnectionState.EXECUTING || state == AdapterConnectionState.HOLDING) && startedAtMs < 0L) startedAtMs = nowMs
        // Virtual clock frozen while holding — mission progress pauses with the hold.
        if (state == AdapterConnectionState.HOLDING && holdStartedAtMs < 0L) holdStartedAtMs = nowMs
        val elapsedMs = when (state) {
            // Accumulated hold time is subtracted. For example, with a start at 1000, a hold seen
            // at 5000 and a resume at 8000, heldForMs is 3000, so a read at 10000 gives 10000 -
            // 1000 - 3000 = 6000 ms.
            AdapterConnectionState.EXECUTING -> nowMs - startedAtMs - heldForMs
            // While holding, elapsed time is measured up to the hold start, so it stays constant
            // however late the read is.
            AdapterConnectionState.HOLDING -> holdStartedAtMs - startedAtMs - heldForMs
            else -> 0L
        }
        val elapsedS = elapsedMs / 1000.0
        val missionEndTimeS = trajectory.lastOrNull()?.timeS ?: 0.0

        val point = pointAt(elapsedS)
        // The completing read still returns the final point, but flying is already false
        // because the state has become READY.
        if (state == AdapterConnectionState.EXECUTING && missionEndTimeS > 0.0 && elapsedS >= missionEndTimeS) {
            transition(AdapterConnectionState.READY, "Mission completed.")
        }
        val progress = if (missionEndTimeS > 0.0) (elapsedS / missionEndTimeS).coerceIn(0.0, 1.0) else 0.0
        lastLat = point.latitude; lastLng = point.longitude
        // Battery falls linearly with progress. It is 100 at the start and 62 at the end, because
        // progress is clamped to 1.
        lastBattery = 100.0 - 38.0 * progress

        return AdapterTelemetry(
            monotonicTimeMs = elapsedMs.toDouble().coerceAtLeast(0.0),
            latitude = point.latitude,
            longitude = point.longitude,
            altitudeM = point.altitudeM,
            batteryPercent = lastBattery,
            linkQualityPercent = 95.0,
            satellites = 16,
            flying = state == AdapterConnectionState.EXECUTING || state == AdapterConnectionState.HOLDING,
        )
    }

    /** Builds a static HUD from the first trajectory point, the last computed position and the battery level. */
    override fun readHud(): HudSnapshot {
        val first = trajectory.firstOrNull()
        val active = state == AdapterConnectionState.EXECUTING || state == AdapterConnectionState.HOLDING
        // This is the distance from the first trajectory point to the last telemetry position,
        // reported as the home distance.
        val distanceM = if (first != null) Geo.horizontalDistanceM(
            lastLat, lastLng, first.latitude, first.longitude,
        ) else 0.0
        val statusName = when (state) {
            AdapterConnectionState.EXECUTING -> "GPS"
            AdapterConnectionState.HOLDING -> "HOLD"
            AdapterConnectionState.RETURNING_HOME -> "GO_HOME"
            else -> "READY"
        }
        val lastBattery = this.lastBattery
        return HudSnapshot(
            homeLatitude = first?.latitude, homeLongitude = first?.longitude, homeSet = first != null,
            distanceHomeM = distanceM,
            gpsSignalLevel = 5,
            flightModeString = statusName,
            goingHome = state == AdapterConnectionState.RETURNING_HOME,
            motorsOn = active,
            batteryMah = (3500.0 * lastBattery / 100.0).toInt(),
            batteryFullMah = 3500,
            packVoltageMv = (9900 + lastBattery / 100.0 * 2700).toInt(),
            batteryTempC = 27.0,
            healthPercent = 96,
            cycleCount = 42,
            uplinkQualityPercent = 95.0,
            storageStatus = "OK",
            availableShots = 812,
            availableRecordSeconds = 1730,
            goHomeHeightM = 30,
            maxHeightM = 120,
            maxRadiusM = 500,
        )
    }

    override fun events(): List<AdapterEvent> = eventLog.toList()

    /** Position on the trajectory at a given time (linear interpolation between points). */
    private fun pointAt(timeS: Double): TrajectoryPoint {
        val traj = trajectory
        if (traj.isEmpty()) return TrajectoryPoint(0.0, 0.0, 0.0, 0.0)
        if (timeS <= traj.first().timeS) return traj.first()
        if (timeS >= traj.last().timeS) return traj.last()
        // The early returns guarantee that first.timeS < timeS < last.timeS, so i is never 0 or -1
        // and i - 1 is a valid index.
        val i = traj.indexOfFirst { it.timeS >= timeS }
        val b = traj[i]
        val a = traj[i - 1]
        val dt = b.timeS - a.timeS
        // Equal timestamps would divide by zero, so alpha falls back to the earlier point.
        val alpha = if (dt > 0) (timeS - a.timeS) / dt else 0.0
        return TrajectoryPoint(
            timeS = timeS,
            latitude = a.latitude + (b.latitude - a.latitude) * alpha,
            longitude = a.longitude + (b.longitude - a.longitude) * alpha,
            altitudeM = a.altitudeM + (b.altitudeM - a.altitudeM) * alpha,
        )
    }

    private fun transition(next: AdapterConnectionState, message: String, type: String = "STATE_CHANGED") {
        state = next
        // Event timestamps use the wall clock, not the virtual time passed to readTelemetry.
        eventLog += AdapterEvent(type, System.currentTimeMillis(), message)
    }
}
