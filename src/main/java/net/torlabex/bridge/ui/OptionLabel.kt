/*
 * Renders one option's text in a picker row and picks its color by comparing it with the current
 * selection string.
 */
package net.torlabex.bridge.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

// ─────────────────────────────────────────────────────────────────────────────
// Option picker row label: the selected option is drawn in the accent color.
// ─────────────────────────────────────────────────────────────────────────────

internal class OptionLabel(private val opt: String, private val selected: String) {
    @Composable
    operator fun invoke() {
        // Highlighting depends on exact string equality, so an option that differs from the
        // selection only in case or spacing stays in the primary color.
        Text(
            opt,
            color = if (opt == selected) OsdColors.accent else OsdColors.textPrimary,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
