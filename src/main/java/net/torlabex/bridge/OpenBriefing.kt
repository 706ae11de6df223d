package net.torlabex.bridge

import androidx.compose.runtime.MutableState

/** Goes back from the preflight checklist to its briefing. */
internal class OpenBriefing(
  private val current: Screen?,
  private val screenState: MutableState<Screen>,
) : () -> Unit {
  override fun invoke() {
    // Returns to the Briefing held by the Preflight; throws unless current is a Preflight.
    screenState.value = (current as Screen.Preflight).briefing
  }
}
