package net.torlabex.bridge.ui

import androidx.compose.ui.graphics.Color

/** HUD colour palette. */
object OsdColors {
    /**
     * Values are ARGB hex with alpha as the first byte, so only the two scrims are translucent.
     */
    val Bg: Color = Color(0xFF000000)
    val Panel: Color = Color(0xFF0A0D0A)
    val Scrim: Color = Color(0xE6060807)
    val ScrimModal: Color = Color(0xF4050705)
    val Accent: Color = Color(0xFFC9F36A)
    val AccentDim: Color = Color(0xFF6E863A)
    val TextPrimary: Color = Color(0xFFECF1EC)
    val TextMuted: Color = Color(0xFF9AA694)
    val Warn: Color = Color(0xFFF2A93B)
    val Danger: Color = Color(0xFFE5533D)
    val Hairline: Color = Color(0xFF25311A)
}
