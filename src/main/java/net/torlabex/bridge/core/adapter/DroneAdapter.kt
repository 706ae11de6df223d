package net.torlabex.bridge.core.adapter

import net.torlabex.bridge.core.MissionPackageFile

/**
 * The uniform contract every hardware kind implements. Optional operations are opt-out by
 * default: an adapter that does not override one reports through `onResult` that it lacks the
 * capability instead of silently attempting something.
 */
interface DroneAdapter {
    /** Stable identifier for this adapter instance. */
    val adapterId: String

    /** Capability-profile id, so the UI can render the same affordances against different adapters. */
    val capabilityProfileId: String

    /** Current connection state. */
    fun state(): AdapterConnectionState

    /** Establish the link. */
    fun connect()

    /**
     * Required of every adapter; there is no default body.
     */
    fun disconnect()

    /** What this adapter can do. The default declares no capabilities. */
    fun capabilities(): FlightCapabilities = FlightCapabilities()

    /** Current telemetry as of `nowMs`. */
    fun readTelemetry(nowMs: Long): AdapterTelemetry

    /** Events reported by the adapter. */
    fun events(): List<AdapterEvent>

    /** Heads-up display snapshot; the default is an empty snapshot. */
    fun readHud(): HudSnapshot = HudSnapshot()

    /**
     * Null (the default) when the adapter has no tracking state to report.
     */
    fun readTracking(): TrackingState? = null

    /** Obstacle sectors from the platform's avoidance system. Empty (the default) when the adapter has no avoidance support. */
    fun readObstacles(): List<ObstacleSector> = emptyList()

    /** Velocity setpoint: north/east/up in m/s, heading in degrees. The default does nothing. */
    fun sendVelocity(northMS: Double, eastMS: Double, upMS: Double, headingDeg: Double) {}
    /**
     * In these callbacks null means success and a string is the message to show. Every ActiveTrack
     * call except stop fails by default.
     */
    fun setActiveTrackMode(mode: String, onResult: (String?) -> Unit = {}) { onResult("This adapter has no ActiveTrack.") }
    fun startActiveTrack(x: Float, y: Float, w: Float, h: Float, mode: String, onResult: (String?) -> Unit = {}) { onResult("This adapter has no ActiveTrack.") }
    fun acceptActiveTrack(onResult: (String?) -> Unit = {}) { onResult("This adapter has no ActiveTrack.") }
    fun rejectActiveTrack(onResult: (String?) -> Unit = {}) { onResult("This adapter has no ActiveTrack.") }
    /**
     * Stopping reports null, meaning no error, even without ActiveTrack support, so teardown code
     * can call it on any adapter without checking first.
     */
    fun stopActiveTrack(onResult: (String?) -> Unit = {}) { onResult(null) }

    /**
     * The defaults return empty instances rather than null, so the UI can read them on any
     * adapter.
     */
    fun cameraCapabilities(): CameraCapabilities = CameraCapabilities()
    fun cameraSettings(): CameraSettings = CameraSettings()
    fun setRecording(on: Boolean, onResult: (String?) -> Unit = {}) { onResult("This adapter has no camera.") }
    fun shootPhoto(onResult: (String?) -> Unit = {}) { onResult("This adapter has no camera.") }
    fun setCameraVideoMode(video: Boolean, onResult: (String?) -> Unit = {}) { onResult("This adapter has no camera.") }
    fun setVideoResolution(resFps: String, onResult: (String?) -> Unit = {}) { onResult("This adapter has no camera.") }
    fun setIso(value: String, onResult: (String?) -> Unit = {}) { onResult("This adapter has no camera.") }
    fun setShutter(value: String, onResult: (String?) -> Unit = {}) { onResult("This adapter has no camera.") }
    fun setExposureMode(value: String, onResult: (String?) -> Unit = {}) { onResult("This adapter has no camera.") }
    fun setExposureCompensation(value: String, onResult: (String?) -> Unit = {}) { onResult("This adapter has no camera.") }
    fun setWhiteBalance(preset: String, onResult: (String?) -> Unit = {}) { onResult("This adapter has no camera.") }
    fun setColorMode(value: String, onResult: (String?) -> Unit = {}) { onResult("This adapter has no camera.") }
    fun setFileFormat(value: String, onResult: (String?) -> Unit = {}) { onResult("This adapter has no camera.") }
    fun setGimbalPitch(pitchDeg: Double, onResult: (String?) -> Unit = {}) { onResult("This adapter has no gimbal.") }
    fun recenterGimbal(onResult: (String?) -> Unit = {}) { onResult("This adapter has no gimbal.") }
    fun setGimbalMode(fpv: Boolean, onResult: (String?) -> Unit = {}) { onResult("This adapter has no gimbal.") }
    /**
     * Unlike its neighbours, onReport has no default, so callers must always pass a callback to
     * receive the report.
     */
    fun probeMedia(onReport: (String?) -> Unit) { onReport("This adapter has no media access.") }
    fun setMaxHeight(meters: Int, onResult: (String?) -> Unit = {}) { onResult("This adapter has no flight limits.") }
    /**
     * The default fails whether or not the radius limit is being enabled.
     */
    fun setMaxRadius(meters: Int, enabled: Boolean, onResult: (String?) -> Unit = {}) { onResult("This adapter has no flight limits.") }
    fun setRthAltitude(meters: Int, onResult: (String?) -> Unit = {}) { onResult("This adapter has no flight limits.") }
    fun startSimulator(latitude: Double, longitude: Double, onResult: (String?) -> Unit = {}) { onResult("This adapter has no simulator.") }
    /**
     * Reports null like the other stop-style calls, so shutdown succeeds on adapters without a
     * simulator.
     */
    fun stopSimulator(onResult: (String?) -> Unit = {}) { onResult(null) }
    fun setHomeToAircraft(onResult: (String?) -> Unit = {}) { onResult("This adapter has no home point.") }
    fun enableGuidedControl(onResult: (String?) -> Unit = {}) { onResult("This adapter has no guided control.") }
    /**
     * Reports null so releasing guided control never fails on an adapter that never granted it.
     */
    fun disableGuidedControl(onResult: (String?) -> Unit = {}) { onResult(null) }
    /** Ask the airframe to take off. Adapters override only if they expose that capability. */
    fun takeOff(onResult: (String?) -> Unit = {}) { onResult("This adapter cannot take off.") }
    /** Ask the airframe to land. Adapters override only if they expose that capability. */
    fun land(onResult: (String?) -> Unit = {}) { onResult("This adapter cannot land.") }

    /**
     * The default fails for both enabling and disabling.
     */
    fun setRetreat(enabled: Boolean, onResult: (String?) -> Unit = {}) { onResult("This adapter has no retreat toggle.") }
    /** Send a mission package to the aircraft. */
    fun loadMission(missionPackage: MissionPackageFile)
    /**
     * Mission start, return-home, hold and disconnect have no defaults, so every adapter must
     * implement them.
     */
    fun startMission()
    fun returnHome()
    fun hold()
}
