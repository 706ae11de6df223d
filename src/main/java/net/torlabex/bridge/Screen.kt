/*
 * Defines the full-screen destinations as a sealed hierarchy, so a `when` over Screen can be
 * exhaustive. Object cases carry no data, while Briefing, Preflight and Flight carry the mission,
 * package, report and flags they show.
 */
package net.torlabex.bridge

import net.torlabex.bridge.core.MissionPackageFile
import net.torlabex.bridge.core.VerificationReport

/** Full-screen navigation. */
sealed interface Screen {
    data object Boot : Screen
    data object PlanMission : Screen
    data object Missions : Screen
    data object ChooseMode : Screen
    data object Login : Screen
    data class Briefing(
        val mission: ApiClient.MissionSummary,
        val file: MissionPackageFile,
        val report: VerificationReport,
        val offlineCopy: Boolean,
    ) : Screen
    data class QuickFlight(val runId: String) : Screen
    /**
     * Preflight and Flight hold a whole Briefing, so they keep the same mission, file, report and
     * offlineCopy values as the briefing they came from.
     */
    data class Preflight(val briefing: Briefing) : Screen
    data class Flight(val briefing: Briefing, val runId: String) : Screen
}
