package net.torlabex.bridge.flight

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

import net.torlabex.bridge.core.adapter.DroneAdapter

suspend fun sampleTrackingAndObstacles(a: DroneAdapter) {
    // This loop never exits by itself and ends only when the calling coroutine is cancelled.
    while (true) {
        // Refreshes tracking and obstacle data every 120 ms.
        val tracking = a.readTracking()
        val obstacles = a.readObstacles()
        // Only tracking and obstacles are replaced. Other fields keep their latest values, also
        // those set while the adapter was read.
        FlightEngine._state.update { it.copy(
            tracking = tracking,
            obstacles = obstacles,
        ) }
        delay(120L)
    }
}
