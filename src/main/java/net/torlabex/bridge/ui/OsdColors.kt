/*
 * Shared HUD palette of ARGB colours, where the top byte is alpha. Every entry is fully opaque
 * except scrim (about 90% opaque) and scrimModal (about 96%).
 */
package net.torlabex.bridge.ui

import androidx.compose.ui.graphics.Color

/** HUD colour palette. */
object OsdColors {
    val bg: Color = Color(0xFF000000)
    val panel: Color = Color(0xFF0A0D0A)
    val scrim: Color = Color(0xE6060807)
    val scrimModal: Color = Color(0xF4050705)
    val accent: Color = Color(0xFFC9F36A)
    val accentDim: Color = Color(0xFF6E863A)
    val textPrimary: Color = Color(0xFFECF1EC)
    val textMuted: Color = Color(0xFF9AA694)
    val warn: Color = Color(0xFFF2A93B)
    val danger: Color = Color(0xFFE5533D)
    val hairline: Color = Color(0xFF25311A)
}
