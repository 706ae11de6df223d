/*
 * Gives the app its on-screen-display look: three monospace text styles, a dark Material colour
 * scheme and all-monospace typography that BridgeTheme installs, plus reusable drawing and layout
 * pieces. cornerBrackets is a draw modifier, AppLoader an animated canvas indicator with an
 * optional caption, and OsdTile a bordered clickable column. Every piece takes its colours from
 * OsdColors, so changing that palette restyles the scheme, the styles and the components together.
 */
package net.torlabex.bridge.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Small, muted and widely tracked; AppLoader and OsdTile pair it with text they uppercase
 * themselves, since the style does not change case.
 */
val osdLabel = TextStyle(
    color = OsdColors.textMuted, fontSize = 11.sp,
    fontWeight = FontWeight.Normal, fontFamily = FontFamily.Monospace,
    letterSpacing = 1.6.sp,
)
/**
 * Medium-weight accent value text at 18sp; osdHero below follows the same recipe at 34sp with
 * slightly tightened tracking.
 */
val osdValue = TextStyle(
    color = OsdColors.accent, fontSize = 18.sp,
    fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
)
val osdHero = TextStyle(
    color = OsdColors.accent, fontSize = 34.sp,
    fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
    letterSpacing = (-0.5).sp,
)

/** Monospace application-wide. */
private val bridgeTypography = Typography().let { base ->
Typography(
    displayLarge = base.displayLarge.copy(fontFamily = FontFamily.Monospace),
    displayMedium = base.displayMedium.copy(fontFamily = FontFamily.Monospace),
    displaySmall = base.displaySmall.copy(fontFamily = FontFamily.Monospace),
    headlineLarge = base.headlineLarge.copy(fontFamily = FontFamily.Monospace),
    headlineMedium = base.headlineMedium.copy(fontFamily = FontFamily.Monospace),
    headlineSmall = base.headlineSmall.copy(fontFamily = FontFamily.Monospace),
    titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 0.5.sp),
    titleMedium = base.titleMedium.copy(fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 0.5.sp),
    titleSmall = base.titleSmall.copy(fontFamily = FontFamily.Monospace),
    bodyLarge = base.bodyLarge.copy(fontFamily = FontFamily.Monospace),
    bodyMedium = base.bodyMedium.copy(fontFamily = FontFamily.Monospace),
    bodySmall = base.bodySmall.copy(fontFamily = FontFamily.Monospace),
    labelLarge = base.labelLarge.copy(fontFamily = FontFamily.Monospace, letterSpacing = 1.sp),
    labelMedium = base.labelMedium.copy(fontFamily = FontFamily.Monospace),
    labelSmall = base.labelSmall.copy(fontFamily = FontFamily.Monospace, letterSpacing = 1.2.sp),
)
}

/**
 * Primary and secondary are both the accent with black drawn on top, and surface and
 * surfaceVariant are both the panel colour, so Material components that pick either role look the
 * same.
 */
private val bridgeColorScheme =
darkColorScheme(
    primary = OsdColors.accent,
    onPrimary = Color.Black,
    secondary = OsdColors.accent,
    onSecondary = Color.Black,
    background = OsdColors.bg,
    onBackground = OsdColors.textPrimary,
    surface = OsdColors.panel,
    onSurface = OsdColors.textPrimary,
    surfaceVariant = OsdColors.panel,
    onSurfaceVariant = OsdColors.textMuted,
    error = OsdColors.danger,
    outline = OsdColors.accentDim,
)

/**
 * Draws four open corner brackets behind the content.
 * [color] defaults to OsdColors.accent.
 */
