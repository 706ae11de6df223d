/*
 * Flies through the Flight and QuickFlight UI, with a StandInAircraft connected through the
 * registration callback before each test; after each test FlightEngine is stopped and the aircraft
 * is disconnected and destroyed. Tests tap controls and then poll with until, reading
 * FlightEngine's state flow and the aircraft's own fields as commands take effect. The two full
 * flights end by checking that the engine is back at a default FlightState and that the server
 * holds telemetry for the run.
 */
package net.torlabex.bridge

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeDown
import dji.common.camera.SettingsDefinitions
import kotlin.math.roundToInt
import net.torlabex.bridge.core.PreflightChecklist
import net.torlabex.bridge.core.adapter.AdapterConnectionState
import net.torlabex.bridge.dji.DjiSdkRegisterCallback
import net.torlabex.bridge.flight.FlightEngine
import net.torlabex.bridge.flight.FlightStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import standin.StandInAircraft

/** The Flight and QuickFlight screens and the flight deck, clicked as a pilot would, over the DJI stand-in. */
class FlightScreenTest : AppUiTest() {
    private val aircraft = StandInAircraft()
    /**
     * Read fresh on each access, so until lambdas always see the latest state.
     */
    private val state get() = FlightEngine.state.value

    @Before
    fun connectAircraft() = DjiSdkRegisterCallback().onProductConnect(aircraft)

    @After
    fun disconnectAircraft() {
        FlightEngine.stop()
        DjiSdkRegisterCallback().onProductDisconnect()
        aircraft.destroy()
    }

    @Test
    fun theFlightScreenFliesTheMissionOnTheSimulatorAndEndsWithASummary() {
        openSeedMission()
        click("Preflight")
        waitFor(PreflightChecklist.items.first().label)
        tickChecklist()
        click("Confirm")
        waitFor("Take off mission")
        // Without an aircraft the takeoff must fail and leave the screen on the flight, with no
        // summary.
        DjiSdkRegisterCallback().onProductDisconnect()
        click("Take off mission")
        click("Confirm takeoff")
        waitFor("Takeoff failed: No aircraft connected.")
        assertTrue(shown("Take off mission") && !shown("Flight ended") && !shown("Mission complete"))
        connectAircraft()
        click("Start live")
        until(what = "live") { state.running && state.adapterState == AdapterConnectionState.READY }
        click("Take off mission")
        waitFor("Confirm takeoff")
        // The simulator is switched on before confirming; the next check requires it to be active,
        // with the aircraft flying under guidance.
        click("Simulator · OFF")
        click("Confirm takeoff")
        until(what = "airborne on the simulator") { aircraft.simulatorActive && aircraft.flying && state.guided }
        click("Pause guided")
        until(what = "paused") { state.phase == "HOLD" }
        click("Resume guided")
        until(what = "resumed") { state.phase != "HOLD" }
        click("Release")
        until(what = "released") { !aircraft.virtualSticks && !state.guided }
        click("Land")
        // Either summary wording is accepted, so the test does not depend on whether the route
        // finished before landing.
        until(60, "summary") { shown("Flight ended") || shown("Mission complete") }
        assertTrue(server.run(state.runId!!)!!.telemetry.isNotEmpty())
        click("Done")
        waitFor(seedName)
        // Done must reset the engine to a fresh FlightState.
        assertEquals(FlightEngine.FlightState(), state)
    }

    @Test
    fun aQuickFlightRecordsLocallyAndTheDeckDrivesTheAircraft() {
        signIn()
        waitFor(seedName)
        click("Quick flight")
        waitFor("Take off")
        click("Track")
        compose.onRoot().performTouchInput { click(center) }
        val activity = compose.activity
        // The rotation is applied through qualifiers; the check below requires the same activity
        // instance, so the change must be handled without recreating it.
        RuntimeEnvironment.setQualifiers("+port")
        compose.waitForIdle()
        assertTrue(compose.activity === activity && shown("Take off"))
        // The box dragged after the rotation is reported against the new size.
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.4f, height * 0.4f), Offset(width * 0.6f, height * 0.7f)) }
        until(what = "track target") { state.tracking?.awaitingConfirm == true }
        // The target is stored as screen fractions; multiplied by 20 the box is 8, 8, 12, 14, that
        // is, from 0.4, 0.4 to 0.6, 0.7 of the rotated screen, as swiped.
        state.tracking!!.run { assertEquals(listOf(8, 8, 12, 14), listOf(targetX, targetY, targetX + targetW, targetY + targetH).map { (it * 20).roundToInt() }) }
        click("Reject")
        // Rejecting the target leaves the quick flight's server run, which FlightStore also lists
        // as pending with runCreated set.
        val run = server.runs.single { it.quick }
        assertTrue(FlightStore(compose.activity.filesDir).pending().single { it.runId == run.id }.runCreated)

        // Drags the gimbal control, found by its +00° label, 120 px down until the aircraft
        // reports a pitch under -10.
        compose.onNodeWithText("+00°").performScrollTo().performTouchInput { swipeDown(startY = centerY, endY = centerY + 120f) }
        until(what = "gimbal") { aircraft.gimbalPitch < -10 }
        click("Take off")
        until(what = "airborne") { aircraft.flying && aircraft.altitude > 1.0 }
        click("Camera")
        click("Shoot photo")
        until(what = "photo") { aircraft.camera.files.size == 1 }
        click("ISO")
        click("ISO_400")
        until(what = "iso") { aircraft.camera.iso == SettingsDefinitions.ISO.ISO_400 && state.cameraSettings.iso == "ISO_400" }
        click("Safety")
        click("RTH altitude m")
        click("60")
        // The picked 60 must reach the aircraft as its go-home height.
        until(what = "rth altitude") { aircraft.goHomeHeightM == 60 }
        click("Diagnostics")
        click("Probe media")
        until(what = "probe") { state.message?.startsWith("Media probe: WORKS") == true }
        click("Shots")
        click("Rocket")
        until(what = "shot") { state.shotName == "ROCKET" }
        click("Stop shot")
        until(what = "shot stopped") { state.shotName == null }
        click("RTH")
        until(what = "going home") { aircraft.altitude > 5 }
        click("Land")
        until(60, "landed") { !aircraft.flying }
        click("Stop")
        waitFor(seedName)
        assertEquals(FlightEngine.FlightState(), state)
        assertTrue(server.run(run.id)!!.telemetry.isNotEmpty())
    }

    @Test
    fun aQuickFlightOfflineRecordsForLaterSync() {
        signIn()
        waitFor(seedName)
        // The server goes down after sign-in, so the quick flight starts offline.
        server.stop()
        click("Quick flight")
        waitFor("Offline — the flight records locally and syncs to the logbook when you're back online.")
        until(what = "recording") { state.running && state.runId != null }
        val kept = FlightStore(compose.activity.filesDir).pending().single()
        assertEquals(state.runId, kept.runId)
        // No server run exists yet, so runCreated stays false until a later sync.
        assertTrue(!kept.runCreated)
        // Waits until the store has written at least one sample for the run.
        until(what = "samples") { FlightStore(compose.activity.filesDir).lastSampleMs(kept.runId) > 0 }
        click("Stop")
        waitFor(seedName)
    }
}
