/*
 * Robolectric tests that drive FlightEngine's jobs through the adapter that BridgeFlavor creates,
 * against a local BridgeServiceStub and a StandInAircraft announced through
 * DjiSdkRegisterCallback. Each test starts with a signed-in owner, a fresh run and the aircraft
 * connected at 41.0, 29.0. Each test ends by stopping the engine, dropping the product, destroying
 * the aircraft and stopping the server. FlightEngine is a single shared object whose state every
 * check reads, so a job is started first and then its effects are polled with until. The effects
 * show in the engine state, on the aircraft or on the server.
 */
package net.torlabex.bridge.flight

import bridgeservice.BridgeServiceStub
import dji.common.camera.SettingsDefinitions
import dji.common.gimbal.GimbalMode
import net.torlabex.bridge.ApiClient
import net.torlabex.bridge.waitReal
import net.torlabex.bridge.core.MissionPackageFile
import net.torlabex.bridge.core.adapter.AdapterConnectionState
import net.torlabex.bridge.core.adapter.SimulatedDroneAdapter
import net.torlabex.bridge.dji.DjiSdkBootstrap
import net.torlabex.bridge.dji.DjiSdkRegisterCallback
import net.torlabex.bridge.flavor.BridgeFlavor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInAircraft

/** The flight jobs on the DJI adapter over the stand-in aircraft, as the Flight screen and the deck call them. */
@RunWith(RobolectricTestRunner::class)
class FlightJobsTest {
    private lateinit var server: BridgeServiceStub
    private lateinit var api: ApiClient
    private lateinit var aircraft: StandInAircraft
    private lateinit var runId: String
    /**
     * A getter rather than a stored value, so every poll reads FlightEngine's latest snapshot
     * instead of the one taken when the test began.
     */
    private val state get() = FlightEngine.state.value

    @Before
    fun connect() {
        BridgeFlavor.bootstrap(RuntimeEnvironment.getApplication()) // as MainActivity does at start
        server = BridgeServiceStub.start()
        // The owner account is used so that shortRoute can plan and approve missions as well as
        // create runs.
        api = ApiClient(server.url).apply { login(BridgeServiceStub.OWNER_EMAIL, BridgeServiceStub.OWNER_PASSWORD) }
        // createRun gives a nullable id; the !! makes setup fail at once if the service refuses
        // the run.
        runId = api.createRun(BridgeServiceStub.PROJECT_ID, BridgeServiceStub.SEED_MISSION_ID, "Test flight", "2026-12-16T10:00:00Z")!!
        aircraft = StandInAircraft()
        // 41.0, 29.0 is also the first waypoint of shortRoute and the home latitude checked after
        // return-to-home.
        aircraft.latitude = 41.0
        aircraft.longitude = 29.0
        DjiSdkRegisterCallback().onProductConnect(aircraft)
    }

    @After
    fun disconnect() {
        // FlightEngine outlives each test, so it is stopped first to keep one test's job from
        // acting on the next test's aircraft or server.
        FlightEngine.stop()
        DjiSdkRegisterCallback().onProductDisconnect()
        aircraft.destroy()
        server.stop()
    }

    /**
     * Waits up to 30 seconds by default; the message lambda is evaluated when it is needed, so a
     * timeout reports the state at that moment rather than at the call.
     */
    private fun until(seconds: Int = 30, what: String = "condition", check: () -> Boolean) =
        waitReal(seconds, { "$what; state: $state" }, check)

    /**
     * Each call builds a new adapter for the default profile, so every job below gets its own
     * instance.
     */
    private fun adapter() = BridgeFlavor.createAdapter(BridgeFlavor.DEFAULT_PROFILE_ID)

    private fun liveAndAirborne() {
        FlightEngine.startLive(api, runId, adapter())
        // Either signal counts as ready: motors already on or the adapter reaching READY.
        until(what = "ready") { state.hud.motorsOn || state.adapterState == AdapterConnectionState.READY }
        FlightEngine.takeOff()
        until(what = "airborne") { aircraft.flying && aircraft.altitude >= 1.0 }
    }

