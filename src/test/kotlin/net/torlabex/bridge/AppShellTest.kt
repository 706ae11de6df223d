/*
 * Tests the flows other than flying, each on a fresh MainActivity and BridgeServiceStub server
 * supplied by AppUiTest. A test drives the screens with signIn, click and type to reach the state
 * it needs. It then changes conditions by stopping or replacing the server, setting its
 * tamperedMissions, exportFilenames or refusePreflight, or recreating the activity to check what
 * survives a restart. Assertions read both the screen texts and what the server recorded.
 */
package net.torlabex.bridge

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import bridgeservice.BridgeServiceStub
import dji.sdk.sdkmanager.DJISDKManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import net.torlabex.bridge.core.PreflightChecklist
import net.torlabex.bridge.core.adapter.AdapterTelemetry
import net.torlabex.bridge.dji.DjiSdkBootstrap
import net.torlabex.bridge.dji.DjiSdkRegisterCallback
import net.torlabex.bridge.flight.FlightStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Every non-flight job, through MainActivity against the bridge-service stand-in. */
class AppShellTest : AppUiTest() {
    @Test
    fun aNewInstallAsksForTheModeAndRemembersIt() {
        // The test expects clearing these preferences to undo the mode set before each test, so
        // the recreated activity shows the mode choice.
        compose.activity.getSharedPreferences("dr_app_mode", 0).edit().clear().commit()
        recreate()
        waitFor("Choose mode")
        click("Pro")
        waitFor("Sign in with Google") // no session: Boot goes on to Login
        assertEquals(AppMode.PRO, AppModeStore.current(compose.activity))
        recreate()
        waitFor("Sign in with Google")
        assertTrue(!shown("Choose mode"))
    }

