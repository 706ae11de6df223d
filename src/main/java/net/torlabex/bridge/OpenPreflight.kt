package net.torlabex.bridge

import androidx.compose.runtime.MutableState

/** Shows the preflight checklist for the current briefing. */
internal class OpenPreflight(
  private val current: Screen?,
  private val screenState: MutableState<Screen>,
) : () -> Unit {
  override fun invoke() {
    // Throws unless current, captured when this was built, is a Briefing.
    screenState.value = Screen.Preflight(current as Screen.Briefing)
  }
}
