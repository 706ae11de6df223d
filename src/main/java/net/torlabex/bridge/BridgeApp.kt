/*
 * Draws the whole app as one composable, and the value in screen decides which page appears.
 * Screen, mode, pilot user id, pilot, busy, error and notice are MutableState holders that are
 * passed down into the handler objects, and navigation means assigning a new Screen to
 * screen.value. The Briefing, Preflight and Flight screens carry their own data inside that Screen
 * value. A Google token passed in is exchanged on the IO dispatcher and, on success, opens
 * Missions. Error and notice toasts and the busy loader are drawn after the screen, so they sit on
 * top of every page.
 */
package net.torlabex.bridge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.torlabex.bridge.core.PreflightChecklist
import net.torlabex.bridge.flavor.BridgeFlavor
import net.torlabex.bridge.flight.FlightEngine
import net.torlabex.bridge.flight.FlightStore
import net.torlabex.bridge.ui.AppLoader
import net.torlabex.bridge.ui.DeckCell
import net.torlabex.bridge.ui.DeckComplete
import net.torlabex.bridge.ui.DeckPillButton
import net.torlabex.bridge.ui.DeckToast
import net.torlabex.bridge.ui.DeckToggle
import net.torlabex.bridge.ui.FlightDeck

/** The app shell: one state each for screen, mode, pilot, busy, error and notice, and every screen. */
@Composable
fun BridgeApp(
    api: ApiClient,
    cache: FieldCache,
    store: FlightStore,
    exportsDir: File,
    googleToken: String?,
    onClearToken: () -> Unit,
    onOpenGoogleAuth: () -> Unit,
    onShareFile: (File, String) -> Unit,
    onStartFlightService: () -> Unit,
    onStopFlightService: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val stored = remember { AppModeStore.current(context) }
    // HOBBY is only the starting value when nothing is stored.
    val mode = remember { mutableStateOf(stored ?: AppMode.HOBBY) }
    val screen = remember { mutableStateOf(if (stored == null) Screen.ChooseMode else Screen.Boot) }
    // The user id and the pilot both start null, and each sign-in path sets both.
    val pilotUserId = remember { mutableStateOf<String?>(null) }
    val pilot = remember { mutableStateOf<ApiClient.LoginInfo?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }

    // Keyed on the token, so a new token restarts the effect, and a null token returns at once.
    LaunchedEffect(googleToken) {
        val token = googleToken ?: return@LaunchedEffect
        // The exchange runs on the IO dispatcher, and a null result means the sign-in failed.
        val info = withContext(Dispatchers.IO, ExchangeTokenAction(api, token))
        // onClearToken runs after the exchange on both outcomes, before any state changes.
        onClearToken()
        if (info != null) {
            bridgeAppSetPilotUserId(pilotUserId, info.userId)
            bridgeAppSetPilot(pilot, info)
            // The user id and pilot are set before the screen moves to Missions, so Missions
            // composes with the pilot already known.
            bridgeAppSetScreen(screen, Screen.Missions)
        } else bridgeAppSetError(error, "Google sign-in failed — try again.")
    }

    // Children are drawn in order, so the toasts and the loader added after the when block appear
    // above the page.
    Box(Modifier.fillMaxSize()) {
        // Binding current lets the is-branches read the data of the smart-cast Screen.
        when (val current = screen.value) {
            Screen.ChooseMode -> Page("Choose mode") {
                // The handler receives the mode and screen holders, so the chosen mode and the
                // next screen are written through them.
                val choose = ModeChosenHandler(context, mode, screen)
                DeckPillButton("Hobby", onClick = { choose(AppMode.HOBBY) })
                DeckPillButton("Pro", onClick = { choose(AppMode.PRO) })
            }
            Screen.Boot -> Page("Starting") {
                // Keyed on the token: a refused deep-link token is cleared, and the session check follows.
                LaunchedEffect(googleToken) { checkSession(googleToken, api, screen, notice, pilotUserId, pilot, error) }
                // The status text is shown while the session check runs in the effect above.
                Text(BridgeFlavor.statusText())
            }
            Screen.Login -> Page("Pilot sign-in") {
                // Because these are remembered inside this branch, both fields are discarded when
                // the screen leaves Login and start empty on return.
                val email = remember { mutableStateOf("") }
                val password = remember { mutableStateOf("") }
                OutlinedTextField(email.value, { email.value = it }, label = { Text("Email") })
                // The transformation only masks the display, and password.value still holds the
                // plain text.
                OutlinedTextField(password.value, { password.value = it }, label = { Text("Password") }, visualTransformation = PasswordVisualTransformation())
                // A new SignInHandler is built on each click and is called at once with the field
                // values as they are at that moment.
                DeckPillButton("Sign in", primary = true, onClick = {
                    SignInHandler(api, pilotUserId, pilot, screen, error, scope, busy, notice)(email.value, password.value)
                })
                DeckPillButton("Sign in with Google", onClick = onOpenGoogleAuth)
            }
            Screen.Missions -> MissionsScreen(
                api, cache, store, mode, screen, pilotUserId, pilot, scope, busy, error, notice, onStartFlightService,
            )
            Screen.PlanMission -> PlanMissionScreen(api, cache, screen, scope, busy, error, notice)
            is Screen.Briefing -> Page(current.mission.name) {
                val file = current.file
                DeckCell("Package", file.packageId)
                // The conversions to Int truncate. For example, 12 points, 1234.7 m and 95.9 s
                // show as "12 points · 1234 m · 95 s".
                DeckCell("Route", "${file.trajectory.size} points · ${file.distanceM.toInt()} m · ${file.durationS.toInt()} s")
                DeckCell("Profile", file.capabilityProfileId)
                // openMission sets offlineCopy when the download returned nothing and the cached
                // text was used.
                if (current.offlineCopy) DeckToast("Offline copy — the package comes from the cache.")
                // An invalid report lists each error on its own line in a danger toast.
                if (current.report.valid) DeckToast("Package verified")
                else DeckToast("Package invalid:\n" + current.report.errors.joinToString("\n"), danger = true)
                // Export is offered whether or not the package verified.
                DeckPillButton("Export Litchi CSV", onClick = OpenExport(current, onShareFile, api, cache, error, exportsDir, notice, scope, busy))
                // Preflight can be reached only from a valid report.
                DeckPillButton("Preflight", primary = true, enabled = current.report.valid, onClick = OpenPreflight(current, screen))
                DeckPillButton("Back", onClick = OpenMissions(screen))
            }
            is Screen.Preflight -> Page("Preflight") {
                // The checked ids are local to this branch, so leaving Preflight and coming back
                // starts with nothing ticked.
                val checked = remember { mutableStateOf(setOf<String>()) }
                val items = PreflightChecklist.items
                // weight with fill = false lets a long list take only the space that is left, so
                // the buttons below stay on screen, while a short list keeps its own height.
                LazyColumn(Modifier.weight(1f, fill = false)) {
                    // Each toggle shows whether its item id is in checked, and a change builds a
                    // PreflightToggleItem and runs it at once.
                    items(items.size, contentType = PreflightItemsContentType(PreflightNullContentType, items)) { i ->
                        DeckToggle(items[i].label, items[i].id in checked.value, onChange = { PreflightToggleItem(items[i], checked)() })
                    }
                }
                // Confirm is enabled only when PreflightChecklist.complete accepts the checked
                // set, which is passed on as a list.
                DeckPillButton("Confirm", primary = true, enabled = PreflightChecklist.complete(checked.value), onClick = {
                    PreflightConfirm(current, api, error, pilotUserId, screen, scope, busy, notice)(checked.value.toList())
                })
                DeckPillButton("Back", onClick = OpenBriefing(current, screen))
            }
            is Screen.Flight -> FlightScreen(current, api, screen, onStartFlightService, onStopFlightService)
            is Screen.QuickFlight -> FlightDeck {
                DeckPillButton("Land", onClick = FlightScreenLand())
                DeckPillButton("RTH", onClick = FlightScreenReturnHome())
                DeckPillButton("Stop", onClick = QuickFlightStop(onStopFlightService, screen))
            }
        }
        // When both are set, the error toast is drawn above the notice.
        Column(Modifier.align(Alignment.BottomCenter).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            error.value?.let { DeckToast(it, danger = true) }
            notice.value?.let { DeckToast(it) }
        }
        // The loader is centred over the page for as long as a launchBusy job runs.
        if (busy.value) Box(Modifier.align(Alignment.Center)) { AppLoader("Working") }
    }
}

