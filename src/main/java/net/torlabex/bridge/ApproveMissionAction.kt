package net.torlabex.bridge

import kotlinx.coroutines.CoroutineScope

/** The `suspend` action behind approving a draft; failure -> false. */
internal class ApproveMissionAction(
    private val api: ApiClient, private val mission: ApiClient.PlannedMission,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * A thrown exception counts as not approved, the same as the server answering false.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = runCatching { api.approveMission(mission.id) }.getOrDefault(false)
}