    /** A short route near the aircraft, planned, approved and packaged by the service. */
    private fun shortRoute(): MissionPackageFile {
        // From the aircraft's spot the route goes 0.00018° north, about 20 m (0.00018 × 111,320),
        // then 0.00024° east, about 20 m at 41° latitude (0.00024 × 111,320 × cos 41°).
        val waypoints = listOf(41.0 to 29.0, 41.00018 to 29.0, 41.00018 to 29.00024)
        // planMission returns a result whose mission may be null; the !! fails the test there
        // rather than later at approval.
        val planned = api.planMission("Short route", 5.0, 5.0, waypoints, BridgeFlavor.DEFAULT_PROFILE_ID).mission!!
        assertTrue(api.approveMission(planned.id))
        return MissionPackageFile.parse(api.downloadPackage(planned.id)!!)
    }

    @Test
    fun productConnectAndDisconnectDriveTheAdapter() {
        // The product is dropped first so that the new adapter sees no aircraft and must stay
        // CONNECTING until onProductConnect below.
        DjiSdkRegisterCallback().onProductDisconnect()
        val a = adapter()
        a.connect()
        assertEquals(AdapterConnectionState.CONNECTING, a.state())
        DjiSdkRegisterCallback().onProductConnect(aircraft)
        assertTrue(DjiSdkBootstrap.statusText, DjiSdkBootstrap.statusText.endsWith("connected"))
        until(what = "telemetry") { a.state() == AdapterConnectionState.READY && a.readTelemetry(0).satellites == 12 }
        assertEquals(41.0, a.readTelemetry(0).latitude, 1e-9)
        until(what = "battery") { a.readHud().rcBatteryPercent == 100 && a.readTelemetry(0).batteryPercent == 100.0 }
        DjiSdkRegisterCallback().onProductDisconnect()
        // Losing the product sends the adapter back to CONNECTING, not DISCONNECTED; only the
        // adapter's own disconnect, checked at the end, gives DISCONNECTED.
        assertEquals(AdapterConnectionState.CONNECTING, a.state())
        a.disconnect()

        // The product is present again before b is created, so b connects straight to it.
        DjiSdkRegisterCallback().onProductConnect(aircraft)
        val b = adapter().apply { connect() }
        until(what = "obstacles") { b.readObstacles().isNotEmpty() }
        b.disconnect()
        Thread.sleep(1500) // more than a second of the aircraft's reports
        assertEquals(AdapterConnectionState.DISCONNECTED, b.state())
        // Obstacle readings must be cleared on disconnect, not left over from the last report.
        assertTrue(b.readObstacles().isEmpty())
    }

    @Test
    fun liveSessionStreamsTelemetryAndVideoToTheService() {
        liveAndAirborne()
        // The engine state must show flight as well, not only the aircraft.
        until(what = "HUD") { state.flying && state.hud.motorsOn }
        until(20, "telemetry and video") {
            server.run(runId)!!.telemetry.isNotEmpty() && server.run(runId)!!.video.isNotEmpty()
        }
        // The relay stopped and started at once for the next run, as a new session does, streams under that run alone.
        val next = api.createRun(BridgeServiceStub.PROJECT_ID, BridgeServiceStub.SEED_MISSION_ID, "Next flight", "2026-12-16T11:00:00Z")!!
        // Stopping and restarting the relay by hand stands in for a new session on run next.
        BridgeFlavor.stopVideoRelay()
        BridgeFlavor.startVideoRelay(api, next)
        // This short wait lets frames already sent for the first run land before they are counted.
        Thread.sleep(500)
        val first = server.run(runId)!!.video.size
        until(20, "video of the next run") { server.run(next)!!.video.isNotEmpty() }
        Thread.sleep(2500)
        // After 2.5 s more, the first run's count is unchanged, so no frame of the new relay went
        // to the old run.
        assertEquals(first, server.run(runId)!!.video.size)
        FlightEngine.stop()
        // stop resets the state to a default FlightState.
        assertEquals(FlightEngine.FlightState(), state)
        Thread.sleep(500)
        val stored = server.run(next)!!.video.size
        Thread.sleep(3000)
        // Over 3 s no more video reaches run next, so FlightEngine.stop also ended the relay
        // started above.
        assertEquals(stored, server.run(next)!!.video.size)
    }

