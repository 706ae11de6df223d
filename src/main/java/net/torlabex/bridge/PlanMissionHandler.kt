/*
 * Each call bundles the mission name, altitude, speed and waypoints into a new PlanAndApproveTask
 * and hands it to launchBusy.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Handler for a planned mission: runs [PlanAndApproveTask] behind the busy flag via [launchBusy]. */
internal class PlanMissionHandler(
    private val api: ApiClient, private val error: MutableState<String?>, private val notice: MutableState<String?>,
    private val cache: FieldCache, private val screen: MutableState<Screen>,
    private val scope: CoroutineScope, private val busy: MutableState<Boolean>,
) : (String, Double, Double, List<Pair<Double, Double>>) -> Unit {
    override fun invoke(name: String, altitudeM: Double, speedMps: Double, points: List<Pair<Double, Double>>) {
        // Notice goes to the task too, which sets it when approval fails and the mission stays a
        // draft.
        launchBusy(scope, busy, error, notice, PlanAndApproveTask(api, name, altitudeM, speedMps, points, error, notice, cache, screen))
    }
}
