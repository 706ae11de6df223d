package net.torlabex.bridge.flight

import android.os.SystemClock

import kotlin.math.hypot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import net.torlabex.bridge.ApiClient
import net.torlabex.bridge.core.MissionPackageFile
import net.torlabex.bridge.core.adapter.AdapterConnectionState
import net.torlabex.bridge.core.adapter.CameraCapabilities
import net.torlabex.bridge.core.adapter.CameraSettings
import net.torlabex.bridge.core.adapter.DroneAdapter
import net.torlabex.bridge.core.adapter.HudSnapshot
import net.torlabex.bridge.core.adapter.MockDroneAdapter
import net.torlabex.bridge.core.adapter.ObstacleSector
import net.torlabex.bridge.core.adapter.TrackingState
import net.torlabex.bridge.core.guidance.Geo
import net.torlabex.bridge.core.guidance.ShotGuidance
import net.torlabex.bridge.core.guidance.ShotType
import net.torlabex.bridge.core.guidance.VirtualStickGuidance
import net.torlabex.bridge.core.telemetry.TelemetryQueue
import net.torlabex.bridge.flavor.BridgeFlavor

/**
 * Drives a flight session over a [DroneAdapter] and publishes its
 * [FlightState].
 */
object FlightEngine {

    /** Sentinel a successful adapter callback resolves to inside [adapterCall]. */
    internal const val CALL_OK = "\u0000OK"

    data class FlightState(
        val running: Boolean = false,
        val adapterState: AdapterConnectionState = AdapterConnectionState.DISCONNECTED,
        val elapsedS: Double = 0.0,
        val durationS: Double = 0.0,
        val altitudeM: Double = 0.0,
        val batteryPercent: Double = 100.0,
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val satellites: Int = 0,
        val linkQualityPercent: Double = 0.0,
        val queued: Int = 0,
        val uploaded: Int = 0,
        val runId: String? = null,
        /** True while the engine flies the mission itself over virtual sticks. */
        val guided: Boolean = false,
        /** Guidance phase name (GUIDED missions only). */
        val phase: String? = null,
        /** Mission completion 0..100 (GUIDED missions only). */
        val progressPercent: Double = 0.0,
        /** Airborne state (motors spinning / on the ground). */
        val flying: Boolean = false,
        /** Aircraft-reported video recording state. */
        val recordingVideo: Boolean = false,
        val message: String? = null,
        /** Operator-HUD snapshot from the adapter. */
        val hud: HudSnapshot = HudSnapshot(),
        /** Camera features the adapter reports exist. */
        val cameraCaps: CameraCapabilities = CameraCapabilities(),
        /** Latest read-back of the camera state (operator confirmation). */
        val cameraSettings: CameraSettings = CameraSettings(),
        /** Active tracking / POI designation (null = none). */
        val tracking: TrackingState? = null,
        /** Obstacle sectors (empty when nothing is active). */
        val obstacles: List<ObstacleSector> = emptyList(),
        /** Name of the scripted shot currently flying, if any. */
        val shotName: String? = null,
        val shotProgress: Double = 0.0,
    )

    internal val _state = MutableStateFlow(FlightState())
    val state: StateFlow<FlightState> = _state

    private var adapter: DroneAdapter? = null
    private var tick: Job? = null
    private var trackTick: Job? = null
    private var shotTick: Job? = null

