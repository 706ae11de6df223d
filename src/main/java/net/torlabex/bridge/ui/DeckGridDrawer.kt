/*
 * Paints a screen overlay sized from whichever DrawScope it gets on each call, so it follows
 * layout changes without keeping any state.
 */
package net.torlabex.bridge.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

// ─────────────────────────────────────────────────────────────────────────────
// Grid & crosshair
// ─────────────────────────────────────────────────────────────────────────────

/** Rule-of-thirds grid plus a small center crosshair. */
internal object DeckGridDrawer : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val w = canvas.size.width
        val h = canvas.size.height
        val gridColor = OsdColors.textPrimary.copy(alpha = 0.18f)
        // The index runs over 1 and 2 only, so lines fall at one and two thirds; a width of 900
        // puts the vertical lines at x 300 and 600.
        for (i in 1..2) {
            canvas.drawLine(gridColor, Offset(w * i / 3f, 0f), Offset(w * i / 3f, h), strokeWidth = 1f)
            canvas.drawLine(gridColor, Offset(0f, h * i / 3f), Offset(w, h * i / 3f), strokeWidth = 1f)
        }
        val cx = w / 2f
        val cy = h / 2f
        val cross = OsdColors.accent.copy(alpha = 0.7f)
        // This is the half-length in pixels, so each crosshair stroke spans 28 px through the
        // center.
        val arm = 14f
        canvas.drawLine(cross, Offset(cx - arm, cy), Offset(cx + arm, cy), strokeWidth = 1.5f)
        canvas.drawLine(cross, Offset(cx, cy - arm), Offset(cx, cy + arm), strokeWidth = 1.5f)
    }
}
