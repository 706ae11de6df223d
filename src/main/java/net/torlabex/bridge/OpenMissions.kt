/*
 * Switches the screen state to the missions list when invoked.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState

/** Shows the missions list. */
internal class OpenMissions(
  private val screenState: MutableState<Screen>,
) : () -> Unit {
  override fun invoke() {
    screenState.value = Screen.Missions
  }
}
