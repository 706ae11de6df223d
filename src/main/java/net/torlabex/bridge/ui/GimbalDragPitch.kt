/*
 * Maps vertical drag distance onto a locally held gimbal pitch, clamped to -90..20 degrees.
 */
package net.torlabex.bridge.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

internal class GimbalDragPitch (
    private val scope: PointerInputScope,
    private val pitch: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    /**
     * A full-height drag moves 110 degrees, so dragging down half the height from 0 gives -55.
     */
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // drag up (dy < 0) → tilt camera up.
        pitch.value = (pitch.value - dragAmount / scope.size.height * 110f).coerceIn(-90f, 20f)
    }
}
