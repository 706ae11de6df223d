package net.torlabex.bridge.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The trigger. Tap buttons fire [onClick] immediately; [hold] ("press and hold") buttons fire
 * only when held for the full 650ms, and the fill sweeps left-to-right to show the build-up.
 * Releasing early cancels.
 */
@Composable
fun DeckPillButton(
    text: String,
    primary: Boolean = false,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    hold: Boolean = false,
    tint: Color = OsdColors.accent,
    onClick: () -> Unit,
) {
    var holding by remember { mutableStateOf(false) }
    // The hold fires from the animation's finish, not from the gesture. Releasing early flips the
    // target to 0, so the animation reverses and never finishes at 1 with holding still set. The
    // bar then sweeps back instead of snapping away.
    val progress by animateFloatAsState(
        targetValue = if (holding) 1f else 0f,
        animationSpec = tween(durationMillis = 650),
        finishedListener = { p -> if (p >= 1f && holding) onClick() },
        label = "hold",
    )

    val contentColor = when {
        !enabled -> OsdColors.textMuted
        primary -> Color.Black
        else -> tint
    }
    // A disabled primary button falls back to the scrim fill rather than the tint.
    val fill = if (primary && enabled) tint else OsdColors.scrim
    val baseMod = when {
        // Disabled buttons get no input modifier at all, so neither a tap nor a hold can fire.
        !enabled -> Modifier
        // tryAwaitRelease suspends until the pointer lifts or the gesture is cancelled. Holding is
        // cleared either way, so a cancelled press aborts the fire too.
        hold -> Modifier.pointerInput(Unit) {
            detectTapGestures(
                onPress = {
                    holding = true
                    tryAwaitRelease()
                    holding = false
                },
            )
        }
        else -> Modifier.clickable(onClick = onClick)
    }

    Box(
        modifier = Modifier.then(baseMod)
            .background(fill)
            .border(1.5.dp, if (enabled) tint else OsdColors.accentDim, RectangleShape)
            .height(46.dp),
    ) {
        Row(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let { Icon(it, null, Modifier.size(18.dp), tint = contentColor) }
            Text(
                text.uppercase(),
                color = contentColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 1.sp,
            )
        }
        // hold-to-fire progress fill
        if (hold && progress > 0f) {
            // Progress is a 0–1 width fraction, so at 0.5 the bar spans half the button.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth(progress)
                    .height(3.dp)
                    .background(tint),
            )
        }
    }
}