/**
 * Content runs in ColumnScope, which lets pages such as Preflight use weight.
 */
@Composable
private fun Page(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title)
        content()
    }
}

/**
 * The title adds " · " and the pilot's display name once a pilot is known.
 */
@Composable
private fun MissionsScreen(
    api: ApiClient, cache: FieldCache, store: FlightStore, mode: MutableState<AppMode>, screen: MutableState<Screen>,
    pilotUserId: MutableState<String?>, pilot: MutableState<ApiClient.LoginInfo?>, scope: CoroutineScope,
    busy: MutableState<Boolean>, error: MutableState<String?>, notice: MutableState<String?>, onStartFlightService: () -> Unit,
) = Page("Missions" + (pilot.value?.let { " · ${it.displayName}" } ?: "")) {
    val missions = remember { mutableStateOf<List<ApiClient.MissionSummary>>(emptyList()) }
    // Keyed on Unit, so this runs each time Missions enters composition. The mission list is
    // loaded first, then offline flights are synced.
    LaunchedEffect(Unit) {
        missions.value = fetchMissions(cache, api)
        val synced = syncOfflineFlights(api, store)
        // A notice appears only when at least one flight was synced.
        if (synced > 0) SyncNoticeHandler(notice)(synced)
    }
    Text(BridgeFlavor.statusText())
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DeckPillButton("Plan mission", onClick = BridgeAppOpenPlanMission(screen))
        DeckPillButton("Quick flight", onClick = BridgeAppQuickFlight(onStartFlightService, api, store, notice, screen, scope, busy, error))
        DeckPillButton("Mode: ${mode.value}", onClick = NavigateToChooseMode(screen))
        DeckPillButton("Log out", onClick = BridgeAppLogout(api, pilotUserId, pilot, screen, scope, busy, error, notice))
    }
    val list = missions.value
    // One open handler is built per recomposition and shared by every row.
    val open = MissionOpenHandler(api, cache, error, screen, scope, busy, notice)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(list.size, contentType = MissionItemsContentType(MissionItemsNullContentType, list)) { i ->
            MissionItemContent(list, open)(this, i)
        }
    }
}

