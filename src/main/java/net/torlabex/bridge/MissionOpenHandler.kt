/*
 * Each call wraps the chosen summary in a new OpenMissionTask and passes it to launchBusy with the
 * shared state holders.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Handler for opening a mission: runs [OpenMissionTask] behind the busy flag via [launchBusy]. */
internal class MissionOpenHandler(
    private val api: ApiClient, private val cache: FieldCache,
    private val error: MutableState<String?>, private val screen: MutableState<Screen>,
    private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val notice: MutableState<String?>,
) : (ApiClient.MissionSummary) -> Unit {
    override fun invoke(m: ApiClient.MissionSummary) {
        // Only launchBusy receives busy and notice; the task itself writes just error and screen.
        launchBusy(scope, busy, error, notice, OpenMissionTask(m, api, cache, error, screen))
    }
}
