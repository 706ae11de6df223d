package net.torlabex.bridge

import kotlinx.coroutines.CoroutineScope

/** The `suspend` action behind asking the server to plan a mission (null on failure). */
internal class PlanMissionAction(
    private val api: ApiClient, private val name: String, private val altitudeM: Double, private val speedMps: Double,
    private val points: List<Pair<Double, Double>>,
) : suspend (CoroutineScope) -> ApiClient.PlanOutcome? {
    override suspend fun invoke(scope: CoroutineScope): ApiClient.PlanOutcome? = runCatching {
        // Every plan request sends this same fixed string; any exception, network or otherwise,
        // yields null.
        api.planMission(name, altitudeM, speedMps, points, "dji-air-2s-msdk4-v1")
    }.getOrNull()
}
