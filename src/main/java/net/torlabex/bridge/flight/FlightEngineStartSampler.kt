package net.torlabex.bridge.flight

import kotlinx.coroutines.delay

import net.torlabex.bridge.core.adapter.DroneAdapter

suspend fun startSampler(a: DroneAdapter) {
    // This loop never exits by itself and ends only when the calling coroutine is cancelled.
    while (true) {
        // Refreshes tracking and obstacle data every 120 ms.
        val s = FlightEngine._state.value
        // Only tracking and obstacles are replaced. Other fields keep the values read above.
        FlightEngine._state.value = s.copy(
            tracking = a.readTracking(),
            obstacles = a.readObstacles(),
        )
        delay(120L)
    }
}
