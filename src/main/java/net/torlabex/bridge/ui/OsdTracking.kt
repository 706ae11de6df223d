/*
 * Draws the flight HUD overlay: a segmented obstacle ring and, when ActiveTrack is available, a
 * drag-to-select subject box, a corner-bracket lock frame, a mode bar and a confirm prompt.
 * FlightOverlay picks which pieces appear from the tracking state, the obstacle list and the
 * selecting flag. The child composables turn drags and taps into FlightEngine calls to start,
 * re-mode, stop, accept or reject tracking. Subject boxes are fractions of the overlay size both
 * ways: the selector divides pixels by width and height, and TrackingBox multiplies them back. The
 * caller owns the selecting flag, and a completed pick clears it through onSelectingChange(false).
 */
package net.torlabex.bridge.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import net.torlabex.bridge.core.adapter.ObstacleSector
import net.torlabex.bridge.core.adapter.TrackingState
import net.torlabex.bridge.flight.FlightEngine

/*
 * Subject tracking HUD and the obstacle ring.
 *   • SubjectSelector — drag a box to start ActiveTrack; the box is reported
 *     normalised 0..1.
 *   • TrackingBox / ModeSwitchBar / ConfirmPrompt — the lock HUD while tracking.
 *   • ObstacleRing — coloured sectors in a ring. Hidden when no obstacles are
 *     present.
 */

private val TRACK_MODES = listOf("TRACE", "SPOTLIGHT", "PROFILE")

/**
 * Stateless: every piece shown is derived from the parameters on each recomposition, so the caller
 * must pass in fresh TrackingState and obstacle lists to update the HUD.
 */
@Composable
fun FlightOverlay(
    tracking: TrackingState?,
    obstacles: List<ObstacleSector>,
    hasActiveTrack: Boolean,
    selecting: Boolean,
    onSelectingChange: (Boolean) -> Unit,
) {
    // Box stacks its children in declaration order, so the selector and tracking HUD draw above
    // the obstacle ring.
    Box(Modifier.fillMaxSize()) {
        // Obstacle ring near the bottom of the screen.
        if (obstacles.isNotEmpty()) {
            ObstacleRing(obstacles, Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp))
        }

        // When this is false, only the ring can appear, even if tracking is non-null and active.
        if (hasActiveTrack) {
            // Subject selector: user drags a box while selecting.
            if (selecting && (tracking == null || !tracking.active)) {
                // Shown only while there is no active lock, so it disappears as soon as
                // tracking.active turns true, even if selecting is still set. Every pick starts in
                // TRACE; the mode bar changes it afterwards.
                SubjectSelector(
                    onPick = { x, y, w, h ->
                        FlightEngine.startActiveTrack(x, y, w, h, "TRACE")
                        onSelectingChange(false)
                    },
                )
            }
            tracking?.let {
                if (it.active) {
                    TrackingBox(it)
                    ModeSwitchBar(it, Modifier.align(Alignment.TopCenter).padding(top = 92.dp))
                }
                // Checked separately from active, so the prompt can show with or without the lock
                // frame.
                if (it.awaitingConfirm) {
                    ConfirmPrompt(Modifier.align(Alignment.BottomCenter).padding(bottom = 74.dp))
                }
            }
        }
    }
}

@Composable
private fun SubjectSelector(onPick: (Float, Float, Float, Float) -> Unit) {
    // The constraints give the pixel size that drag positions are divided by to get fractions.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wPx = constraints.maxWidth.toFloat()
        val hPx = constraints.maxHeight.toFloat()
        // Both offsets are null when no drag is in progress; remember keeps them across
        // recompositions during a drag.
        var start by remember { mutableStateOf<Offset?>(null) }
        var cur by remember { mutableStateOf<Offset?>(null) }
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(wPx, hPx) {
                    // start and cur are cleared on drag end even when nothing is picked, so the
                    // preview rectangle disappears. The size check before onPick prevents division
                    // by zero before layout has a size. Keyed on the size, so a new layout size
                    // restarts the gesture with it.
                    detectDragGestures(
                        onDragStart = { p -> start = p; cur = p },
                        onDrag = { change, _ -> cur = change.position; change.consume() },
                        onDragEnd = {
                            val s = start; val e = cur
                            if (s != null && e != null && wPx > 0 && hPx > 0) {
                                // Normalising the corners lets a drag in any direction give the
                                // same box. Dragging on a 1000x800 overlay from (300,400) to
                                // (100,200) gives l=100, t=200, r=300, b=400 and reports (0.1,
                                // 0.25, 0.2, 0.25).
                                val l = minOf(s.x, e.x); val t = minOf(s.y, e.y)
                                val r = maxOf(s.x, e.x); val b = maxOf(s.y, e.y)
                                onPick(l / wPx, t / hPx, (r - l) / wPx, (b - t) / hPx)
                            }
                            start = null; cur = null
                        },
                    )
                },
        )
        // Reading the state here in composition makes each drag update recompose and redraw the
        // preview; the locals give the Canvas one consistent pair.
        val s = start; val e = cur
        Canvas(Modifier.fillMaxSize()) {
            if (s != null && e != null) {
                // Uses the same min and abs normalisation as onDragEnd, so the preview matches the
                // box that is reported.
                drawRect(
                    color = OsdColors.accent,
                    topLeft = Offset(minOf(s.x, e.x), minOf(s.y, e.y)),
                    size = Size(abs(e.x - s.x), abs(e.y - s.y)),
                    style = Stroke(width = 2f),
                )
            }
        }
        Box(Modifier.align(Alignment.TopCenter).padding(top = 92.dp)) {
            DeckPill("Drag a box around the subject", OsdColors.accent)
        }
    }
}