fun Modifier.cornerBrackets(
    color: Color = OsdColors.accent,
    leg: Dp = 12.dp,
    stroke: Dp = 1.5.dp,
): Modifier = this.drawBehind {
    // Leg and stroke are turned into pixels on each draw pass at the current density, and w and h
    // are the modified element's size.
    val l = leg.toPx()
    val s = stroke.toPx()
    val w = size.width
    val h = size.height
    // top-left
    drawLine(color, Offset(0f, 0f), Offset(l, 0f), s, cap = StrokeCap.Square)
    // Each corner is two lines that start at the corner point and run leg pixels inward. For
    // example, with the default 12dp leg at density 2, l is 24px, so the top-right legs run from
    // (w,0) to (w-24,0) and from (w,0) to (w,24). Square caps extend each line past its ends by
    // half the stroke, so the two legs close into a filled corner. Because the lines sit on the
    // edges, half the stroke falls outside the element's bounds.
    drawLine(color, Offset(0f, 0f), Offset(0f, l), s, cap = StrokeCap.Square)
    // top-right
    drawLine(color, Offset(w, 0f), Offset(w - l, 0f), s, cap = StrokeCap.Square)
    drawLine(color, Offset(w, 0f), Offset(w, l), s, cap = StrokeCap.Square)
    // bottom-left
    drawLine(color, Offset(0f, h), Offset(l, h), s, cap = StrokeCap.Square)
    drawLine(color, Offset(0f, h), Offset(0f, h - l), s, cap = StrokeCap.Square)
    // bottom-right
    drawLine(color, Offset(w, h), Offset(w - l, h), s, cap = StrokeCap.Square)
    drawLine(color, Offset(w, h), Offset(w, h - l), s, cap = StrokeCap.Square)
}

/** Applies the bridge colour scheme and typography to MaterialTheme. */
@Composable
fun BridgeTheme(content: @Composable () -> Unit) {
    // Composables inside content that read MaterialTheme.colorScheme or MaterialTheme.typography
    // get the OSD values set here.
    MaterialTheme(
        colorScheme = bridgeColorScheme,
        typography = bridgeTypography,
        content = content,
    )
}

/** Map-pin loading indicator with an optional upper-cased label. */
@Composable
fun AppLoader(label: String? = null) {
    val inf = rememberInfiniteTransition(label = "loader")
    // t climbs linearly from 0 to 1 over 1100 ms and then jumps back to 0 (Restart), so the bright
    // stalk snaps back at the end of each cycle instead of retracting.
    val t by inf.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "phase",
    )
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Canvas(modifier = Modifier.size(64.dp)) {
            val w = size.width
            val h = size.height
            val pinBase = Offset(w * 0.22f, h * 0.78f)
            val pinTip = Offset(w * 0.80f, h * 0.20f)
            // Linear interpolation along the stalk: at t = 0.5 the head sits at (0.51w, 0.49h),
            // halfway between the base (0.22w, 0.78h) and the tip (0.80w, 0.20h).
            val headCentre = Offset(pinBase.x + (pinTip.x - pinBase.x) * t, pinBase.y + (pinTip.y - pinBase.y) * t)
            // Stroke width is in raw pixels, not dp, so it looks thinner relative to the 64dp
            // canvas on denser screens.
            val s = 5f
            // Dim stalk: base to tip.
            drawLine(OsdColors.accentDim, pinBase, pinTip, strokeWidth = s, cap = StrokeCap.Round)
            // Bright drawn-portion of stalk (base to sliding head centre).
            drawLine(OsdColors.accent, pinBase, headCentre, strokeWidth = s, cap = StrokeCap.Round)
            // Arrow head: two bright strokes meeting at the tip.
            drawLine(OsdColors.accent, Offset(w * 0.55f, h * 0.20f), pinTip, strokeWidth = s, cap = StrokeCap.Round)
            // The two arrow-head strokes are fixed and do not follow t; only the bright stalk
            // grows.
            drawLine(OsdColors.accent, pinTip, Offset(w * 0.80f, h * 0.45f), strokeWidth = s, cap = StrokeCap.Round)
            // Pulsing dot at the pin base.
            val dotRad = 4f + (4f * (1f - abs(t - 0.5f) * 2f))
            drawCircle(OsdColors.accent, radius = dotRad, center = pinBase)
        }
        // A null label adds no Text, but an empty string still adds an empty Text below the 10dp
        // spacing.
        if (label != null) {
            Text(label.uppercase(), style = osdLabel)
        }
    }
}

/** Clickable list tile in the OSD style: a small label, a title and a status line. */
@Composable
fun OsdTile(label: String, title: String, status: String, onClick: () -> Unit) {
    // Padding comes last in the chain, so the click area, background and border all cover the full
    // tile, including its padding.
    Column(
        Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .background(OsdColors.scrim)
            .border(1.dp, OsdColors.hairline, RectangleShape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label.uppercase(), style = osdLabel)
        // The title is styled inline rather than through a shared TextStyle: bold, 15sp, in the
        // primary text colour.
        Text(title, color = OsdColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // The status line reuses osdLabel, recoloured to the accent, and is not uppercased, so it
        // keeps the case it was passed in.
        Text(status, style = osdLabel.copy(color = OsdColors.accent))
    }
}