    @Test
    fun guidedMissionOnTheSimulatorPausesResumesAndCompletes() {
        val route = shortRoute()
        // Latitude 0 puts the aircraft far off the route, so reaching 41.0 shows that the
        // simulator start moved it to the route start.
        aircraft.latitude = 0.0
        FlightEngine.flyMission(api, route, runId, adapter(), useSimulator = true)
        until(what = "simulator at the route start") { aircraft.simulatorActive && aircraft.latitude == 41.0 }
        until(what = "enroute") { state.phase == "ENROUTE" }
        // pauseGuided and resumeGuided are the guided-route calls, shown through the phase going
        // from ENROUTE to HOLD and back on to DONE.
        FlightEngine.pauseGuided()
        until(what = "hold") { state.phase == "HOLD" }
        FlightEngine.resumeGuided()
        until(40, "done") { state.phase == "DONE" }
        assertEquals(100.0, state.progressPercent, 1e-9)
        FlightEngine.land()
        // Finished means the job ended and the state kept its runId, not that it was reset to
        // defaults.
        until(40, "finished") { !state.running && state.runId == runId }
        assertFalse(aircraft.flying)
        assertTrue(server.run(runId)!!.telemetry.isNotEmpty())
        // The telemetry on the server is expected to be counted in state.uploaded.
        assertTrue(state.uploaded > 0)
    }

    @Test
    fun guidedMissionWithoutTheSimulatorReleasesControlAndReturnsHome() {
        FlightEngine.flyMission(api, shortRoute(), runId, adapter(), useSimulator = false)
        until(what = "enroute") { state.phase == "ENROUTE" && aircraft.virtualSticks }
        assertFalse(aircraft.simulatorActive)
        FlightEngine.releaseControl()
        until(what = "sticks released") { !aircraft.virtualSticks }
        // Releasing control also clears the guided flag in the engine state.
        assertFalse(state.guided)
        FlightEngine.returnHome()
        // Either the HUD flag or the adapter state is accepted as proof that return-to-home began.
        until(what = "going home") { state.hud.goingHome || state.adapterState == AdapterConnectionState.RETURNING_HOME }
        until(60, "home") { !aircraft.flying }
        // A tolerance of 1e-5° is about 1.1 m of latitude around the home at 41.0.
        assertEquals(41.0, aircraft.latitude, 1e-5)

        // Released during the take-off, the mission leaves the sticks to the pilot.
        FlightEngine.flyMission(api, shortRoute(), runId, adapter(), useSimulator = false)
        // Released before the aircraft is even airborne.
        FlightEngine.releaseControl()
        until(what = "airborne again") { aircraft.flying && aircraft.altitude >= 1.0 }
        // This pause gives the mission a second after take-off in which it could still take the
        // sticks; they must stay off.
        Thread.sleep(1000)
        assertFalse(aircraft.virtualSticks)
    }

    @Test
    fun holdAndResumePauseTheGuidedRoute() {
        FlightEngine.flyMission(api, shortRoute(), runId, adapter(), useSimulator = false)
        until(what = "enroute") { state.phase == "ENROUTE" }
        // hold and resume reach the same HOLD phase as pauseGuided and resumeGuided do above.
        FlightEngine.hold()
        until(what = "hold") { state.phase == "HOLD" }
        FlightEngine.resume()
        until(40, "done") { state.phase == "DONE" }
    }

    @Test
    fun axisCheckTakesOffMeasuresAndLands() {
        // The job flies on the simulator, as the check below shows, and ends by landing itself and
        // turning the simulator off.
        FlightEngine.axisCheck(adapter(), 41.0, 29.0)
        until(what = "airborne") { aircraft.simulatorActive && aircraft.flying }
        until(60, "verdict") { !state.running && !aircraft.flying }
        // The message is also the assertion text, so a failing verdict shows what the job
        // reported.
        assertTrue(state.message!!, state.message!!.contains("Landing."))
        assertFalse(aircraft.simulatorActive)
    }

