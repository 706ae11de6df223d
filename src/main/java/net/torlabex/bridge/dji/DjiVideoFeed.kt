package net.torlabex.bridge.dji

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import dji.sdk.camera.VideoFeeder
import dji.sdk.codec.DJICodecManager

/**
 * DJI live-video bridge without UI widgets:
 * VideoFeeder.addVideoDataListener -> DJICodecManager.sendDataToDecoder -> TextureView.
 *
 * The same frames feed both (1) the on-screen decoder and (2) [VideoRelay], which
 * uploads them as clips. The decoder is created once [bind] has run and a
 * SurfaceTexture is available.
 */
object DjiVideoFeed : TextureView.SurfaceTextureListener {
    private var codecManager: DJICodecManager? = null
    private var appContext: Context? = null
    /**
     * Stops repeated bind calls from adding dataListener twice.
     */
    private var feedAttached = false

    /**
     * Frames that arrive before a surface exists still reach the relay; the decoder is skipped
     * while codecManager is null.
     */
    private val dataListener = VideoFeeder.VideoDataListener { data, size ->
        // Display path; the lock keeps the decoder from being destroyed while data goes in.
        synchronized(this) { codecManager?.sendDataToDecoder(data, size) }
        // Stream path — hand a copy of the chunk to the relay for upload.
        VideoRelay.feed(data.copyOf(size))
    }

    /** Register the video-data listener. Surface is supplied later via onSurfaceTextureAvailable. */
    fun bind(context: Context) {
        appContext = context.applicationContext
        if (!feedAttached) {
            // If the feeder or primary feed is null, feedAttached still becomes true, so later
            // binds do not retry.
            VideoFeeder.getInstance()?.primaryVideoFeed?.addVideoDataListener(dataListener)
            feedAttached = true
        }
    }

    /** TextureView.SurfaceTextureListener — wire your TextureView to this. */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Without a prior bind there is no context, so no decoder is created.
        val ctx = appContext ?: return
        synchronized(this) {
            if (codecManager == null) {
                codecManager = DJICodecManager(ctx, surface, width, height)
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        synchronized(this) {
            codecManager?.cleanSurface()
            codecManager?.destroyCodec()
            // Cleared so the next available surface builds a new decoder.
            codecManager = null
        }
        // true lets TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}
