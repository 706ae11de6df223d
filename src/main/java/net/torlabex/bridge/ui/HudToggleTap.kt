/*
 * Tap handler that flips HUD visibility. The tap position is ignored.
 */
package net.torlabex.bridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class HudToggleTap (
    private val hudVisible: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        hudVisible.value = !hudVisible.value
    }
}
