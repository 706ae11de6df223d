/*
 * Binds one mission to the pick callback, so a tap passes exactly that mission.
 */
package net.torlabex.bridge

class PickMissionAction(private val onPick: (ApiClient.MissionSummary) -> Unit, private val mission: ApiClient.MissionSummary) : () -> Unit {
            override fun invoke() = onPick(mission)
        }
