/*
 * Draws a tracking-target icon: four accent-coloured corner brackets fitted to the shorter canvas
 * side, plus a filled centre dot.
 */
package net.torlabex.bridge.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * On a 100 px square, each bracket arm is 28 px long and the dot radius is 12 px.
 */
internal val TrackIconDrawer: DrawScope.() -> Unit = {
    val cornerLen = size.minDimension * 0.28f
    val stroke = 2f
    val arms = listOf(
        Offset(0f, 0f) to Pair(cornerLen, cornerLen),
        Offset(size.minDimension, 0f) to Pair(-cornerLen, cornerLen),
        Offset(0f, size.minDimension) to Pair(cornerLen, -cornerLen),
        Offset(size.minDimension, size.minDimension) to Pair(-cornerLen, -cornerLen),
    )
    arms.forEach { (corner, dir) ->
        drawLine(
            OsdColors.accent,
            corner,
            Offset(corner.x + dir.first, corner.y),
            stroke,
            StrokeCap.Square
        )
        // Vertical arm. The sign of dir.second points it inward, down from the top corners and up
        // from the bottom ones.
        drawLine(
            OsdColors.accent,
            corner,
            Offset(corner.x, corner.y + dir.second),
            stroke,
            StrokeCap.Square
        )
    }
    drawCircle(color = OsdColors.accent, radius = size.minDimension * 0.12f, center = center)
}