@Composable
private fun PlanMissionScreen(
    api: ApiClient, cache: FieldCache, screen: MutableState<Screen>, scope: CoroutineScope,
    busy: MutableState<Boolean>, error: MutableState<String?>, notice: MutableState<String?>,
) = Page("Plan mission") {
    // The waypoints are latitude-longitude pairs in a snapshot list, so adding or removing one
    // recomposes the count.
    val waypoints = remember { mutableStateListOf<Pair<Double, Double>>() }
    // The defaults are 60 m and 8 m/s, which lie inside the slider ranges 5..200 and 1..25.
    val altitude = remember { mutableStateOf(60f) }
    val speed = remember { mutableStateOf(8f) }
    val latitude = remember { mutableStateOf("") }
    val longitude = remember { mutableStateOf("") }
    OutlinedTextField(latitude.value, { latitude.value = it }, label = { Text("Latitude") })
    OutlinedTextField(longitude.value, { longitude.value = it }, label = { Text("Longitude") })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both fields are trimmed and parsed, and the pair is skipped silently if either fails.
        // For example, "47.1 " parses but "47,1" does not. The fields are not cleared after an
        // add.
        DeckPillButton("Add waypoint", onClick = {
            val lat = latitude.value.trim().toDoubleOrNull()
            val lng = longitude.value.trim().toDoubleOrNull()
            if (lat != null && lng != null) waypoints.add(lat to lng)
        })
        DeckPillButton("Remove last", onClick = RemoveLastWaypoint(waypoints))
        DeckPillButton("Clear", onClick = ClearWaypoints(waypoints))
    }
    Text("Waypoints: ${waypoints.size}")
    // The sliders have no steps, so values are fractional, and 59.7 shows as 59 m.
    Text("Altitude ${altitude.value.toInt()} m")
    Slider(altitude.value, PlanAltitudeChange(altitude), valueRange = 5f..200f)
    Text("Speed ${speed.value.toInt()} m/s")
    Slider(speed.value, PlanSpeedChange(speed), valueRange = 1f..25f)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // SubmitPlan receives the waypoints, altitude and speed holders themselves rather than
        // copies of their values.
        DeckPillButton("Submit plan", primary = true, onClick = SubmitPlan(
            PlanMissionHandler(api, error, notice, cache, screen, scope, busy), waypoints, altitude, speed,
        ))
        DeckPillButton("Cancel", onClick = CancelPlan(NavigateToMissions(screen)))
    }
}

