package net.torlabex.bridge

import android.content.Context
import androidx.compose.runtime.MutableState

/** Handler for a chosen mode: persists the chosen role, updates the [mode] state, then jumps to [Screen.Boot]. */
internal class ModeChosenHandler(
    private val context: Context, private val mode: MutableState<AppMode>, private val screen: MutableState<Screen>,
) : (AppMode) -> Unit {
    /**
     * Persist first so the choice outlives the process; the screen moves to Boot only after mode
     * is updated.
     */
    override fun invoke(chosen: AppMode) {
        AppModeStore.set(context, chosen)
        mode.value = chosen
        screen.value = Screen.Boot
    }
}