    @Volatile internal var guidanceActive: Boolean = false
    /**
     * Written from the tick coroutine and from the capture callback, which need not share a
     * thread.
     */
    @Volatile internal var frameBusy: Boolean = false
    private var guidance: VirtualStickGuidance? = null
    /**
     * SupervisorJob keeps a failing job (sampler, tick or shot) from cancelling its siblings.
     * Adapter and upload calls run on the IO pool.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Light 2 Hz health sampler — runs for every session type. */
    private fun startSampler(a: DroneAdapter) {
        trackTick?.cancel()
        trackTick = scope.launch {
            launch { sampleTrackingAndObstacles(a) } // 120 ms tracking/obstacle sampler
            while (isActive) {
                val now = SystemClock.elapsedRealtime()
                val tel = runCatching { a.readTelemetry(now) }.getOrNull()
                val hud = runCatching { a.readHud() }.getOrNull()
                val tracking = runCatching { a.readTracking() }.getOrNull()
                // Each telemetry and HUD field keeps its previous value when its read throws.
                // Tracking is the exception: it becomes null on a failed read. The copy is made
                // from the latest state, so a field set meanwhile by a callback is kept.
                _state.update { s -> s.copy(
                    adapterState = a.state(),
                    recordingVideo = hud?.recordingVideo ?: s.recordingVideo,
                    hud = hud ?: s.hud,
                    tracking = tracking,
                    batteryPercent = tel?.batteryPercent ?: s.batteryPercent,
                    altitudeM = tel?.altitudeM ?: s.altitudeM,
                    satellites = tel?.satellites ?: s.satellites,
                    linkQualityPercent =
                        tel?.linkQualityPercent ?: s.linkQualityPercent,
                    flying = tel?.flying ?: s.flying,
                    latitude = tel?.latitude ?: s.latitude,
                    longitude = tel?.longitude ?: s.longitude,
                ) }
                // 500 ms gives the 2 Hz sampling rate.
                delay(500)
            }
        }
    }

    // ═══ Start ═══════════════════════════════════════════════════════

    /**
     * Starts a scripted flight of [missionPackage] on [droneAdapter]
     * ([MockDroneAdapter] by default).
     */
    fun start(
        api: ApiClient,
        missionPackage: MissionPackageFile,
        runId: String,
        droneAdapter: DroneAdapter = MockDroneAdapter(missionPackage.capabilityProfileId),
    ) {
        // Tears down any previous session and resets the state before the new adapter is
        // connected.
        stop()
        droneAdapter.connect()
        droneAdapter.loadMission(missionPackage)
        droneAdapter.startMission()
        adapter = droneAdapter

        _state.value = FlightState(
            running = true,
            adapterState = droneAdapter.state(),
            durationS = missionPackage.durationS,
            runId = runId,
            cameraCaps = droneAdapter.cameraCapabilities(),
            cameraSettings = droneAdapter.cameraSettings(),
        )
        // stopWhenReady = true lets the loop end itself once the adapter reports READY.
        tick = loop(api, runId, droneAdapter, stopWhenReady = true)
        startSampler(droneAdapter)
    }

    /**
     * Live aircraft session: connects [droneAdapter], streams telemetry
     * under [runId] and relays the aircraft's video.
     *
     * @param recording non-null ⇒ session-scoped flight recording.
     */
    fun startLive(
        api: ApiClient,
        runId: String,
        droneAdapter: DroneAdapter,
        recording: FlightStore.FlightRecording? = null,
    ) {
        stop()
        droneAdapter.connect()
        adapter = droneAdapter
        _state.value = FlightState(
            running = true,
            adapterState = droneAdapter.state(),
            runId = runId,
            cameraCaps = droneAdapter.cameraCapabilities(),
            cameraSettings = droneAdapter.cameraSettings(),
        )
        tick = loop(api, runId, droneAdapter, stopWhenReady = false, recording = recording)
        startSampler(droneAdapter)
        BridgeFlavor.startVideoRelay(api, runId)
    }

