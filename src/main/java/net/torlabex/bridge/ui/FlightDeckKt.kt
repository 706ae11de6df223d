package net.torlabex.bridge.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.torlabex.bridge.flight.FlightEngine

@Composable
fun DeckCameraRail(
  recordingVideo: Boolean,
  hasGimbal: Boolean,
  gimbalFpv: Boolean = false,
  recordingElapsedSec: Int = 0,
) {
  val blink = rememberBlink()
  Column(verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.CenterHorizontally) {
    Box(
      Modifier.size(52.dp)
        .background(OsdColors.scrim)
        .border(1.dp, OsdColors.hairline, RectangleShape)
        .clickable { FlightEngine.takePhoto() },
    ) {
      // Camera glyph: the body fills the lower 86%. On 24dp it starts at 3.4dp and is 17.3dp tall.
      // A 5.3dp-wide tab sits above it, 6.2dp from the left.
      Canvas(
        modifier = Modifier.size(24.dp).align(Alignment.Center),
        onDraw = {
          drawRect(color = OsdColors.textPrimary, topLeft = Offset(0f, size.height * 0.14f), size = Size(size.width, size.height * 0.72f))
          drawRect(color = OsdColors.textPrimary, topLeft = Offset(size.width * 0.26f, 0f), size = Size(size.width * 0.22f, size.height * 0.14f))
        },
      )
    }
    // The record square blinks while a recording is running
    val recActive = recordingVideo && blink
    Box(
      Modifier.size(52.dp)
        .background(OsdColors.scrim)
        .border(1.dp, if (recordingVideo) OsdColors.danger else OsdColors.hairline, RectangleShape)
        .clickable { FlightEngine.setRecordingVideo(!recordingVideo) },
    ) {
      // While recording, the fill alternates each blink between full danger and 35% alpha danger.
      // When idle it stays accent-coloured.
      Canvas(modifier = Modifier.size(18.dp).align(Alignment.Center), onDraw = { drawRect(color = if (recordingVideo) if (recActive) OsdColors.danger else OsdColors.danger.copy(alpha = 0.35f) else OsdColors.accent, ) })
    }
    // The timer stays hidden at zero seconds, so for the first second of a recording no clock
    // shows.
    if (recordingVideo && recordingElapsedSec > 0) {
      Text(
        clock(recordingElapsedSec.toDouble()),
        style = osdLabel.copy(color = OsdColors.danger),
      )
    }
    if (hasGimbal) {
      Box(
        Modifier.size(46.dp, 30.dp)
          .background(OsdColors.scrim)
          .border(1.dp, OsdColors.hairline, RectangleShape)
          .clickable { FlightEngine.setGimbalMode(!gimbalFpv) },
        contentAlignment = Alignment.Center,
      ) { Text(if (gimbalFpv) "FPV" else "FLW", color = OsdColors.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp) }
      Box(
        Modifier.size(46.dp, 30.dp)
          .background(OsdColors.scrim)
          .border(1.dp, OsdColors.hairline, RectangleShape)
          .clickable { FlightEngine.centerGimbal() },
        contentAlignment = Alignment.Center,
      ) { Text("CTR", color =  OsdColors.textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp) }
      GimbalLadder()
    }
  }
}