    @Test
    fun cameraSettingsAndCaptureAreReadBack() {
        FlightEngine.startLive(api, runId, adapter())
        // Camera work needs only a READY adapter; no take-off is done.
        until { state.adapterState == AdapterConnectionState.READY }
        FlightEngine.shootPhoto()
        until(what = "photo") { aircraft.camera.files.size == 1 }
        FlightEngine.setIso("ISO_400")
        // Taking the last of the reported shutter values works whatever list the adapter offers.
        FlightEngine.setShutter(state.cameraCaps.shutterValues.last())
        FlightEngine.setExposureMode("MANUAL")
        FlightEngine.setExposureCompensation("P_1_0")
        FlightEngine.setWhiteBalance("SUNNY")
        FlightEngine.setFileFormat("RAW")
        FlightEngine.setColorMode(state.cameraCaps.colorModes.last())
        until(what = "settings") { state.cameraSettings.iso == "ISO_400" && state.cameraSettings.fileFormat == "RAW" && state.cameraSettings.whiteBalance == "SUNNY" }
        assertEquals(SettingsDefinitions.ISO.ISO_400, aircraft.camera.iso)
        assertEquals(SettingsDefinitions.ExposureMode.MANUAL, aircraft.camera.exposureMode)
        assertEquals(SettingsDefinitions.PhotoFileFormat.RAW, aircraft.camera.fileFormat)
        FlightEngine.setCameraVideoMode(true)
        until(what = "video mode") { state.cameraSettings.videoMode }
        FlightEngine.setVideoResolution("FHD/60")
        until(what = "resolution") { state.cameraSettings.resFps == "FHD/60" }
        FlightEngine.setRecordingVideo(true)
        until(what = "recording") { state.recordingVideo && state.hud.recordingVideo }
        FlightEngine.setRecordingVideo(false)
        // The photo above plus the saved clip make 2 files.
        until(what = "clip saved") { !state.hud.recordingVideo && aircraft.camera.files.size == 2 }
    }

    @Test
    fun gimbalSafetyLimitsAndHomeReachTheAircraft() {
        liveAndAirborne()
        FlightEngine.setGimbalPitch(-45.0)
        // The pitch must reach both the aircraft and the HUD report.
        until(what = "pitch") { aircraft.gimbalPitch == -45.0 && state.hud.gimbalPitchDeg == -45.0 }
        FlightEngine.setGimbalMode(true)
        until(what = "fpv") { aircraft.gimbalMode == GimbalMode.FPV }
        FlightEngine.recenterGimbal()
        until(what = "recenter") { aircraft.gimbalPitch == 0.0 }
        FlightEngine.setRthAltitude(60)
        FlightEngine.setMaxHeight(250)
        FlightEngine.setMaxRadius(1000, true)
        until(what = "limits") { state.hud.goHomeHeightM == 60 && state.hud.maxHeightM == 250 && state.hud.maxRadiusM == 1000 }
        assertTrue(aircraft.maxRadiusEnabled)
        // 0.0002° north is about 22 m (0.0002 × 111,320), so the new home differs from the
        // take-off point.
        aircraft.latitude = 41.0002
        FlightEngine.setHomeToAircraft()
        until(what = "home") { aircraft.homeLatitude == 41.0002 }
    }

    @Test
    fun diagnosticsAndTheMediaProbeReport() {
        FlightEngine.startLive(api, runId, adapter())
        until { state.adapterState == AdapterConnectionState.READY }
        FlightEngine.probeMedia()
        until(what = "probe") { state.message == "Media probe: WORKS — 0 files. Newest: " }
        until(what = "diagnostics") { state.hud.compassState.isNotEmpty() && !state.hud.imuPreheating && state.hud.diagnostics.isEmpty() }
    }