    @Test
    fun theAppStartsBehindARefusedRegistrationAndRetriesStayRefused() {
        // The bootstrap registers once a process; its refusal is what each start reports.
        DJISDKManager.getInstance().registerApp(compose.activity, DjiSdkRegisterCallback())
        signIn()
        waitFor("DJI SDK: registration failed")
        // The activity is moved to STARTED and back to RESUMED and handed a MAIN intent, then
        // recreated; the failure must still show and no aircraft may be set.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_MAIN))
        }
        recreate()
        waitFor("DJI SDK: registration failed")
        assertNull(DjiSdkBootstrap.aircraft)
    }

    @Test
    fun sessionCheckKeepsAValidSessionFallsBackOfflineAndExpires() {
        signIn()
        waitFor(seedName)
        recreate() // valid session: straight to the missions
        waitFor(seedName)
        assertTrue(!shown("Sign in with Google"))

        server.stop() // offline: the cached list and a notice
        recreate()
        waitFor("Offline — using cached data.")
        waitFor(seedName)

        // Reassigning server makes AppUiTest's rule stop this new instance after the test; the
        // property is repointed as the rule does, so the recreated activity reaches the new
        // server.
        server = BridgeServiceStub.start() // a server that never saw this session
        System.setProperty(SERVICE_URL, server.url)
        recreate()
        waitFor("Session expired — sign in again.")
        waitFor("Sign in with Google")
    }

    @Test
    fun emailSignInRefusesBadCredentialsThenSignsIn() {
        // A wrong password must leave an error on the login screen; recreate then starts the
        // second attempt from a new activity.
        signIn(password = "wrong")
        waitFor("Sign-in failed — check the server and credentials.")
        recreate()
        signIn()
        waitFor("Missions")
        waitFor(seedName)
    }

    @Test
    fun googleSignInExchangesTheDeepLinkToken() {
        waitFor("Sign in with Google")
        click("Sign in with Google")
        // Google sign-in opens an external URL; Robolectric records the started intent, whose data
        // must be the server's auth URL with flow=android.
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals("${server.url}/api/auth/google?flow=android", opened.data.toString())
        val conn = URL(opened.data.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header (the deep link a browser would open)
        // can be read directly.
        conn.instanceFollowRedirects = false
        val deepLink = conn.getHeaderField("Location")
        assertTrue(deepLink.startsWith("torlabex://auth?token="))
        fun open(link: String) = compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
        // A token the server never issued must fail before the real link is opened.
        open("torlabex://auth?token=forged")
        waitFor("Google sign-in failed — try again.")
        open(deepLink)
        waitFor(seedName)
    }

    @Test
    fun logOutEndsTheSessionOnBothSides() {
        signIn()
        waitFor(seedName)
        click("Log out")
        waitFor("Sign in with Google")
        // Recreating must still land on login, so the session itself was cleared and not only the
        // screen.
        recreate()
        waitFor("Sign in with Google") // no session left to restore
    }

    @Test
    fun offlineFlightsSyncWhenTheMissionsOpen() {
        // A flight is recorded straight into the app's FlightStore before sign-in; opening the
        // missions must upload it as one run with all three samples and leave nothing pending.
        val store = FlightStore(compose.activity.filesDir)
        val recording = store.begin("inspection_offline", "Quick flight", "2026-12-16T09:00:00Z")
        (1..3).forEach { recording.append(AdapterTelemetry(it * 500.0, 41.0, 29.0, 12.0, 70.0, 90.0, 11, true)) }
        signIn()
        waitFor("Synced 1 offline flight to the logbook.")
        assertEquals(3, server.run("inspection_offline")!!.telemetry.size)
        assertTrue(store.pending().isEmpty())
    }

    @Test
    fun openingAMissionVerifiesItsPackageAndKeepsAnOfflineCopy() {
        openSeedMission()
        waitFor("Package verified")
        assertTrue(!shown("Offline copy"))
        click("Back")
        // With the server down the list stays reachable, and reopening must load the package from
        // the cache kept on the first open.
        server.stop()
        waitFor(seedName)
        click(seedName)
        waitFor("Offline copy — the package comes from the cache.")
        waitFor("Package verified")
    }

    @Test
    fun aTamperedPackageIsShownInvalidAndCannotStartPreflight() {
        // The seed mission is flagged as tampered on the server; the app must report it as a
        // trajectory change and block preflight.
        server.tamperedMissions += BridgeServiceStub.SEED_MISSION_ID
        openSeedMission()
        waitFor("Package invalid")
        waitFor("The trajectory was modified after compilation.")
        click("Preflight")
        compose.waitForIdle()
        assertTrue(!shown("Weather and wind"))
    }

    /**
     * Opens the planner and adds one waypoint at 41.01, 29.01; callers add the second one
     * themselves.
     */
    private fun planTwoWaypoints() {
        click("Plan mission")
        waitFor("Add waypoint")
        type("Latitude", "41.01")
        type("Longitude", "29.01")
        click("Add waypoint")
        waitFor("Waypoints: 1")
    }

    @Test
    fun planningShowsBlockersThenSavesADraftForThePilot() {
        signIn()
        waitFor(seedName)
        planTwoWaypoints()
        click("Submit plan")
        waitFor("Checks blocked the mission:")
        // performTextInput appends to the field's text, so 41.01 becomes 41.011 and the second
        // waypoint differs from the first.
        compose.onNodeWithText("Latitude").performTextInput("1") // 41.011
        click("Add waypoint")
        waitFor("Waypoints: 2")
        click("Submit plan")
        waitFor("Mission saved as a draft — an owner approves it on the web.")
        waitFor("DRAFT")
    }

    @Test
    fun anOwnersPlanIsApprovedAndOpens() {
        // Signed in as the owner, the plan is approved at once and opens as a verified mission,
        // not a draft.
        signIn(BridgeServiceStub.OWNER_EMAIL, BridgeServiceStub.OWNER_PASSWORD)
        waitFor(seedName)
        planTwoWaypoints()
        compose.onNodeWithText("Latitude").performTextInput("1")
        click("Add waypoint")
        waitFor("Waypoints: 2")
        click("Submit plan")
        waitFor("Package verified")
        assertTrue(shown("Field mission"))
    }

    /**
     * Each call consumes the next started activity, expected to be a share chooser wrapping
     * ACTION_SEND. The stream URI must come from the app's file provider as text/csv, and the file
     * is looked up by the URI's last segment under filesDir/exports.
     */
    private fun sharedFile(): File {
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("net.torlabex.bridge.fileprovider", uri.authority)
        assertEquals("text/csv", send.type)
        return File(File(compose.activity.filesDir, "exports"), uri.lastPathSegment!!)
    }

    @Test
    fun litchiExportIsSharedFromExportsAndFromTheCacheOffline() {
        openSeedMission()
        click("Export Litchi CSV")
        // The export needs a download, so the test waits up to 15 s for the chooser before reading
        // it.
        compose.waitUntil(15_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val online = sharedFile()
        assertTrue(online.readText().startsWith("latitude,longitude"))

        server.stop()
        click("Export Litchi CSV")
        waitFor("Offline copy — the CSV comes from the cache.")
        // Offline, the cached CSV must read exactly the same as the one shared online.
        assertEquals(online.readText(), sharedFile().readText())
    }

    @Test
    fun anExportWithAnUnsafeFileNameIsRefused() {
        // The server names the export with a path that climbs out of its folder; the app must
        // refuse it, share nothing and write nothing.
        server.exportFilenames[BridgeServiceStub.SEED_MISSION_ID] = "../evil.csv"
        openSeedMission()
        click("Export Litchi CSV")
        waitFor("Litchi CSV unavailable — invalid file name.")
        assertNull(shadowOf(compose.activity).nextStartedActivity)
        // filesDir/exports/../evil.csv would resolve to this file.
        assertTrue(!File(compose.activity.filesDir, "evil.csv").exists())
    }

    @Test
    fun preflightConfirmsOnlyACompleteChecklistAndOpensTheFlight() {
        openSeedMission()
        click("Preflight")
        waitFor(PreflightChecklist.items.first().label)
        click("Confirm")
        compose.waitForIdle()
        // Confirming an unticked checklist must not reach the server, so no run exists yet.
        assertTrue(server.runs.isEmpty())
        tickChecklist()
        click("Confirm")
        waitFor("Take off mission")
        val run = server.runs.single()
        // The run holds every checklist id, in any order, and the pilot's user id.
        assertEquals(PreflightChecklist.items.map { it.id }.toSet(), run.checkedIds!!.toSet())
        assertEquals("user_pilot", run.pilotUserId)
    }

    @Test
    fun aRefusedPreflightStaysOnTheChecklistWithTheError() {
        // The server rejects the confirmation; the app must stay on the checklist and show the
        // error.
        server.refusePreflight = true
        openSeedMission()
        click("Preflight")
        waitFor(PreflightChecklist.items.first().label)
        tickChecklist()
        click("Confirm")
        waitFor("Preflight confirmation was rejected by the server.")
        assertTrue(!shown("Take off mission"))
    }
}
