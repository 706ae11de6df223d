package net.torlabex.bridge.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// GimbalLadder composable: a vertical pitch scale with tick marks, a current-pitch
// marker and a numeric readout, driven by a vertical drag gesture.
@Composable
private fun GimbalLadder() {
    var pitch by remember { mutableStateOf(0f) } // -90..+20

    Box(
        modifier = Modifier
            .width(46.dp)
            .height(200.dp)
            .background(OsdColors.scrim)
            .border(1.dp, OsdColors.hairline)
            .pointerInput(Unit) {
                // Dragging down (positive dy) lowers pitch at 3 px per degree, so a 30 px downward
                // drag gives -10°. The value is clamped to -90..+20, and releasing the drag snaps
                // it back to 0.
                detectVerticalDragGestures(
                    onDragEnd = { pitch = 0f },
                    onVerticalDrag = { _, dy ->
                        pitch = (pitch - dy / 3f).coerceIn(-90f, 20f)
                    },
                )
            },
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cx = size.width / 2
            fun yFor(p: Float): Float {
                // Top of dial = +20°, bottom = -90°.
                val frac = (20f - p) / 110f
                // An 8 px margin at each end keeps the top and bottom ticks inside the box. With a
                // height of 216 px, +20° maps to 8, 0° to about 44.4 and -90° to 208.
                return frac * (size.height - 16f) + 8f
            }
            // Vertical spine of the ladder.
            drawLine(OsdColors.accentDim, Offset(cx, 8f), Offset(cx, size.height - 8f), 1.5f, StrokeCap.Square)
            // Tick marks every 15°, longer every 30°.
            var t = -90f
            // Ticks fall at -90, -75, … +15, so +20 gets no tick. The multiples of 15 stay exact
            // in float, so the % 30 test is reliable.
            while (t <= 20f) {
                val y = yFor(t)
                val len = if (t % 30f == 0f) 10f else 6f
                drawLine(OsdColors.accentDim, Offset(cx - len, y), Offset(cx + len, y), 1f, StrokeCap.Square)
                t += 15f
            }
            // Current-pitch marker: a small solid box.
            val my = yFor(pitch)
            // The 28×8 box is centred on (cx, my).
            drawRect(OsdColors.accent, Offset(cx - 14f, my - 4f), Size(28f, 8f))
        }
        // Numeric readout at the bottom of the ladder.
        Text(
            text = "%+03d°".format(pitch.roundToInt()),
            style = osdLabel.copy(color = OsdColors.accent),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 2.dp),
        )
    }
}
