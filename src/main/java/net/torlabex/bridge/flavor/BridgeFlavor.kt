package net.torlabex.bridge.flavor

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import net.torlabex.bridge.ApiClient
import net.torlabex.bridge.core.adapter.DroneAdapter
import net.torlabex.bridge.dji.DjiDroneAdapter
import net.torlabex.bridge.dji.DjiSdkBootstrap
import net.torlabex.bridge.dji.DjiVideoFeed
import net.torlabex.bridge.dji.VideoRelay

/**
 * The drone-specific surface of the app for the DJI flavor: the hardware layer
 * (SDK wiring + [createAdapter]) and the FPV video feed (an on-screen video
 * `TextureView` plus [captureFrame], which snapshots that very surface).
 */
object BridgeFlavor {

    /** Which backend this build carries. */
    const val LABEL: String = "DJI"
    const val MANUAL_RECORD: Boolean = true
    const val DEFAULT_PROFILE_ID: String = "dji-air-2s-msdk4-v1"
    fun createAdapter(profileId: String): DroneAdapter = DjiDroneAdapter(profileId)

    fun bootstrap(context: Context) {
        DjiSdkBootstrap.register(context)
        DjiVideoFeed.bind(context)
    }

    fun statusText(): String = DjiSdkBootstrap.statusText
    fun ensureConnected() = DjiSdkBootstrap.ensureConnected()

    fun startVideoRelay(api: ApiClient, runId: String) = VideoRelay.start(api, runId)
    fun stopVideoRelay() = VideoRelay.stop()

    /** The FPV pane: the SDK's video surface on screen. */
    @Composable
    fun VideoPane(modifier: Modifier = Modifier) {
        AndroidView(
            modifier = modifier.fillMaxSize().background(Color.Black),
            factory = { context ->
                TextureView(context).apply {
                    surfaceTextureListener = DjiVideoFeed
                    // Each newly created pane replaces the earlier one, so only the latest pane is
                    // captured.
                    fpvPane = WeakReference(this)
                }
            },
        )
    }

    // The most recently created VideoPane's surface, held weakly — if the pane
    // is off-screen the view may be detached and simply reports not-available.
    @Volatile
    private var fpvPane: WeakReference<TextureView>? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Snapshot of the on-screen FPV surface, scaled to 960px wide and
     * delivered as JPEG bytes on `onReady` (null when no pane is up or the
     * snapshot fails). The snapshot runs on the main thread; the JPEG
     * compression runs on a throwaway thread.
     */
    fun captureFrame(onReady: (ByteArray?) -> Unit) {
        val view = fpvPane?.get()
        if (view == null || !view.isAvailable) {
            onReady(null)
            return
        }
        // getBitmap must run on the main thread.
        mainHandler.post {
            val frame = runCatching {
                val width = 960
                val height =
                    (view.height.toLong() * width / view.width.coerceAtLeast(1)).toInt().coerceAtLeast(2)
                view.getBitmap(width, height)
            }.getOrNull()
            if (frame == null) onReady(null)
            else Thread {
                val bytes = runCatching {
                    val out = ByteArrayOutputStream()
                    // JPEG quality is 55 on a 0–100 scale.
                    frame.compress(Bitmap.CompressFormat.JPEG, 55, out)
                    out.toByteArray()
                }.getOrNull()
                // The bitmap is recycled after compression whether it succeeded or failed, so it
                // is never reused after delivery.
                frame.recycle()
                // onReady runs on the worker thread here, but on the main thread or the caller's
                // thread in the null paths, so callers must not assume a thread.
                onReady(bytes)
            }.start()
        }
    }
}