@Composable
private fun FlightScreen(
    current: Screen.Flight, api: ApiClient, screen: MutableState<Screen>,
    onStartFlightService: () -> Unit, onStopFlightService: () -> Unit,
) {
    val briefing = current.briefing
    val profileId = briefing.file.capabilityProfileId
    val confirmTakeoff = remember { mutableStateOf(false) }
    val useSimulator = remember { mutableStateOf(false) }
    // The flight state is collected from the engine's StateFlow, so every update recomposes this
    // deck.
    val state by FlightEngine.state.collectAsState()
    // The same stop action serves both the completion view and the Stop button.
    val stop = FlightScreenStop(onStopFlightService, screen)
    // A start that failed before the first tick stays on the deck, which shows its reason.
    if (!state.running && state.runId != null && state.elapsedS > 0) {
        DeckComplete(state.uploaded, state.queued, onDone = stop)
        return
    }
    FlightDeck {
        // Takeoff takes two steps: the first press only reveals the simulator toggle and the
        // Confirm and Cancel buttons.
        if (confirmTakeoff.value) {
            DeckToggle("Simulator", useSimulator.value, FlightScreenUseSimulator(useSimulator))
            DeckPillButton("Confirm takeoff", primary = true, onClick = TakeoffAction(
                onStartFlightService, api, briefing, current.runId, profileId, confirmTakeoff, useSimulator,
            ))
            DeckPillButton("Cancel", onClick = ConfirmCancelAction(confirmTakeoff))
        } else {
            DeckPillButton("Start live", onClick = FlightScreenStartLive(onStartFlightService, api, current.runId, profileId))
            DeckPillButton("Take off mission", primary = true, onClick = FlightScreenConfirmTakeoff(confirmTakeoff))
        }
        // The buttons from here on are shown in both branches, whatever the flight phase.
        DeckPillButton("Pause guided", onClick = FlightScreenPauseGuided())
        DeckPillButton("Resume guided", onClick = ResumeGuidedAction)
        DeckPillButton("Hold", onClick = HoldAction)
        DeckPillButton("Resume", onClick = ResumeAction)
        DeckPillButton("Release", onClick = FlightScreenReleaseControl())
        DeckPillButton("Land", onClick = FlightScreenLand())
        DeckPillButton("RTH", onClick = FlightScreenReturnHome())
        // An empty trajectory passes null as the start point.
        DeckPillButton("Axis check", onClick = FlightScreenAxisCheck(briefing.file.trajectory.firstOrNull(), profileId))
        DeckPillButton("Stop", onClick = stop)
    }
}