@Composable
private fun TrackingBox(state: TrackingState) {
    // Only the exact strings HIGH and LOW get their own colours; any other confidence value is
    // drawn muted.
    val color = when (state.confidence) {
        "HIGH" -> OsdColors.accent
        "LOW" -> OsdColors.warn
        else -> OsdColors.textMuted
    }
    Canvas(Modifier.fillMaxSize()) {
        // Converts fractions back to pixels, so targetX 0.1 on a 1000px-wide canvas gives l = 100.
        val l = state.targetX * size.width
        val t = state.targetY * size.height
        val w = state.targetW * size.width
        val h = state.targetH * size.height
        // Bracket arms are 28% of the shorter side: a 200x100 box gets 28px arms.
        val arm = minOf(w, h) * 0.28f
        fun corner(x: Float, y: Float, dx: Float, dy: Float) {
            drawLine(color, Offset(x, y), Offset(x + dx, y), strokeWidth = 2f, cap = StrokeCap.Square)
            drawLine(color, Offset(x, y), Offset(x, y + dy), strokeWidth = 2f, cap = StrokeCap.Square)
        }
        // The signs of dx and dy point each bracket's arms inward along the box edges from its
        // corner.
        corner(l, t, arm, arm)
        corner(l + w, t, -arm, arm)
        corner(l, t + h, arm, -arm)
        corner(l + w, t + h, -arm, -arm)
    }
}

@Composable
private fun ModeSwitchBar(state: TrackingState, modifier: Modifier) {
    Row(
        modifier = modifier.background(OsdColors.scrim).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (m in TRACK_MODES) {
            // A mode is highlighted only when state.mode exactly equals its name, so a mode
            // outside TRACK_MODES highlights nothing.
            val sel = state.mode == m
            // A tap only sends the request; the highlight moves once a TrackingState carrying the
            // new mode arrives.
            Box(
                Modifier
                    .background(if (sel) OsdColors.accent else OsdColors.scrim)
                    .border(1.dp, if (sel) OsdColors.accent else OsdColors.hairline, RectangleShape)
                    .clickable { FlightEngine.setActiveTrackMode(m) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // Labels are cut to four characters: TRAC, SPOT, PROF.
                Text(m.take(4), color = if (sel) Color.Black else OsdColors.textMuted,
                    fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
            }
        }
        // STOP sits after the mode buttons in the same row and always calls stopActiveTrack,
        // whatever the mode.
        Box(
            Modifier
                .background(OsdColors.scrim)
                .border(1.dp, OsdColors.danger, RectangleShape)
                .clickable { FlightEngine.stopActiveTrack() }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text("STOP", color = OsdColors.danger, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
        }
    }
}

@Composable
private fun ConfirmPrompt(modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Both buttons only send the decision; the prompt goes away once a new state clears
        // awaitingConfirm.
        DeckPillButton("Reject", tint = OsdColors.danger) { FlightEngine.rejectActiveTrack() }
        DeckPillButton("Confirm track", primary = true) { FlightEngine.acceptActiveTrack() }
    }
}

/** Obstacle sectors in a ring, coloured by warnLevel. NOSE sectors fill an
 *  upper arc, TAIL sectors a lower arc. */
@Composable
fun ObstacleRing(sectors: List<ObstacleSector>, modifier: Modifier = Modifier) {
    // Level 0 is drawn faint, 1–2 accent, 3–4 warn, and any other value, including negatives and 5
    // and above, danger.
    fun color(level: Int): Color = when (level) {
        0 -> OsdColors.hairline
        1, 2 -> OsdColors.accent
        3, 4 -> OsdColors.warn
        else -> OsdColors.danger
    }
    // Draw the ring as two arc bands: upper sectors (nose, -150..-30deg) and
    // lower sectors (tail, 30..150deg). Gaps between sectors give the
    // segmented look. We reuse one Canvas for both bands.
    Canvas(modifier.size(104.dp)) {
        val cx = size.width / 2f; val cy = size.height / 2f
        // Inset by 8px so the 5px stroke stays inside the 104dp canvas.
        val r = size.minDimension / 2f - 8f
        fun band(bandSectors: List<ObstacleSector>, startDeg: Float, totalSweep: Float) {
            if (bandSectors.isEmpty()) return
            // Each band is split evenly among its sectors. With four nose sectors the step is 30
            // degrees; each arc sweeps 26 and starts at -150 + i*30 + 2, which leaves a 4-degree
            // gap between neighbours.
            val step = totalSweep / bandSectors.size
            val gap = 4f
            bandSectors.forEachIndexed { i, sec ->
                drawArc(
                    color = color(sec.warnLevel),
                    startAngle = startDeg + i * step + gap / 2,
                    sweepAngle = step - gap,
                    useCenter = false,
                    topLeft = Offset(cx - r, cy - r),
                    size = Size(2 * r, 2 * r),
                    style = Stroke(width = 5f),
                )
            }
        }
        // Nose arc spans the top (120deg); tail arc the bottom.
        band(sectors.filter { it.position == "NOSE" }, startDeg = -150f, totalSweep = 120f)
        // Compose angles run clockwise from three o'clock, so the nose band goes left to right
        // across the top and the tail band right to left across the bottom. Sectors with any
        // position other than NOSE or TAIL are not drawn.
        band(sectors.filter { it.position == "TAIL" }, startDeg = 30f, totalSweep = 120f)
        // The dot marks the aircraft at the centre of the ring.
        drawCircle(OsdColors.textPrimary, 3f, Offset(cx, cy)) // centre dot
    }
}
