package net.torlabex.bridge.dji

import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import net.torlabex.bridge.ApiClient

/**
 * Accumulates video chunks from [DjiVideoFeed] and uploads them as clips through
 * [ApiClient.postVideoClip].
 */
object VideoRelay {
    private const val FLUSH_MS = 2000L          // roll a clip every ~2s
    private const val MAX_CLIP_BYTES = 4 * 1024 * 1024
    private const val MAX_QUEUED = 240          // queued chunks before shedding
    /**
     * Compared by identity, so even an empty real chunk is never mistaken for it.
     */
    private val POISON = ByteArray(0)

    @Volatile private var queue = LinkedBlockingQueue<ByteArray>()
    @Volatile private var active = false
    private var worker: Thread? = null

    /** Begin packing + uploading for [runId]. Safe to call again mid-run (no-op if running). */
    fun start(api: ApiClient, runId: String) {
        if (active) return
        // Each run has its own queue: chunks left from a previous run stay with the old worker,
        // which still finds its POISON there and exits.
        val runQueue = LinkedBlockingQueue<ByteArray>()
        queue = runQueue
        active = true
        worker = Thread {
            val clip = ByteArrayOutputStream(512 * 1024)
            var lastFlush = System.currentTimeMillis()
            while (active) {
                // The 250 ms timeout lets the time-based flush run even when no chunks arrive.
                val chunk = runQueue.poll(250, TimeUnit.MILLISECONDS)
                if (chunk === POISON) break
                if (chunk != null) clip.write(chunk)
                val now = System.currentTimeMillis()
                // Flushes after 2 s or at 4 MiB, never as an empty clip; after an idle stretch the
                // next chunk is sent at once, since lastFlush is stale.
                if ((now - lastFlush >= FLUSH_MS || clip.size() >= MAX_CLIP_BYTES) && clip.size() > 0) {
                    val bytes = clip.toByteArray()
                    clip.reset()
                    lastFlush = now
                    // The upload blocks this thread, so chunks pile up in the queue until it
                    // returns.
                    runCatching { api.postVideoClip(runId, bytes) } // upload failures are non-fatal
                }
            }
            // A worker that outlived its run leaves the next run's flag alone.
            if (queue === runQueue) active = false
        }.apply { isDaemon = true; name = "dr-video-relay" }.also { it.start() }
    }

    /** Producer hook — called from [DjiVideoFeed]'s VideoDataListener with a copied chunk. */
    fun feed(chunk: ByteArray) {
        if (!active) return
        // While 240 chunks are queued, new chunks are dropped and the queued ones are kept.
        if (queue.size < MAX_QUEUED) queue.offer(chunk)  // shed load rather than grow unbounded
    }

    /** End streaming: stop the worker; the in-progress clip is not uploaded. */
    fun stop() {
        if (!active) return
        active = false
        // Wakes a worker blocked in poll so it exits without waiting out the timeout.
        queue.offer(POISON)
        worker = null
    }
}
