package net.torlabex.bridge

import androidx.compose.runtime.MutableState

/** The `() -> Unit` that navigates back to [Screen.ChooseMode]. */
internal class NavigateToChooseMode(private val screen: MutableState<Screen>) : () -> Unit {
    /**
     * Only the screen changes; the stored mode stays as it was.
     */
    override fun invoke() { screen.value = Screen.ChooseMode }
}
