/*
 * Adapts the shared drone-adapter interface to the aircraft SDK. connect() registers a listener
 * with DjiSdkBootstrap, and attach() then installs SDK callbacks that copy flight-controller,
 * battery, link, camera, vision, remote-controller and diagnostics updates into volatile fields.
 * The read methods (readTelemetry, readHud, readTracking, readObstacles, cameraSettings) only
 * snapshot those fields and never wait on the SDK. Command methods look up the flight controller,
 * camera, gimbal or ActiveTrack operator afresh on each call, report a "No … connected." text when
 * it is missing, and otherwise pass on the SDK error description, which is null on success,
 * updating cached fields only when there is no error. Connection state is written by connect,
 * disconnect, returnHome, the aircraft listener and every flight-controller state update, and the
 * last write wins.
 */
package net.torlabex.bridge.dji

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import dji.common.camera.ResolutionAndFrameRate
import dji.common.camera.SettingsDefinitions
import dji.common.camera.WhiteBalance
import dji.common.error.DJIError
import dji.common.flightcontroller.FlightControllerState
import dji.common.flightcontroller.simulator.InitializationData
import dji.common.flightcontroller.virtualstick.FlightControlData
import dji.common.flightcontroller.virtualstick.FlightCoordinateSystem
import dji.common.flightcontroller.virtualstick.RollPitchControlMode
import dji.common.flightcontroller.virtualstick.VerticalControlMode
import dji.common.flightcontroller.virtualstick.YawControlMode
import dji.common.gimbal.GimbalMode
import dji.common.gimbal.Rotation
import dji.common.gimbal.RotationMode
import dji.common.mission.activetrack.ActiveTrackMission
import dji.common.mission.activetrack.ActiveTrackMode
import dji.common.mission.activetrack.ActiveTrackTargetState
import dji.common.model.LocationCoordinate2D
import dji.common.util.CommonCallbacks
import dji.sdk.mission.activetrack.ActiveTrackMissionOperatorListener
import dji.sdk.mission.activetrack.ActiveTrackOperator
import dji.sdk.products.Aircraft
import dji.sdk.camera.Camera
import dji.sdk.flightcontroller.FlightController
import dji.sdk.sdkmanager.DJISDKManager
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import net.torlabex.bridge.core.MissionPackageFile
import net.torlabex.bridge.core.adapter.AdapterConnectionState
import net.torlabex.bridge.core.adapter.AdapterEvent
import net.torlabex.bridge.core.adapter.AdapterTelemetry
import net.torlabex.bridge.core.adapter.CameraCapabilities
import net.torlabex.bridge.core.adapter.CameraSettings
import net.torlabex.bridge.core.adapter.DroneAdapter
import net.torlabex.bridge.core.adapter.FlightCapabilities
import net.torlabex.bridge.core.adapter.HudSnapshot
import net.torlabex.bridge.core.adapter.ObstacleSector
import net.torlabex.bridge.core.adapter.TrackingState
import net.torlabex.bridge.core.guidance.Geo

/**
 * DJI Mobile SDK v4 drone adapter: aircraft telemetry, guided virtual-stick control,
 * takeoff/land/RTH, simulator, camera, gimbal and ActiveTrack.
 *
 * MSDK v4 onboard missions are not used; guided control flies the route.
 */
