/*
 * Handles the preflight confirm action as a (List<String>) -> Unit inside launchBusy: a server run
 * is created first, the checked ids are confirmed against that run, and only if both succeed does
 * the screen move to Flight. Both server calls run on Dispatchers.IO, and a failed step sets an
 * error message and returns early.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Uçuşu sunucuda oluşturur, işaretli check-list maddeleriyle ön uçuş onayını gönderir ve uçuş ekranına geçer. */
internal class PreflightConfirm(
    private val current: Screen,
    private val api: ApiClient,
    private val error: MutableState<String?>,
    private val pilotUserId: MutableState<String?>,
    private val screen: MutableState<Screen>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
) : (List<String>) -> Unit {
    override fun invoke(checkedIds: List<String>) {
        launchBusy(scope, busy, error, notice) {
            // Precondition: this handler must only be built while the screen is Screen.Preflight,
            // or the cast throws.
            val briefing = (current as Screen.Preflight).briefing
            val runId =
                withContext(Dispatchers.IO) {
                    api.createRun(
                        briefing.mission.projectId,
                        briefing.mission.id,
                        "Bridge flight " + Instant.now(),
                        Instant.now().toString(),
                    )
                }
            // A null id ends here, so no confirmation is ever sent without a run.
            if (runId == null) {
                bridgeAppSetError(error, "Could not create the flight on the server.")
                return@launchBusy
            }
            val confirmed =
                withContext(Dispatchers.IO) {
                    confirmAndAssign(api, runId, checkedIds, pilotUserId)
                }
            // On false, the screen is never changed, so the user stays on this screen.
            if (!confirmed) {
                bridgeAppSetError(error, "Preflight confirmation was rejected by the server.")
                return@launchBusy
            }
            // The new run id travels with the briefing into the Flight screen.
            bridgeAppSetScreen(screen, Screen.Flight(briefing, runId))
        }
    }
}
