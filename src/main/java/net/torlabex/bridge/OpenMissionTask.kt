/*
 * Captures one mission summary plus the client, cache, error and screen holders, exposing
 * openMission as a no-argument suspend function that launchBusy can take.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState

/** The `suspend` work behind opening a mission. */
internal class OpenMissionTask(
    private val m: ApiClient.MissionSummary, private val api: ApiClient, private val cache: FieldCache,
    private val error: MutableState<String?>, private val screen: MutableState<Screen>,
) : suspend () -> Unit {
    override suspend fun invoke() = openMission(api, cache, error, screen, m)
}