    /**
     * Flies [missionPackage] itself over virtual sticks, optionally on
     * the aircraft's simulator, and relays the aircraft's video.
     */
    fun flyMission(
        api: ApiClient,
        missionPackage: MissionPackageFile,
        runId: String,
        droneAdapter: DroneAdapter,
        useSimulator: Boolean,
    ) {
        stop()
        droneAdapter.connect()
        // A failed loadMission is ignored, because guidance flies missionPackage.trajectory
        // itself.
        runCatching { droneAdapter.loadMission(missionPackage) }
        adapter = droneAdapter
        val g = VirtualStickGuidance(missionPackage.trajectory)
        guidance = g
        guidanceActive = true
        BridgeFlavor.startVideoRelay(api, runId)
        _state.value = FlightState(
            running = true,
            adapterState = droneAdapter.state(),
            durationS = missionPackage.durationS,
            runId = runId,
            guided = true,
            phase = g.phase().name,
            cameraCaps = droneAdapter.cameraCapabilities(),
            cameraSettings = droneAdapter.cameraSettings(),
        )
        // Started after the new state, as in start and startLive, so its first copy keeps runId.
        startSampler(droneAdapter)
        tick = scope.launch { flyGuidedMission(useSimulator, missionPackage, api, runId, droneAdapter, g) }
    }

    /** Pauses a GUIDED package mission. */
    fun pauseGuided() = guidance?.hold() ?: Unit

    /** Resume a paused GUIDED mission where it left off. */
    fun resumeGuided() = guidance?.resume() ?: Unit

    /**
     * Stops the engine's own control: cancels any shot, releases guided
     * control and leaves the aircraft to the RC.
     */
    fun releaseControl() {
        // Clearing guidanceActive lets startShot accept a new shot. The guidance object itself
        // stays set until stop().
        guidanceActive = false
        shotTick?.cancel()
        adapter?.disableGuidedControl(
            { err -> err?.let { post(it) } },
        )
        post("Control released — the RC has the aircraft.")
        _state.update { it.copy(guided = false) }
    }

    /** Take-off on the pilot's tap; errors surface on the status line. */
    fun takeOff() {
        val a = adapter
        if (a != null) a.takeOff(TakeOffNotice) else post("No aircraft session — start the flight first.")
    }

    fun land() {
        guidanceActive = false
        shotTick?.cancel()
        adapter?.disableGuidedControl(
            { err -> err?.let { post(it) } },
        )
        adapter?.land(LandReportCallback)
    }

    /** Single photo at the aircraft's current camera setting. */
    fun shootPhoto() {
        adapter?.let { net.torlabex.bridge.flight.shootPhoto(it) }
    }

    /** Start/stop video on the aircraft itself. */
    fun setRecordingVideo(on: Boolean) {
        // The state changes only when the adapter confirms. The sampler later overwrites it with
        // the HUD's recordingVideo reading.
        adapter?.let { net.torlabex.bridge.flight.setRecordingVideo(on, it) }
    }

    /** Gimbal tilt in degrees (0 level … -90 nadir). */
    fun setGimbalPitch(pitchDeg: Double) {
        adapter?.setGimbalPitch(pitchDeg) { err -> err?.let { post(it) } }
    }

    /**
     * On success the settings are re-read from the adapter, so the state shows the aircraft's
     * read-back rather than the requested value.
     */
    private fun cameraCommand(block: DroneAdapter.((String?) -> Unit) -> Unit) {
        // post returns Unit, which lets the early return double as the status message.
        val a = adapter ?: return post("No aircraft session — start the flight first.")
        a.block { err ->
            if (err != null) post(err) else {
                _state.update { it.copy(cameraSettings = a.cameraSettings()) }
            }
        }
    }

    /** Camera mode; `true` = video, `false` = photo. */
    fun setCameraVideoMode(video: Boolean) = cameraCommand(SetCameraVideoModeAction(video))

    fun setIso(value: String) = cameraCommand { onResult -> setIso(value, onResult) }

    fun setShutter(value: String) = cameraCommand { onResult -> setShutter(value, onResult) }

    fun setExposureMode(value: String) = cameraCommand { onResult -> setExposureMode(value, onResult) }

    fun setExposureCompensation(value: String) =
        cameraCommand(SetExposureCompensationAction(value))

    fun setWhiteBalance(preset: String) = cameraCommand { onResult -> setWhiteBalance(preset, onResult) }