class DjiDroneAdapter(
    override val capabilityProfileId: String,
) : DroneAdapter {

    /**
     * Fixed identifier for this adapter, independent of the capability profile passed to the
     * constructor.
     */
    override val adapterId: String = "dji-msdk-v4"
    /**
     * A copy-on-write list lets SDK callback threads append events while events() takes a copy,
     * without extra locking.
     */
    private val eventLog = CopyOnWriteArrayList<AdapterEvent>()
    @Volatile private var connectionState = AdapterConnectionState.DISCONNECTED

    // ---------------------------------------------------------------- telemetry
    @Volatile private var latitude = 0.0
    /**
     * Latitude and longitude keep their last non-NaN value, because the state callback skips NaN
     * coordinates instead of storing them.
     */
    @Volatile private var longitude = 0.0
    /**
     * Copied from the aircraft location on every state update, with no NaN check.
     */
    @Volatile private var altitudeM = 0.0
    @Volatile private var batteryPercent = 0.0
    @Volatile private var linkQualityPercent = 0.0
    /**
     * Satellite count from the latest flight-controller state; 0 until the first update.
     */
    @Volatile private var satellites = 0
    /**
     * Drives both the airborne timer and the EXECUTING connection state in the state callback.
     */
    @Volatile private var flying = false

    // ---------------------------------------------------------------- HUD telemetry
    @Volatile private var pitchDeg = 0.0
    /**
     * Attitude angles stay at their previous values if the attitude is absent from a state update.
     */
    @Volatile private var rollDeg = 0.0
    /**
     * Yaw can be negative; readHud turns it into a 0–360 heading (for example, -90 becomes 270)
     * and subtracts it from the bearing to home.
     */
    @Volatile private var yawDeg = 0.0
    /**
     * North, east and down velocities in m/s, taken from the SDK's X, Y and Z velocity components
     * in that order.
     */
    @Volatile private var velNorth = 0.0
    @Volatile private var velEast = 0.0
    /**
     * Positive when descending; readHud negates it, so a velDown of 2.0 is reported as a vertical
     * speed of -2.0.
     */
    @Volatile private var velDown = 0.0
    /**
     * Gates every home-derived HUD value: while false, home coordinates are null and distance and
     * bearing are 0.
     */
    @Volatile private var homeSet = false
    @Volatile private var homeLat = 0.0
    @Volatile private var homeLng = 0.0
    /**
     * GPS signal level as the SDK's numeric value, or 0 when the state carries none.
     */
    @Volatile private var gpsLevel = 0
    @Volatile private var flightModeString = ""
    @Volatile private var goingHome = false
    @Volatile private var goHomeStage: String? = null
    @Volatile private var motorsOn = false
    /**
     * Takeoff location altitude, copied from each state update.
     */
    @Volatile private var takeoffAltitudeMsl = 0.0
    /**
     * readHud computes air time as the current wall-clock time minus this value.
     */
    @Volatile private var flightStartedAtMs = 0L // 0 = not airborne

    // ---------------------------------------------------------------- DJI power / link / gimbal
    @Volatile private var packVoltageMv = 0
    /**
     * Battery details are written inside a runCatching, so a failing getter leaves them at their
     * last values.
     */
    @Volatile private var batteryTempC = 0.0
    @Volatile private var dischargeMa = 0
    /**
     * readHud uses this capacity with batteryPercent to estimate the remaining mAh; for example,
     * 5000 mAh at 40 % gives 2000.
     */
    @Volatile private var batteryFullMah = 0
    @Volatile private var cycleCount = 0
    @Volatile private var uplinkQuality = 0.0
    @Volatile private var gimbalPitchDeg = 0.0
    @Volatile private var gimbalFpv = false
    @Volatile private var storageRemainingMb = 0
    @Volatile private var availableShots = 0
    @Volatile private var availableRecordSeconds = 0
    /**
     * Set by the storage callback, which checks for a missing card before it checks for a full
     * one.
     */
    @Volatile private var storageStatus = "OK"      // OK | FULL | ABSENT
    @Volatile private var recordingElapsedSec = 0
    @Volatile private var recordingVideo = false
    /**
     * Together with maxHeightM and maxRadiusM, filled once by pollConfig at attach and updated
     * again only when the matching setter succeeds.
     */
    @Volatile private var goHomeHeightM = 0
    @Volatile private var maxHeightM = 0
    @Volatile private var maxRadiusM = 0

    // ---------------------------------------------------------------- state flags
    @Volatile private var sticksEnabled = false

    // ---------------------------------------------------------------- camera
    @Volatile private var camera = CameraSettings()

    // ---------------------------------------------------------------- ActiveTrack
    @Volatile private var trackMode = "TRACE"
    /**
     * Holds the SDK's ActiveTrack state name; readTracking treats "IDLE" and the empty string as
     * "not tracking".
     */
    @Volatile private var trackState = "IDLE"   // ActiveTrackState name
    /**
     * Written by the track listener as HIGH, LOW or NONE.
     */
    @Volatile private var trackConfidence = "NONE"
    /**
     * The target rectangle as left, top, width and height, copied from the last ActiveTrack event
     * that carried one.
     */
    @Volatile private var tX = 0f
    @Volatile private var tY = 0f
    @Volatile private var tW = 0f
    @Volatile private var tH = 0f

    // ---------------------------------------------------------------- vision sensing
    /** position ("NOSE"/"TAIL") → obstacle sectors from the latest vision detection update. */
    private val obstacleByPos = ConcurrentHashMap<String, List<ObstacleSector>>()

    // ---------------------------------------------------------------- diagnostics / arming
    @Volatile private var imuPreheating = false
    /**
     * IMU calibration state name, or "NONE" until the IMU callback reports one.
     */
    @Volatile private var imuCalibration = "NONE"
    /**
     * Each diagnostics callback replaces this list as a whole; readHud appends it after its own
     * compass and IMU lines.
     */
    @Volatile private var droneDiagnostics = emptyList<String>()
    /**
     * -1 until the remote controller reports its charge at least once.
     */
    @Volatile private var rcBatteryPercent = -1
    /**
     * Name of the remote controller's flight-mode switch position, or empty when unknown.
     */
    @Volatile private var rcModeSwitch = ""

    /**
     * Returns the cached state with no SDK query, so it can lag until the next callback writes it.
     */
    override fun state(): AdapterConnectionState = connectionState

    /**
     * A constant declaration that does not depend on whether an aircraft or its camera and gimbal
     * are connected.
     */
    override fun capabilities(): FlightCapabilities = FlightCapabilities(
        canFlyMissions = true,
        canTakeOff = true,
        hasVideoFeed = true,
        hasCamera = true,
        hasGimbal = true,
        hasSimulator = true,
        hasActiveTrack = true,
    )

    // ---------------------------------------------------------------- connection lifecycle

    override fun connect() {
        // Moves to READY only when the aircraft listener receives a non-null aircraft and calls
        // attach.
        connectionState = AdapterConnectionState.CONNECTING
        // Passes the same lambda instance that disconnect later hands to removeListener, so it can
        // be found and removed.
        DjiSdkBootstrap.onAircraft(aircraftListener)
    }

    override fun disconnect() {
        // Removes the listener first, so a late aircraft notification cannot call attach after the
        // teardown below.
        DjiSdkBootstrap.removeListener(aircraftListener)
        // The state, battery and vision callbacks that attach set are removed too, so no update
        // turns the state back to READY or refills the obstacles.
        DjiSdkBootstrap.aircraft?.let { aircraft ->
            aircraft.flightController?.setStateCallback(null)
            aircraft.battery?.setStateCallback(null)
            // The vision callback is removed inside runCatching, because the flight-assistant
            // lookup may throw on aircraft without it.
            runCatching { aircraft.flightController?.flightAssistant?.setVisionDetectionStateUpdatedCallback(null) }
        }
        // Removes the same listener instance that attach added.
        runCatching { getActiveTrackOp()?.removeListener(trackListener) }
        // Empties the obstacle cache so that readObstacles returns an empty list once
        // disconnected.
        obstacleByPos.clear()
        // Set last, after the callbacks that could overwrite it are gone.
        connectionState = AdapterConnectionState.DISCONNECTED
    }

    /**
     * Does nothing: no command is sent to the aircraft.
     */
    override fun hold() = Unit

    // ---------------------------------------------------------------- missions

    override fun loadMission(missionPackage: MissionPackageFile) {
        // Only logs the number of trajectory points; nothing is uploaded to the aircraft.
        logEvent("MISSION", "Route loaded for guided flight (${missionPackage.trajectory.size} points).")
    }

    override fun startMission() {
        // Only records an UNSUPPORTED event; the caller gets no error back.
        logEvent("UNSUPPORTED", "MSDK v4 has no onboard missions — guided control flies the route.")
    }

    // ---------------------------------------------------------------- guided flight

    override fun takeOff(onResult: (String?) -> Unit) {
        // The Elvis return calls onResult and exits, so the SDK is never touched without a flight
        // controller.
        val fc = getFlightController() ?: return onResult("No aircraft connected.")
        // The SDK error description is passed through, so a null result means takeoff was
        // accepted.
        fc.startTakeoff { e -> onResult(e?.description) }
    }

    override fun land(onResult: (String?) -> Unit) {
        val fc = getFlightController() ?: return onResult("No aircraft connected.")
        fc.startLanding { e -> onResult(e?.description) }
    }

    override fun returnHome() {
        // Returns early having only logged an event, leaving the connection state unchanged.
        val fc = getFlightController() ?: return logEvent("RTH", "No aircraft connected")
        // Set before the go-home call completes. Flight-controller state updates keep it while
        // the aircraft reports going home.
        connectionState = AdapterConnectionState.RETURNING_HOME
        // The outcome is only logged; callers learn of a failure from the event log, not from a
        // return value.
        fc.startGoHome { e -> logEvent("RTH", e?.description ?: "Return home started") }
    }

    override fun enableGuidedControl(onResult: (String?) -> Unit) {
        // Reports a missing aircraft through onResult without touching sticksEnabled.
        val fc = getFlightController() ?: return onResult("No aircraft connected.")
        // The control modes are set before virtual sticks are enabled, so sendVelocity's values
        // are read as ground-frame velocities, an absolute yaw angle and a vertical velocity.
        fc.setRollPitchControlMode(RollPitchControlMode.VELOCITY)
        fc.setYawControlMode(YawControlMode.ANGLE)
        fc.setVerticalControlMode(VerticalControlMode.VELOCITY)
        fc.setRollPitchCoordinateSystem(FlightCoordinateSystem.GROUND)
        // A failure to enable advanced mode is swallowed; enabling virtual sticks still goes
        // ahead.
        runCatching { fc.setVirtualStickAdvancedModeEnabled(true) }
        fc.setVirtualStickModeEnabled(true) { e ->
            sticksEnabled = e == null
            logEvent("GUIDED", e?.description ?: "Virtual sticks enabled.")
            onResult(e?.description)
        }
    }

    override fun disableGuidedControl(onResult: (String?) -> Unit) {
        // Cleared before the SDK call, so sendVelocity stops sending at once, even if the release
        // later fails.
        sticksEnabled = false
        // With no aircraft there are no sticks to release, so this counts as success.
        val fc = getFlightController() ?: return onResult(null)
        fc.setVirtualStickModeEnabled(false) { e ->
            logEvent("GUIDED", e?.description ?: "Virtual sticks released.")
            onResult(e?.description)
        }
    }

    /**
     * Returns silently while guided control is off, so velocity commands sent before
     * enableGuidedControl succeeds are lost.
     */
    override fun sendVelocity(northMS: Double, eastMS: Double, upMS: Double, headingDeg: Double) {
        if (!sticksEnabled) return
        // GROUND frame arguments: pitch = east (m/s), roll = north (m/s),
        // yaw = absolute heading (deg), throttle = up (m/s)
        val fcd = FlightControlData(eastMS.toFloat(), northMS.toFloat(), headingDeg.toFloat(), upMS.toFloat())
        // The flight controller is looked up on every call, so a disconnect between commands
        // simply drops the command.
        val fc = getFlightController() ?: return
        // The completion callback is empty, so errors from individual stick commands are
        // discarded.
        fc.sendVirtualStickFlightControlData(fcd) { }
    }

    // ---------------------------------------------------------------- simulator

    override fun startSimulator(latitude: Double, longitude: Double, onResult: (String?) -> Unit) {
        // The simulator is reached through the current flight controller; without one, the caller
        // is told no aircraft is connected.
        val sim = getFlightController()?.simulator
            ?: return onResult("No aircraft connected.")
        sim.start(
            InitializationData.createInstance(LocationCoordinate2D(latitude, longitude), 10, 14)
        ) { e ->
            logEvent("SIMULATOR", e?.description ?: "Simulator started.")
            // The outcome is logged and also returned to the caller, null meaning the simulator
            // started.
            onResult(e?.description)
        }
    }

    override fun stopSimulator(onResult: (String?) -> Unit) {
        // With no simulator reachable there is nothing to stop, so this reports success.
        val sim = getFlightController()?.simulator ?: return onResult(null)
        sim.stop { e -> onResult(e?.description) }
    }

    // ---------------------------------------------------------------- camera

    /** Uses FlatCameraMode where the camera supports it, CameraMode otherwise. */
    private fun applyCameraMode(djiCamera: Camera, video: Boolean, onReady: (String?) -> Unit) {
        // If the support check throws, the default is false, and the code falls back to the older
        // camera-mode call.
        if (runCatching { djiCamera.isFlatCameraModeSupported }.getOrDefault(false)) {
            // The flat mode picks single-photo or normal video according to the video flag.
            djiCamera.setFlatMode(
                if (video) SettingsDefinitions.FlatCameraMode.VIDEO_NORMAL
                else SettingsDefinitions.FlatCameraMode.PHOTO_SINGLE
            ) { e -> onReady(e?.description) }
        } else {
            // Used for cameras without flat-mode support; both branches report through the same
            // onReady.
            djiCamera.setMode(
                if (video) SettingsDefinitions.CameraMode.RECORD_VIDEO
                else SettingsDefinitions.CameraMode.SHOOT_PHOTO
            ) { e -> onReady(e?.description) }
        }
    }

    /**
     * Aborts with an error when no camera is attached to the current aircraft.
     */
    override fun shootPhoto(onResult: (String?) -> Unit) {
        val djiCamera = DjiSdkBootstrap.aircraft?.camera
            ?: return onResult("No camera connected.")
        // The camera must be in photo mode before shooting; the mode-change result is not checked
        // before the delayed step is scheduled.
        applyCameraMode(djiCamera, video = false) {
            // give the camera time to switch modes before shooting
            postDelayed(700L, ShootPhotoWithRetry(djiCamera, onResult, this))
        }
    }

    /**
     * Creates a Handler on the main looper for each call, so the block always runs on the main
     * thread after at least delayMs.
     */
    internal fun postDelayed(delayMs: Long, block: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({ block() }, delayMs)
    }

    override fun setRecording(on: Boolean, onResult: (String?) -> Unit) {
        val djiCamera = DjiSdkBootstrap.aircraft?.camera
            ?: return onResult("No camera connected.")
        // Stopping needs no mode change, so it calls the SDK directly and returns.
        if (!on) { djiCamera.stopRecordVideo { e -> onResult(e?.description) }; return }
        // Starting a recording switches the camera to video mode first, then schedules the start
        // after the same 700 ms settle time used for photos.
        applyCameraMode(djiCamera, video = true) {
            postDelayed(700L, SetRecordingStart(djiCamera, onResult))
        }
    }

    // ---------------------------------------------------------------- gimbal

    override fun setGimbalPitch(pitchDeg: Double, onResult: (String?) -> Unit) {
        // Reports an error when the current aircraft exposes no gimbal.
        val gimbal = DjiSdkBootstrap.aircraft?.gimbal
            ?: return onResult("No gimbal connected.")
        // Rotates to an absolute pitch over 1.0 second. On success the cached pitch is clamped to
        // -90…20, so a request for 30 is cached as 20.
        gimbal.rotate(
            Rotation.Builder()
                .mode(RotationMode.ABSOLUTE_ANGLE).pitch(pitchDeg.toFloat()).time(1.0).build()
        ) { e -> if (e == null) gimbalPitchDeg = pitchDeg.coerceIn(-90.0, 20.0); onResult(e?.description) }
    }

    // ---------------------------------------------------------------- HUD readback

    override fun readHud(): HudSnapshot {
        // Horizontal speed is the length of the north/east velocity vector; for example, 3 m/s
        // north and 4 m/s east give 5 m/s.
        val hSpeed = kotlin.math.hypot(velNorth, velEast)
        // Distance to home is 0 whenever no home point is set, not unknown.
        val distHome = if (homeSet) Geo.horizontalDistanceM(
            latitude, longitude, homeLat, homeLng
        ) else 0.0
        // The bearing comes from Geo, using the north and east offsets between the aircraft's and
        // home's coordinates.
        val bearingToHome = if (homeSet) Geo.bearingDeg(
            Geo.northOffsetM(latitude, homeLat),
            Geo.eastOffsetM(latitude, longitude, homeLng)
        ) else 0.0
        // Converts the bearing to a value relative to the nose in -180…180; for example, a bearing
        // of 350 with a yaw of 10 gives 340, which normalizes to -20.
        val rel = normalizeDeg(bearingToHome - yawDeg)
        // Whole seconds since the airborne timer started, or 0 when the aircraft is not flying.
        val airTimeSec = if (flightStartedAtMs > 0) ((System.currentTimeMillis() - flightStartedAtMs) / 1000L).toInt() else 0

        // Built entirely from cached fields, apart from the compass, which is read live from the
        // SDK below.
        return HudSnapshot(
            pitchDeg = pitchDeg,
            rollDeg = rollDeg,
            yawDeg = yawDeg,
            headingDeg = if (yawDeg < 0) yawDeg + 360.0 else yawDeg,
            horizontalSpeedMS = hSpeed,
            verticalSpeedMS = -velDown, // NED down (+) → negative of climb rate
            homeSet = homeSet,
            homeLatitude = if (homeSet) homeLat else null,
            homeLongitude = if (homeSet) homeLng else null,
            distanceHomeM = distHome,
            bearingToHomeRelDeg = rel,
            gpsSignalLevel = gpsLevel,
            flightModeString = flightModeString,
            goingHome = goingHome,
            goHomeStage = goHomeStage,
            motorsOn = motorsOn,
            flightTimeSec = airTimeSec,
            takeoffAltitudeMsl = takeoffAltitudeMsl,
            packVoltageMv = packVoltageMv,
            batteryTempC = batteryTempC,
            dischargeMa = dischargeMa,
            batteryMah = if (batteryFullMah > 0) (batteryFullMah * batteryPercent / 100.0).toInt() else 0,
            batteryFullMah = batteryFullMah,
            healthPercent = 100,
            cycleCount = cycleCount,
            uplinkQualityPercent = uplinkQuality,
            gimbalPitchDeg = gimbalPitchDeg,
            gimbalMode = if (gimbalFpv) "FPV" else "YAW_FOLLOW",
            storageStatus = storageStatus,
            availableShots = availableShots,
            availableRecordSeconds = availableRecordSeconds,
            storageRemainingMb = storageRemainingMb,
            recordingElapsedSec = recordingElapsedSec,
            goHomeHeightM = goHomeHeightM,
            maxHeightM = maxHeightM,
            maxRadiusM = maxRadiusM,
            diagnostics = buildList {
                // The compass error is read here and again for compassHasError, so each snapshot
                // queries the SDK twice.
                if (getCompassError()) add("Compass error — calibrate before flight.")
                if (imuPreheating) add("IMU preheating — motors will not arm yet.")
                // Aircraft diagnostics follow the adapter's own compass and IMU warnings.
                addAll(droneDiagnostics)
            },
            compassState = getCompassCalibration(),
            compassHasError = getCompassError(),
            imuPreheating = imuPreheating,
            imuCalibration = imuCalibration,
            rcBatteryPercent = rcBatteryPercent,
            rcModeSwitch = rcModeSwitch,
            recordingVideo = recordingVideo,
        )
    }

    /** Compass calibration state name, or "NOT_CALIBRATING" when it can't be read. */
    private fun getCompassCalibration(): String = runCatching {
        // Any exception, or a missing flight controller or compass, gives the fallback name.
        getFlightController()?.compass?.calibrationState?.name
    }.getOrNull() ?: "NOT_CALIBRATING"

    /** True when the compass reports an error. */
    private fun getCompassError(): Boolean = runCatching {
        // A failed read counts as no error, so an unreadable compass adds no diagnostic line.
        getFlightController()?.compass?.hasError()
    }.getOrNull() ?: false

    // ---------------------------------------------------------------- camera readback

    override fun cameraCapabilities(): CameraCapabilities =
        CameraCapabilities(
            isoValues = SettingsDefinitions.ISO.values().map { it.name }.filter { it != "UNKNOWN" },
            shutterValues = SettingsDefinitions.ShutterSpeed.values().map { it.name }.filter { it != "UNKNOWN" },
            exposureModes = SettingsDefinitions.ExposureMode.values().map { it.name }.filter { it != "UNKNOWN" },
            evValues = SettingsDefinitions.ExposureCompensation.values().map { it.name }.filter { it != "UNKNOWN" },
            resFpsValues = listOf("5.4K/30", "4K/60", "4K/30", "2.7K/60", "FHD/120", "FHD/60"),
            whiteBalancePresets = SettingsDefinitions.WhiteBalancePreset.values().map { it.name }.filter { it != "UNKNOWN" },
            colorModes = SettingsDefinitions.CameraColor.values().map { it.name }.filter { it != "UNKNOWN" },
            photoAspectRatios = SettingsDefinitions.PhotoAspectRatio.values().map { it.name }.filter { it != "UNKNOWN" },
            fileFormats = SettingsDefinitions.PhotoFileFormat.values().map { it.name }.filter { it != "UNKNOWN" },
        )

    /**
     * Returns the cache, which reflects only successful setters and the video mode reported by the
     * camera's system-state callback, not values read back from the camera.
     */
    override fun cameraSettings(): CameraSettings = camera

    /**
     * Reports a missing camera before any mode change is attempted.
     */
    override fun setCameraVideoMode(video: Boolean, onResult: (String?) -> Unit) {
        val djiCamera = DjiSdkBootstrap.aircraft?.camera ?: return onResult("No camera connected.")
        // applyCameraMode already passes a description string, so it is forwarded unchanged;
        // videoMode is cached only on success.
        applyCameraMode(djiCamera, video) { e -> if (e == null) camera = camera.copy(videoMode = video); onResult(e) }
    }

    /**
     * Like the setters that follow, this resolves the value by its exact enum name, as listed by
     * cameraCapabilities; an unknown name is rejected before the SDK is called.
     */
    override fun setIso(value: String, onResult: (String?) -> Unit) {
        val djiCamera = DjiSdkBootstrap.aircraft?.camera ?: return onResult("No camera connected.")
        val iso = runCatching { SettingsDefinitions.ISO.valueOf(value) }.getOrNull() ?: return onResult("Unsupported ISO.")
        // The caller's string, not the enum, is stored in the cache once the SDK reports success.
        djiCamera.setISO(iso) { e -> if (e == null) camera = camera.copy(iso = value); onResult(e?.description) }
    }

    /**
     * Unknown shutter names are rejected before the SDK is called.
     */
    override fun setShutter(value: String, onResult: (String?) -> Unit) {
        val djiCamera = DjiSdkBootstrap.aircraft?.camera ?: return onResult("No camera connected.")
        val shutter = runCatching { SettingsDefinitions.ShutterSpeed.valueOf(value) }.getOrNull() ?: return onResult("Unsupported shutter.")
        // On success the cache stores the caller's shutter string.
        djiCamera.setShutterSpeed(shutter) { e -> if (e == null) camera = camera.copy(shutter = value); onResult(e?.description) }
    }

    /**
     * Unknown exposure-mode names are rejected before the SDK is called.
     */
    override fun setExposureMode(value: String, onResult: (String?) -> Unit) {
        val djiCamera = DjiSdkBootstrap.aircraft?.camera ?: return onResult("No camera connected.")
        val mode = runCatching { SettingsDefinitions.ExposureMode.valueOf(value) }.getOrNull() ?: return onResult("Unsupported exposure mode.")
        // On success the cache stores the caller's exposure-mode string.
        djiCamera.setExposureMode(mode) { e -> if (e == null) camera = camera.copy(exposureMode = value); onResult(e?.description) }
    }

    /**
     * Unknown EV names are rejected before the SDK is called.
     */
    override fun setExposureCompensation(value: String, onResult: (String?) -> Unit) {
        val djiCamera = DjiSdkBootstrap.aircraft?.camera ?: return onResult("No camera connected.")
        val ev = runCatching { SettingsDefinitions.ExposureCompensation.valueOf(value) }.getOrNull() ?: return onResult("Unsupported EV.")
        // On success the cache stores the caller's EV string.
        djiCamera.setExposureCompensation(ev) { e -> if (e == null) camera = camera.copy(ev = value); onResult(e?.description) }
    }

    /**
     * Unknown white-balance presets are rejected before the SDK is called.
     */
    override fun setWhiteBalance(preset: String, onResult: (String?) -> Unit) {
        val djiCamera = DjiSdkBootstrap.aircraft?.camera ?: return onResult("No camera connected.")
        val wb = runCatching { SettingsDefinitions.WhiteBalancePreset.valueOf(preset) }.getOrNull() ?: return onResult("Unsupported white balance.")
        // The preset is wrapped in a WhiteBalance object, which the camera call requires.
        djiCamera.setWhiteBalance(WhiteBalance(wb)) { e -> if (e == null) camera = camera.copy(whiteBalance = preset); onResult(e?.description) }
    }

    /**
     * Unknown photo formats are rejected before the SDK is called.
     */
    override fun setFileFormat(value: String, onResult: (String?) -> Unit) {
        val djiCamera = DjiSdkBootstrap.aircraft?.camera ?: return onResult("No camera connected.")
        val fmt = runCatching { SettingsDefinitions.PhotoFileFormat.valueOf(value) }.getOrNull() ?: return onResult("Unsupported format.")
        // On success the cache stores the caller's format string.
        djiCamera.setPhotoFileFormat(fmt) { e -> if (e == null) camera = camera.copy(fileFormat = value); onResult(e?.description) }
    }

    /** [resFps] encoded as RESOLUTION/FPS (e.g. "4K/60"); resolves a matching DJI enum constant. */
    override fun setVideoResolution(resFps: String, onResult: (String?) -> Unit) {
        // Reports a missing camera before parsing the resolution text.
        val djiCamera = DjiSdkBootstrap.aircraft?.camera ?: return onResult("No camera connected.")
        // Splits on "/" and fills missing parts with ""; for example, "4k/60" gives res "4K" and
        // fps "60".
        val (res, fps) = resFps.split("/").let { it.getOrElse(0) { "" }.uppercase(Locale.ROOT) to it.getOrElse(1) { "" } }
        // Takes the first enum constant whose name contains one of the pixel widths for the label,
        // so the order of the SDK enum decides which match is used.
        val resolution = SettingsDefinitions.VideoResolution.values().firstOrNull { r ->
            val name = r.name
            when (res) {
                "4K" -> name.contains("3840") || name.contains("4096")
                "5.4K" -> name.contains("5280") || name.contains("5.4K") || name.contains("5472")
                "2.7K" -> name.contains("2704") || name.contains("2720")
                "FHD" -> name.contains("1920")
                else -> false
            }
        } ?: return onResult("Unsupported resolution.")
        // Takes the first frame-rate constant whose name contains the fps text.
        val frameRate = SettingsDefinitions.VideoFrameRate.values().firstOrNull { it.name.contains(fps) }
            ?: return onResult("Unsupported frame rate.")
        // Resolution and frame rate are set in one call; the cache stores the caller's original
        // text.
        djiCamera.setVideoResolutionAndFrameRate(ResolutionAndFrameRate(resolution, frameRate)) { e ->
            if (e == null) camera = camera.copy(resFps = resFps); onResult(e?.description)
        }
    }

    /**
     * Unknown color modes are rejected before the SDK is called.
     */
    override fun setColorMode(value: String, onResult: (String?) -> Unit) {
        val djiCamera = DjiSdkBootstrap.aircraft?.camera ?: return onResult("No camera connected.")
        val color = runCatching { SettingsDefinitions.CameraColor.valueOf(value) }.getOrNull() ?: return onResult("Unsupported color mode.")
        // On success the cache stores the caller's color-mode string.
        djiCamera.setColor(color) { e -> if (e == null) camera = camera.copy(colorMode = value); onResult(e?.description) }
    }

    /**
     * Reports a missing gimbal before changing its mode.
     */
    override fun setGimbalMode(fpv: Boolean, onResult: (String?) -> Unit) {
        val gimbal = DjiSdkBootstrap.aircraft?.gimbal ?: return onResult("No gimbal connected.")
        // Only FPV and yaw-follow are offered; readHud reports the cached flag under the same two
        // names.
        gimbal.setMode(if (fpv) GimbalMode.FPV else GimbalMode.YAW_FOLLOW) { e -> if (e == null) gimbalFpv = fpv; onResult(e?.description) }
    }

    /**
     * Reports a missing gimbal before resetting it.
     */
    override fun recenterGimbal(onResult: (String?) -> Unit) {
        val gimbal = DjiSdkBootstrap.aircraft?.gimbal ?: return onResult("No gimbal connected.")
        // A successful reset sets the cached pitch to 0.
        gimbal.reset { e -> if (e == null) gimbalPitchDeg = 0.0; onResult(e?.description) }
    }

    // ---------------------------------------------------------------- aircraft safety config

    override fun setRthAltitude(meters: Int, onResult: (String?) -> Unit) {
        // Reports a missing aircraft before the RTH height is sent.
        val fc = getFlightController() ?: return onResult("No aircraft connected.")
        // The cached RTH height changes only on success, and is otherwise left at its polled or
        // previous value.
        fc.setGoHomeHeightInMeters(meters) { e -> if (e == null) goHomeHeightM = meters; onResult(e?.description) }
    }

    /**
     * Reports a missing aircraft before the max height is sent.
     */
    override fun setMaxHeight(meters: Int, onResult: (String?) -> Unit) {
        val fc = getFlightController() ?: return onResult("No aircraft connected.")
        // The cached max height changes only on success.
        fc.setMaxFlightHeight(meters) { e -> if (e == null) maxHeightM = meters; onResult(e?.description) }
    }

    /**
     * Reports a missing aircraft before the radius limit is changed.
     */
    override fun setMaxRadius(meters: Int, enabled: Boolean, onResult: (String?) -> Unit) {
        val fc = getFlightController() ?: return onResult("No aircraft connected.")
        // The enable call's result is dropped, and both calls are issued without waiting, so
        // onResult reflects only the radius call.
        fc.setMaxFlightRadiusLimitationEnabled(enabled) { }
        // The cached max radius changes only when the radius call succeeds.
        fc.setMaxFlightRadius(meters) { e -> if (e == null) maxRadiusM = meters; onResult(e?.description) }
    }

    /**
     * Reports a missing aircraft before moving the home point.
     */
    override fun setHomeToAircraft(onResult: (String?) -> Unit) {
        val fc = getFlightController() ?: return onResult("No aircraft connected.")
        // The new home coordinates reach readHud only through later flight-controller state
        // updates.
        fc.setHomeLocationUsingAircraftCurrentLocation { e -> onResult(e?.description) }
    }

    // ---------------------------------------------------------------- ActiveTrack (MSDK v4 tracking)

    override fun startActiveTrack(x: Float, y: Float, w: Float, h: Float, mode: String, onResult: (String?) -> Unit) {
        // Fails when the mission-control lookup returns no ActiveTrack operator, or throws.
        val op = getActiveTrackOp() ?: return onResult("ActiveTrack unavailable.")
        // An unknown mode name falls back to TRACE instead of failing.
        val m = runCatching { ActiveTrackMode.valueOf(mode) }.getOrNull() ?: ActiveTrackMode.TRACE
        // Stored before the start result arrives, so readTracking reports it even if starting
        // fails.
        trackMode = mode
        // Converts the origin and size into left, top, right and bottom; for example, x 0.4, y
        // 0.4, w 0.2, h 0.2 give 0.4…0.6 on both axes.
        val rect = RectF(x, y, x + w, y + h)
        // A synchronous exception from the SDK is reported through onResult instead of escaping to
        // the caller.
        runCatching {
            op.startTracking(ActiveTrackMission(rect, m)) { e -> onResult(e?.description) }
        }.onFailure { onResult(it.message ?: "startTracking failed.") }
    }

    /**
     * Reports an unavailable ActiveTrack operator before confirming the target.
     */
    override fun acceptActiveTrack(onResult: (String?) -> Unit) {
        val op = getActiveTrackOp() ?: return onResult("ActiveTrack unavailable.")
        // Errors are reported whether the SDK returns them or throws.
        runCatching { op.acceptConfirmation { e -> onResult(e?.description) } }.onFailure { onResult(it.message) }
    }

    /**
     * Reports an unavailable ActiveTrack operator before rejecting the target.
     */
    override fun rejectActiveTrack(onResult: (String?) -> Unit) {
        val op = getActiveTrackOp() ?: return onResult("ActiveTrack unavailable.")
        // Errors are reported whether the SDK returns them or throws.
        runCatching { op.rejectConfirmation { e -> onResult(e?.description) } }.onFailure { onResult(it.message) }
    }

    /**
     * With no operator there is nothing to stop, so this reports success.
     */
    override fun stopActiveTrack(onResult: (String?) -> Unit) {
        val op = getActiveTrackOp() ?: return onResult(null)
        // Errors are reported whether the SDK returns them or throws.
        runCatching { op.stopTracking { e -> onResult(e?.description) } }.onFailure { onResult(it.message) }
    }

    /**
     * Reports an unavailable ActiveTrack operator before switching mode.
     */
    override fun setActiveTrackMode(mode: String, onResult: (String?) -> Unit) {
        val op = getActiveTrackOp() ?: return onResult("ActiveTrack unavailable.")
        // Unlike startActiveTrack, an unknown mode here is rejected instead of falling back to
        // TRACE.
        val m = runCatching { ActiveTrackMode.valueOf(mode) }.getOrNull() ?: return onResult("Unsupported mode.")
        // Stored before the switch result arrives.
        trackMode = mode
        // A synchronous exception from the SDK is reported through onResult.
        runCatching {
            op.switchMode(m) { e -> onResult(e?.description) }
        }.onFailure { onResult(it.message) }
    }

    /**
     * Null means not tracking; the track listener writes "IDLE" whenever an event has no current
     * state.
     */
    override fun readTracking(): TrackingState? = when {
        // Both IDLE and an empty state name count as not tracking.
        trackState == "IDLE" || trackState.isEmpty() -> null
        else -> TrackingState(trackMode, trackState, tX, tY, tW, tH, trackConfidence, false)
    }

    /**
     * Concatenates the latest sectors of each position; the list is empty before the first vision
     * update and after disconnect.
     */
    override fun readObstacles(): List<ObstacleSector> = obstacleByPos.values.flatten()

    /** DJI warning-level name (LEVEL_1…LEVEL_6) → 1–6; anything else is 0. */
    private fun warnLevelOf(name: String?): Int = when (name) {
        "LEVEL_1" -> 1
        "LEVEL_2" -> 2
        "LEVEL_3" -> 3
        "LEVEL_4" -> 4
        "LEVEL_5" -> 5
        "LEVEL_6" -> 6
        else -> 0
    }

    /**
     * Checks media access: switches the camera to MEDIA_DOWNLOAD, refreshes the SD card file list,
     * reports the result and switches back to SHOOT_PHOTO.
     */
    override fun probeMedia(onReport: (String?) -> Unit) {
        // Reports a missing camera before touching the camera mode.
        val djiCamera = DjiSdkBootstrap.aircraft?.camera
            ?: return onReport("Media probe: no camera connected.")
        // Null when the support getter throws; the value appears only in the report text.
        val sup = runCatching { djiCamera.isMediaDownloadModeSupported }.getOrNull()
        // Stops before any mode change when the camera has no media manager.
        val mediaManager = djiCamera.mediaManager ?: return onReport("Media probe: MediaManager unavailable (supported=$sup).")
        // The file list can only be refreshed once the camera is in media-download mode.
        djiCamera.setMode(SettingsDefinitions.CameraMode.MEDIA_DOWNLOAD) { e ->
            if (e != null) { onReport("Media probe: MEDIA_DOWNLOAD rejected — ${e.description} (supported=$sup)."); return@setMode }
            // Covers a synchronous throw from the refresh call; the catch also restores shoot
            // mode.
            runCatching {
                // Only the SD card storage location is refreshed.
                mediaManager.refreshFileListOfStorageLocation(SettingsDefinitions.StorageLocation.SDCARD) { fe ->
                    val verdict = if (fe != null) "Media probe: mode OK, file list FAILED — ${fe.description}" else {
                        // An unreadable snapshot is treated as an empty list, which reports 0
                        // files.
                        val files = runCatching { mediaManager.sdCardFileListSnapshot }.getOrNull().orEmpty()
                        "Media probe: WORKS — ${files.size} files. Newest: ${files.takeLast(3).joinToString(transform = MediaFileLabel())}"
                    }
                    // Return to shoot mode, then report.
                    djiCamera.setMode(SettingsDefinitions.CameraMode.SHOOT_PHOTO) { }
                    // Reported right after shoot mode is requested, without waiting for that mode
                    // change to finish.
                    onReport(verdict)
                }
            }.onFailure { oe ->
                djiCamera.setMode(SettingsDefinitions.CameraMode.SHOOT_PHOTO) { }
                // The exception message is reported after shoot mode is requested.
                onReport("Media probe: refresh threw ${oe.message}.")
            }
        }
    }

    // ---------------------------------------------------------------- telemetry

    override fun readTelemetry(nowMs: Long): AdapterTelemetry = AdapterTelemetry(
        monotonicTimeMs = nowMs.toDouble(),
        latitude = latitude,
        longitude = longitude,
        altitudeM = altitudeM,
        batteryPercent = batteryPercent,
        linkQualityPercent = linkQualityPercent,
        satellites = satellites,
        flying = flying,
    )

    /**
     * Returns a copy, so callers cannot change the log, and later events don't show up in an
     * earlier result.
     */
    override fun events(): List<AdapterEvent> = eventLog.toList()

    // ---------------------------------------------------------------- aircraft listener

    private val aircraftListener: (Aircraft?) -> Unit = { aircraft ->
        if (aircraft == null) {
            // A lost aircraft moves the state back to CONNECTING; all cached telemetry keeps its
            // last values.
            connectionState = AdapterConnectionState.CONNECTING
            // The link loss is recorded in the event log.
            logEvent("DISCONNECT", "Aircraft link lost")
        } else {
            // Each non-null aircraft notification installs the callbacks again through attach.
            attach(aircraft)
        }
    }

    /**
     * Installs every SDK callback on the given aircraft; the connection state it sets lasts only
     * until the first state update overwrites it.
     */
    private fun attach(aircraft: Aircraft) {
        // READY lasts only until the first state update, which rewrites the connection state.
        connectionState = AdapterConnectionState.READY
        // Logs the model's display name, or a generic text when the model is unknown.
        logEvent("CONNECT", aircraft.model?.displayName ?: "Aircraft connected")

        // This callback drives flight telemetry, the airborne timer, automatic landing
        // confirmation and the connection state.
        aircraft.flightController?.setStateCallback { state: FlightControllerState ->
            state.aircraftLocation?.let {
                // Each coordinate is kept only when it is a number, so a missing fix does not
                // overwrite the last known position.
                if (!it.latitude.isNaN()) latitude = it.latitude
                if (!it.longitude.isNaN()) longitude = it.longitude
                // Altitude is copied without any NaN check.
                altitudeM = it.altitude.toDouble()
            }
            // Satellite count and flying flag are copied on every update.
            satellites = state.satelliteCount
            // The flying flag also starts and resets the airborne timer below.
            flying = state.isFlying
            // Airborne timer: starts when the aircraft first flies, resets on land.
            if (state.isFlying && flightStartedAtMs == 0L) flightStartedAtMs = System.currentTimeMillis()
            else if (!state.isFlying) flightStartedAtMs = 0L
            // Guarded so a failing getter can't break the state callback.
            runCatching {
                // If any getter in this block throws, the assignments after it are skipped for
                // that update, while the ones before it stand.
                state.attitude?.let { a -> pitchDeg = a.pitch; rollDeg = a.roll; yawDeg = a.yaw }
                // The SDK's X, Y and Z velocities are stored as north, east and down.
                velNorth = state.velocityX.toDouble()
                velEast = state.velocityY.toDouble()
                // Down velocity keeps the SDK's sign; readHud negates it.
                velDown = state.velocityZ.toDouble()
                // Reflects whether the aircraft reports a home point.
                homeSet = state.isHomeLocationSet
                state.homeLocation?.let {
                    // Home coordinates are kept only when they are numbers.
                    if (!it.latitude.isNaN()) homeLat = it.latitude
                    if (!it.longitude.isNaN()) homeLng = it.longitude
                }
                // The numeric GPS level, or 0 when the state carries none.
                gpsLevel = state.gpsSignalLevel?.value() ?: 0
                // Empty text when the state carries no flight mode.
                flightModeString = state.flightModeString ?: ""
                // The same flag also chooses RETURNING_HOME below.
                goingHome = state.isGoingHome
                // Null when the aircraft reports no go-home stage.
                goHomeStage = state.goHomeExecutionState?.name
                // Read on every state update.
                motorsOn = state.areMotorsOn()
                // Converted to a Double from the SDK's value.
                takeoffAltitudeMsl = state.takeoffLocationAltitude.toDouble()
                // Shown in the HUD diagnostics while it is true.
                imuPreheating = state.isIMUPreheating
            }
            // Auto-confirm landing when the aircraft asks for it.
            if (state.isLandingConfirmationNeeded) {
                // Confirms landing with an empty callback, so its result is ignored.
                aircraft.flightController?.confirmLanding { }
            }
            // Rewritten on every state update, so CONNECTING set elsewhere lasts only until the
            // next update; RETURNING_HOME lasts while the aircraft goes home.
            connectionState = if (state.isGoingHome) AdapterConnectionState.RETURNING_HOME
                else if (state.isFlying) AdapterConnectionState.EXECUTING else AdapterConnectionState.READY
        }

        // Battery percent is written outside the guarded block, so it updates even when the
        // detailed getters fail.
        aircraft.battery?.setStateCallback { batteryState ->
            batteryPercent = batteryState.chargeRemainingInPercent.toDouble()
            // Isolated so a failing getter never breaks the battery callback.
            runCatching {
                // Voltage, temperature, current and full capacity are copied as reported, inside
                // the guarded block.
                packVoltageMv = batteryState.voltage
                batteryTempC = batteryState.temperature.toDouble()
                dischargeMa = batteryState.current
                // readHud uses this capacity for its remaining-mAh estimate.
                batteryFullMah = batteryState.fullChargeCapacity
            }
        }

        // Downlink quality becomes the telemetry link-quality value.
        aircraft.airLink?.setDownlinkSignalQualityCallback { quality ->
            linkQualityPercent = quality.toDouble()
        }
        // A failure to register the uplink callback is swallowed, leaving uplinkQuality at its
        // last value.
        runCatching {
            // Uplink quality (controller → aircraft) is guarded separately, so a failure here leaves the
            // downlink callback in place.
            aircraft.airLink?.setUplinkSignalQualityCallback { quality -> uplinkQuality = quality.toDouble() }
        }

        // The config limits are read once per attach; after that only the setters update them.
        pollConfig(aircraft)

        // ActiveTrack state — listen on the event stream, no polling.
        runCatching { getActiveTrackOp()?.addListener(trackListener) }

        // Obstacle distances from the nose and tail vision sensors.
        runCatching {
            // Only nose and tail updates are stored; any other position, or a missing one, is
            // ignored.
            aircraft.flightController?.flightAssistant?.setVisionDetectionStateUpdatedCallback { vs ->
                val pos = vs.position?.name ?: return@setVisionDetectionStateUpdatedCallback
                // Positions other than NOSE and TAIL are dropped.
                if (pos != "NOSE" && pos != "TAIL") return@setVisionDetectionStateUpdatedCallback
                // Missing sectors become an empty list, which clears that position's earlier
                // obstacles.
                val sectors = vs.detectionSectors?.map { s ->
                    ObstacleSector(pos, s.obstacleDistanceInMeters, warnLevelOf(s.warningLevel?.name))
                } ?: emptyList()
                // Each update replaces that position's sectors as a whole instead of merging them.
                obstacleByPos[pos] = sectors
            }
        }

        // IMU calibration state.
        runCatching {
            // The inner runCatching keeps a failing getter from escaping the callback.
            aircraft.flightController?.setIMUStateCallback { imu ->
                runCatching { imuCalibration = imu.calibrationState?.name ?: "NONE" }
            }
        }

        // RC controller battery (separate from aircraft battery) and flight mode switch.
        runCatching { aircraft.remoteController?.setChargeRemainingCallback { b -> rcBatteryPercent = b.remainingChargeInPercent } }
        // Empty text when the hardware state carries no mode-switch position.
        runCatching { aircraft.remoteController?.setHardwareStateCallback { hw -> rcModeSwitch = hw.flightModeSwitch?.name ?: "" } }

        // Remaining space / shots / recording time — one shared callback from the camera.
        runCatching {
            // One callback updates shots, recording time, free space and the card status together.
            aircraft.camera?.setStorageStateCallBack { s ->
                runCatching {
                    // The capture count is converted to Int before it is stored.
                    availableShots = s.availableCaptureCount.toInt()
                    // Remaining recording time in seconds, as reported.
                    availableRecordSeconds = s.availableRecordingTimeInSeconds
                    // Remaining space in MB, as reported.
                    storageRemainingMb = s.remainingSpaceInMB
                    // A card that is not inserted is reported as ABSENT even if it is also flagged
                    // as full.
                    storageStatus = when {
                        // Checked first, so an absent card never shows as FULL.
                        !s.isInserted -> "ABSENT"
                        // Checked only when a card is present.
                        s.isFull -> "FULL"
                        else -> "OK"
                    }
                }
            }
        }

        // Camera recording time and tracked camera mode.
        runCatching {
            // Recording state and the camera's video mode come from the camera's system-state
            // updates.
            aircraft.camera?.setSystemStateCallback { s ->
                recordingVideo = s.isRecording
                // Elapsed time is forced to 0 whenever the camera is not recording.
                recordingElapsedSec = if (s.isRecording) s.currentVideoRecordingTimeInSeconds else 0
                // Guarded so a failing mode read does not break the callback.
                runCatching {
                    // Only RECORD_VIDEO counts as video mode; any other camera mode counts as
                    // photo.
                    val vMode = s.mode == SettingsDefinitions.CameraMode.RECORD_VIDEO
                    // Copies the settings only when the mode changed, and overrides whatever
                    // setCameraVideoMode cached.
                    if (vMode != camera.videoMode) camera = camera.copy(videoMode = vMode)
                }
            }
        }

        // Aircraft diagnostics as "reason — solution" lines.
        runCatching {
            // Each update replaces the whole list; entries without a reason, or whose getters
            // throw, are dropped; for example, reason "X" with solution "Y" becomes "X — Y".
            aircraft.setDiagnosticsInformationCallback { list ->
                droneDiagnostics = list.orEmpty().mapNotNull { d ->
                    runCatching { d.reason?.let { r -> if (d.solution.isNullOrBlank()) r else "$r — ${d.solution}" } }.getOrNull()
                }
            }
        }
    }

    /** One-shot reads of the RTH height, max flight height and max flight radius. */
    private fun pollConfig(aircraft: Aircraft) {
        // Without a flight controller the three limits stay at 0.
        val fc = aircraft.flightController ?: return
        // Each read takes a completion callback; a value arriving later is written to its field on
        // the SDK's thread.
        pollConfigReadInt(PollConfigGoHomeHeight(fc)) { goHomeHeightM = it }
        // Max flight height is read the same way.
        pollConfigReadInt(PollConfigMaxFlightHeight(fc)) { maxHeightM = it }
        // Max flight radius is read the same way.
        pollConfigReadInt(PollConfigMaxFlightRadius(fc)) { maxRadiusM = it }
    }

    /**
     * Wraps an SDK getter so that only a non-null success value reaches onValue.
     */
    private fun pollConfigReadInt(
        read: (CommonCallbacks.CompletionCallbackWith<Int>) -> Unit,
        onValue: (Int) -> Unit,
    ) {
        // Guards against the getter throwing synchronously.
        runCatching {
            // The anonymous callback adapts the SDK interface to the onValue lambda.
            read(object : CommonCallbacks.CompletionCallbackWith<Int> {
                // A null success value is ignored, leaving the field unchanged.
                override fun onSuccess(value: Int?) { if (value != null) onValue(value) }
                // Failures are ignored, so the field keeps its previous value.
                override fun onFailure(error: DJIError) = Unit
            })
        }
    }

    /** ActiveTrack listener kept as a field so it can be removed on disconnect. */
    private val trackListener = ActiveTrackMissionOperatorListener { event ->
        runCatching {
            // A missing state is stored as IDLE, which makes readTracking return null.
            trackState = event.currentState?.name ?: "IDLE"
            // Rectangle and confidence change only when the event carries a tracking state.
            event.trackingState?.let {
                // The rectangle is copied only when a target rectangle is present.
                it.targetRect?.let { r ->
                    tX = r.left
                    // The target's top edge.
                    tY = r.top
                    // Width is taken from the rectangle's own width, not from the caller's
                    // request.
                    tW = r.width()
                    // Height is taken from the rectangle's own height.
                    tH = r.height()
                }
                // Every target state other than the two tracking ones maps to NONE.
                trackConfidence = when (it.state) {
                    // Tracking with high confidence maps to HIGH.
                    ActiveTrackTargetState.TRACKING_WITH_HIGH_CONFIDENCE -> "HIGH"
                    // Tracking with low confidence maps to LOW.
                    ActiveTrackTargetState.TRACKING_WITH_LOW_CONFIDENCE -> "LOW"
                    else -> "NONE"
                }
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private fun logEvent(type: String, message: String) {
        // Timestamps use wall-clock milliseconds, not the monotonic time passed to readTelemetry.
        eventLog.add(AdapterEvent(type, System.currentTimeMillis(), message))
    }

    /**
     * Folds any angle into -180…180, keeping both 180 and -180 as they are.
     */
    private fun normalizeDeg(deg: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so -370 becomes -10 and 540 becomes 180.
        var d = deg % 360.0
        // For example, 190 becomes -170.
        if (d > 180.0) d -= 360.0
        // For example, -190 becomes 170.
        if (d < -180.0) d += 360.0
        // The result lies in -180…180 inclusive.
        return d
    }

    /**
     * Looked up on each call, so commands always go to the aircraft currently known to
     * DjiSdkBootstrap.
     */
    private fun getFlightController(): FlightController? =
        DjiSdkBootstrap.aircraft?.flightController

    /**
     * An exception from the SDK manager or from mission control gives null, which callers report
     * as ActiveTrack being unavailable.
     */
    private fun getActiveTrackOp(): ActiveTrackOperator? =
        runCatching { DJISDKManager.getInstance().missionControl?.activeTrackOperator }.getOrNull()
}
