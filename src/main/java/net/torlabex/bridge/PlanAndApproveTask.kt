package net.torlabex.bridge

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ask the server to plan the mission from the waypoints, then try to approve it. If approval
 * fails, the mission stays a saved draft and a notice is shown rather than an error.
 */
internal class PlanAndApproveTask(
    private val api: ApiClient, private val name: String, private val altitudeM: Double,
    private val speedMps: Double, private val points: List<Pair<Double, Double>>,
    private val error: MutableState<String?>, private val notice: MutableState<String?>,
    private val cache: FieldCache, private val screen: MutableState<Screen>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Null means the request threw; a refused plan still arrives as an outcome, with its
        // blockers.
        val planned = withContext(Dispatchers.IO, PlanMissionAction(api, name, altitudeM, speedMps, points))
        if (planned == null) {
            error.value = "Planning needs the server — check the connection."
            return
        }
        val mission = planned.mission
        if (mission == null) {
            error.value = "Checks blocked the mission:\n" + planned.blockers.joinToString("\n")
            return
        }
        // Kept local so a successful approval can open the mission without fetching it again.
        var status = mission.status
        if (mission.status != "APPROVED") {
            val approved = withContext(Dispatchers.IO, ApproveMissionAction(api, mission))
            if (approved) status = "APPROVED" else notice.value = "Mission saved as a draft — an owner approves it on the web."
        }
        // Only approved missions open; drafts go back to the list, with the notice already set.
        if (status == "APPROVED") {
            openMission(api, cache, error, screen, ApiClient.MissionSummary(mission.id, mission.name, status, mission.projectId))
        } else screen.value = Screen.Missions
    }
}
