/*
 * Keeps holding true for as long as a press lasts.
 */
package net.torlabex.bridge.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class PillButtonTapGesture (
    private val holding: MutableState<Boolean>
)  {
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        holding.value = true
        // Suspends until the pointer is released or the press is cancelled, and holding is cleared
        // in both cases.
        scope.tryAwaitRelease()
        holding.value = false
    }
}