    /** Capture file format. */
    fun setFileFormat(value: String) = cameraCommand { onResult -> setFileFormat(value, onResult) }

    /** Video resolution and frame rate. */
    fun setVideoResolution(resFps: String) = cameraCommand { onResult -> setVideoResolution(resFps, onResult) }

    fun setColorMode(value: String) = cameraCommand(SetColorModeAction(value))

    /** true = FPV, false = follow. */
    fun setGimbalMode(fpv: Boolean) = adapter?.let { net.torlabex.bridge.flight.setGimbalMode(fpv, it) } ?: Unit

    /** Re-centres the gimbal. */
    fun recenterGimbal() = adapter?.recenterGimbal(RecenterGimbalCallback) ?: Unit

    /** Return-to-home altitude in metres. */
    fun setRthAltitude(meters: Int) = adapter?.let { net.torlabex.bridge.flight.setRthAltitude(meters, it) } ?: Unit

    /** Global max altitude in metres. */
    fun setMaxHeight(meters: Int) = adapter?.let { net.torlabex.bridge.flight.setMaxHeight(meters, it) } ?: Unit

    /** Max flight radius from home; `enabled=false` removes the cap. */
    fun setMaxRadius(meters: Int, enabled: Boolean) =
        adapter?.let { net.torlabex.bridge.flight.setMaxRadius(meters, enabled, it) } ?: Unit

    /** Set the return-to-home point to the aircraft's current position. */
    fun setHomeToAircraft() = adapter?.let { net.torlabex.bridge.flight.setHomeToAircraft(it) } ?: Unit

    // ── Tracking ─────────────────────────────────────────────────────

    /** ActiveTrack on the normalised screen bbox. */
    fun startActiveTrack(x: Float, y: Float, w: Float, h: Float, mode: String) {
        val a = adapter ?: return post("No aircraft session — start the flight first.")
        net.torlabex.bridge.flight.startActiveTrack(x, y, w, h, mode, a)
    }

    /** Confirms the proposed track target. */
    fun acceptActiveTrack() = adapter?.acceptActiveTrack(ActiveTrackCallback()) ?: Unit

    /** Rejects the proposed track target. */
    fun rejectActiveTrack() = adapter?.rejectActiveTrack { err -> err?.let { post(it) } } ?: Unit

    fun stopActiveTrack() = adapter?.stopActiveTrack(StopActiveTrackNotice) ?: Unit

    fun setActiveTrackMode(mode: String) =
        adapter?.setActiveTrackMode(mode, SetActiveTrackModeCallback) ?: Unit

    /**
     * Runs a scripted shot from the aircraft's current position. The
     * aircraft must be airborne and no guided mission or other shot may
     * be running.
     */
    fun startShot(type: String) {
        val a = adapter ?: return post("No aircraft session — start the flight first.")
        // Shots and guided missions both drive sendVelocity, so only one may run at a time.
        if (guidanceActive) return post("A guided mission is flying — stop it first.")
        if (shotTick?.isActive == true) return post("A shot is already running — stop it first.")
        // valueOf throws on an unknown name, and that is turned into an "Unknown shot." message.
        val shot = runCatching { ShotType.valueOf(type) }.getOrNull()
            ?: return post("Unknown shot.")
        val t = a.readTelemetry(SystemClock.elapsedRealtime())
        if (!t.flying) return post("Shots need the aircraft airborne — take off first.")
        // The shot is anchored at the aircraft's position when it starts and at the heading the
        // HUD reports.
        val g = ShotGuidance(shot, t.latitude, t.longitude, t.altitudeM,
            a.readHud().headingDeg)
        shotTick = scope.launch { runShot(type, a, g) }
    }

    /** Probes the aircraft's media storage. */
    fun probeMedia() {
        val a = adapter
        if (a != null) a.probeMedia(ProbeMediaCallback) else post("No aircraft session — start the flight first.")
    }

