/*
 * Callback that switches the shared screen state to the mission planner.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState

internal class BridgeAppOpenPlanMission(private val screen: MutableState<Screen>) : () -> Unit {
    override fun invoke() {
        screen.value = Screen.PlanMission
    }
}
