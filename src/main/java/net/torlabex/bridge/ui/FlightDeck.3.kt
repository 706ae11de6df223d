package net.torlabex.bridge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Square pill that flips [checked] on tap and shows its label with an ON / OFF suffix.
 */
@Composable
fun DeckToggle(
    text: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // Modifier order matters here. Clickable comes first so the whole 46 dp pill, border included,
    // takes taps. Padding comes last so it only insets the label inside the border.
    Box(
        modifier = Modifier
            .clickable { onChange(!checked) }
            .background(if (checked) OsdColors.accent else OsdColors.scrim)
            .border(1.5.dp, if (checked) OsdColors.accent else OsdColors.accentDim, RectangleShape)
            .then(Modifier.height(46.dp))
            .padding(horizontal = 14.dp)
    ) {
        // The whole string is uppercased, so the caller's label shows in capitals too. Black text
        // is used only on the filled accent background.
        Text(
            text = "$text ${if (checked) "· ON" else "· OFF"}".uppercase(),
            modifier = Modifier.align(Alignment.Center),
            color = if (checked) Color.Black else OsdColors.textMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
        )
    }
}

/**
 * Bordered message box; [danger] switches border and text to the danger colour.
 */
@Composable
fun DeckToast(text: String, danger: Boolean = false) {
    // Padding follows border, so the spacing sits inside the outline; height follows the text.
    Box(
        modifier = Modifier
            .background(OsdColors.scrim)
            .border(1.5.dp, if (danger) OsdColors.danger else OsdColors.accent, RectangleShape)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            text = text,
            color = if (danger) OsdColors.danger else OsdColors.textPrimary,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