    /** Stop the active shot; the aircraft hovers. */
    fun stopShot() {
        if (shotTick?.isActive == true) {
            shotTick?.cancel()
            adapter?.disableGuidedControl(
                { err -> err?.let { post(it) } },
            )
            // runShot clears the shot fields only once the cancelled coroutine unwinds, so they
            // are cleared here at once as well.
            _state.update { it.copy(shotName = null, shotProgress = 0.0) }
            post("Shot stopped — hovering.")
        }
    }

    // ── Axis check ───────────────────────────────────────────────────

    /**
     * Runs a simulator axis check on [droneAdapter] near [latitude] /
     * [longitude]: takes off, a +north run at 2 m/s for 3 s, then a
     * verdict on where the aircraft went, and lands.
     */
    fun axisCheck(droneAdapter: DroneAdapter, latitude: Double, longitude: Double) {
        stop()
        droneAdapter.connect()
        adapter = droneAdapter
        _state.value = FlightState(
            running = true,
            adapterState = droneAdapter.state(),
            message = "Axis check: starting the simulator…",
        )
        tick = scope.launch { net.torlabex.bridge.flight.axisCheck(droneAdapter, latitude, longitude) }
    }

    /**
     * Claims guided control and measures one +north run. Returns the
     * operator-facing verdict line.
     */
    internal suspend fun measureAxes(droneAdapter: DroneAdapter): String {
        // Any non-null result is a rejection reason or "timed out". The check ends there without
        // sending velocity.
        adapterCall(EnableGuidedControlAction(droneAdapter))
            ?.let { return "Axis check: guided control rejected ($it)." }

        val start = droneAdapter.readTelemetry(SystemClock.elapsedRealtime())
        val speed = 2.0
        // 30 × 100 ms ≈ 3 s at 2 m/s, so about 6 m of travel north is expected. The 1 m floor
        // below sits well under that.
        repeat(30) { // 3 s @ 10 Hz
            droneAdapter.sendVelocity(speed, 0.0, 0.0, 0.0)
            val t = droneAdapter.readTelemetry(SystemClock.elapsedRealtime())
            _state.update { it.copy(
                altitudeM = t.altitudeM, latitude = t.latitude,
                longitude = t.longitude, flying = t.flying,
            ) }
            delay(100)
        }
        // The aircraft is stopped before the end position is read, so the offset covers the full
        // run.
        droneAdapter.sendVelocity(0.0, 0.0, 0.0, 0.0)
        val end = droneAdapter.readTelemetry(SystemClock.elapsedRealtime())

        // The landing result is not checked; the verdict depends only on the measured offset.
        adapterCall { done -> droneAdapter.land(done) }

        val north = Geo.northOffsetM(start.latitude, end.latitude)
        val east = Geo.eastOffsetM(start.latitude, start.longitude, end.longitude)
        val moved = hypot(north, east)
        if (moved < 1.0) return "Axis check: aircraft barely moved (${"%.1f".format(moved)} m) ✗ — do not fly."
        val bearing = Geo.bearingDeg(north, east)
        // Only a bearing strictly between -20° and 20° of the commanded north counts as correct
        // mapping.
        return "Axis check: north command moved the aircraft bearing ${bearing.toInt()}° " +
            if (bearing > -20.0 && bearing < 20.0) "✓ mapping is correct." else "✗ WRONG — do not fly, report this."
    }

    /**
     * Pauses: a guided mission via [pauseGuided], otherwise the adapter
     * while it is executing a mission.
     */
    fun hold() {
        // The guidance object decides the branch, even after releaseControl. An adapter mission is
        // only held while it is EXECUTING.
        if (guidance != null) pauseGuided()
        else adapter?.takeIf { it.state() == AdapterConnectionState.EXECUTING }?.hold()
    }