    @Test
    fun aRocketShotClimbsAndAStoppedShotHovers() {
        liveAndAirborne()
        FlightEngine.startShot("ROCKET")
        // Progress above 0.2 shows that the shot is running and not only accepted.
        until(what = "shot") { state.shotName == "ROCKET" && state.shotProgress > 0.2 }
        FlightEngine.stopShot()
        until(what = "stopped") { state.shotName == null && state.message == "Shot stopped — hovering." }
        val height = aircraft.altitude
        Thread.sleep(1500)
        // Within 0.5 m over 1.5 s counts as hovering after the stop.
        assertEquals(height, aircraft.altitude, 0.5)
        FlightEngine.startShot("ROCKET")
        // Run to the end, the rocket shot clears itself and leaves the aircraft above 20 m.
        until(60, "rocket done") { state.shotName == null && aircraft.altitude > 20 }
    }

    @Test
    fun activeTrackFollowsSwitchesModeAndStopsAndTheObstacleRingShowsSectors() {
        liveAndAirborne()
        FlightEngine.startActiveTrack(0.4f, 0.4f, 0.2f, 0.2f, "TRACE")
        // A new track waits for confirmation; it follows only after acceptActiveTrack.
        until(what = "confirm") { state.tracking?.awaitingConfirm == true }
        FlightEngine.acceptActiveTrack()
        until(what = "following") { state.tracking?.state == "AIRCRAFT_FOLLOWING" }
        FlightEngine.setActiveTrackMode("SPOTLIGHT")
        until(what = "spotlight") { state.tracking?.mode == "SPOTLIGHT" }
        FlightEngine.stopActiveTrack()
        until(what = "idle") { state.tracking?.active != true }
        FlightEngine.startActiveTrack(0.4f, 0.4f, 0.2f, 0.2f, "TRACE")
        until(what = "confirm again") { state.tracking?.awaitingConfirm == true }
        FlightEngine.rejectActiveTrack()
        until(what = "rejected") { state.tracking?.active != true }

        aircraft.noseObstacleM = 3f
        until(what = "obstacles") { state.obstacles.any { it.position == "NOSE" && it.distanceM <= 3f } }
    }

    @Test
    fun theForegroundServicePostsItsNotificationAndStopsTheEngineWhenDestroyed() {
        // startCommand with flags 0 and start id 1 is what makes the service post its foreground
        // notification.
        val service = Robolectric.buildService(FlightForegroundService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Aerial Link", shadowOf(notification).contentTitle)
        FlightEngine.startLive(api, runId, adapter())
        assertTrue(state.running)
        service.destroy()
        // Destroying the service stops the engine, which is seen as the state reset to defaults.
        assertEquals(FlightEngine.FlightState(), state)
    }

    @Test
    fun aScriptedMissionOnTheMockAdapterHoldsResumesAndCompletes() {
        val route = shortRoute()
        // This start takes no adapter; the adapter states that follow show the scripted mission
        // running.
        FlightEngine.start(api, route, runId)
        until(what = "executing") { state.adapterState == AdapterConnectionState.EXECUTING }
        FlightEngine.hold()
        until(what = "holding") { state.adapterState == AdapterConnectionState.HOLDING }
        FlightEngine.resume()
        until(40, "completed") { !state.running && state.runId == runId }
        // A completed scripted mission leaves the adapter READY.
        assertEquals(AdapterConnectionState.READY, state.adapterState)
        assertTrue(server.run(runId)!!.telemetry.isNotEmpty())

        FlightEngine.start(api, route, runId)
        FlightEngine.returnHome()
        // returnHome right after start ends the job at once, so running is already false without
        // waiting.
        assertFalse(state.running)
    }

    @Test
    fun theSimulatedAdapterIsFlownByGuidance() {
        // The simulated adapter is passed in directly, and guidance alone must fly it to DONE.
        FlightEngine.flyMission(api, shortRoute(), runId, SimulatedDroneAdapter(BridgeFlavor.DEFAULT_PROFILE_ID), useSimulator = false)
        until(60, "done") { state.phase == "DONE" }
        FlightEngine.land()
        until(60, "landed") { !state.running && state.runId == runId }
    }
}
