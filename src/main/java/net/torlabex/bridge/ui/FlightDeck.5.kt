package net.torlabex.bridge.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DeckComplete(uploaded: Int, queued: Int, onDone: () -> Unit) {
    // The scrim fills the whole screen, so the summary sits over whatever is behind it.
    Box(
        Modifier.fillMaxSize().background(OsdColors.scrimModal),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.cornerBrackets(size = 16.dp).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Zero queued is the only success case. Any queued count, including a negative one,
            // shows the warning title and colour.
            Text(
                if (queued == 0) "MISSION COMPLETE" else "FLIGHT ENDED",
                color = if (queued == 0) OsdColors.accent else OsdColors.warn,
                fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                letterSpacing = 2.sp,
            )
            Box(Modifier.width(220.dp).height(1.5.dp).background(OsdColors.accent))
            Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) {
                DeckCell("UPLOADED", uploaded.toString())
                // Uses the same zero test as the title so the count and heading always agree in
                // colour.
                DeckCell("QUEUED", queued.toString(), color = if (queued == 0) OsdColors.accent else OsdColors.warn)
            }
            // The Done button is the only place in this overlay that calls onDone.
            DeckPillButton("Done", primary = true, onClick = onDone)
        }
    }
}

@Composable
private fun rememberBlink(): Boolean {
    val t = rememberInfiniteTransition(label = "blink")
    // Step easing: the value snaps between 0 and 1 at each half period.
    val phase by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1060, easing = { if (it < 0.5f) 0f else 1f }), RepeatMode.Restart), label = "b")
    // With the step easing, phase stays 0 for the first 530 ms of each 1060 ms cycle and then 1,
    // so this returns false and then true for equal halves.
    return phase >= 0.5f
}