    /** Resume after [hold]: a guided mission, or a held mock mission. */
    fun resume() {
        // Only a held MockDroneAdapter mission resumes here; other adapters are not resumed by
        // this branch.
        if (guidance != null) resumeGuided()
        else (adapter as? MockDroneAdapter)
            ?.takeIf { it.state() == AdapterConnectionState.HOLDING }
            ?.resume(SystemClock.elapsedRealtime())
    }

    fun returnHome() {
        guidanceActive = false
        shotTick?.cancel()
        adapter?.disableGuidedControl(
            { err -> err?.let { post(it) } },
        )
        adapter?.returnHome()
        // For the mock adapter, return-home ends the session locally. For other adapters the loop
        // keeps streaming.
        if (adapter is MockDroneAdapter) {
            _state.update { it.copy(running = false) }
            tick?.cancel()
        }
    }

    /**
     * Ends the session: cancels all jobs, stops the video relay,
     * releases guided control, stops the simulator and disconnects.
     */
    fun stop() {
        // Jobs are cancelled before the adapter is released. Each adapter teardown call is wrapped
        // so one failure cannot skip the rest.
        guidanceActive = false
        tick?.cancel()
        trackTick?.cancel(); trackTick = null
        shotTick?.cancel(); shotTick = null
        BridgeFlavor.stopVideoRelay()
        adapter?.let {
            runCatching { it.disableGuidedControl(StopDisableGuidedControlCallback) }
            runCatching { it.stopSimulator(StopSimulatorCallback) }
            runCatching { it.disconnect() }
        }
        adapter = null
        guidance = null
        _state.value = FlightState()
    }

    // ═══ Internal ════════════════════════════════════════════════════

    internal fun post(message: String) {
        _state.update { it.copy(message = message) }
    }

    /** Posts one captured frame unless the previous one is still in flight. */
    internal fun postFrameIfIdle(api: ApiClient, runId: String) {
        // The flag is set before the capture starts and cleared in the callback. This happens
        // whether or not a frame came back or the upload threw, so at most one frame post is in
        // flight.
        if (frameBusy) return
        frameBusy = true
        BridgeFlavor.captureFrame(PostFrameCallback(api, runId))
    }

    /**
     * Runs one callback-style adapter command and waits up to 15 s for
     * it. Returns null on success, otherwise the error or "timed out".
     */
    internal suspend fun adapterCall(block: ((String?) -> Unit) -> Unit): String? {
        // A success cannot be signalled as null, because withTimeoutOrNull already uses null for a
        // timeout. A successful callback therefore resolves to the CALL_OK sentinel, and that is
        // mapped back to null on the way out.
        val result = withTimeoutOrNull(15_000) {
            // adapterCallResult drops a callback that arrives after the 15 s timeout or after
            // cancellation, and also a second callback, so the continuation is resumed at most
            // once.
            adapterCallResult(block)
        } ?: return "timed out"
        return if (result != CALL_OK) result else null
    }

    /** Drains the queue and marks the run finished. */
    internal suspend fun finish(queue: TelemetryQueue, uploadedSoFar: Int, api: ApiClient, runId: String) {
        // Final flush of whatever is still queued. The sampler and the adapter connection keep
        // running until stop().
        val total = uploadedSoFar + queue.flush { payload ->
            runCatching { api.postTelemetry(runId, payload) }.onFailure {
                post("Upload paused — retrying (queue safe).")
            }.getOrDefault(false)
        }
        _state.update { it.copy(
            running = false,
            queued = queue.size,
            uploaded = total,
            guided = false,
        ) }
    }

    /**
     * @param stopWhenReady true for the scripted mock package: stop the
     *   tick loop once the adapter reports READY (a last flush follows).
     *   Live sessions (startLive) stop only when the adapter reports FAULTED.
     */
    private fun loop(api: ApiClient, runId: String, droneAdapter: DroneAdapter,
                     stopWhenReady: Boolean,
                     recording: FlightStore.FlightRecording? = null): Job = scope.launch {
        telemetryLoop(droneAdapter, recording, api, runId, autoFinish = stopWhenReady)
    }
}
