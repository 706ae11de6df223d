package net.torlabex.bridge.core.telemetry

import net.torlabex.bridge.core.adapter.AdapterTelemetry

/**
 * Minimal in-memory telemetry queue. When full, the oldest sample is dropped; a failed
 * batch is put back at the front in its original order.
 */
class TelemetryQueue(private val batchSize: Int = 25, private val maxQueued: Int = 20_000) {
    private val queue = ArrayDeque<AdapterTelemetry>()

    val size: Int get() = queue.size

    fun offer(sample: AdapterTelemetry) {
        // Drops the oldest sample so memory stays bounded at maxQueued while the newest samples
        // survive.
        if (queue.size >= maxQueued) queue.removeFirst()
        queue.addLast(sample)
    }

    fun flush(send: (List<AdapterTelemetry>) -> Boolean): Int {
        var sent = 0
        while (queue.isNotEmpty()) {
            val batch = mutableListOf<AdapterTelemetry>()
            while (batch.size < batchSize && queue.isNotEmpty()) batch.add(queue.removeFirst())
            if (send(batch)) {
                sent += batch.size
            } else {
                // Reversed so addFirst puts the batch back ahead of the rest in its original
                // order; no later batch is tried.
                batch.asReversed().forEach { queue.addFirst(it) }
                break
            }
        }
        return sent
    }
}
