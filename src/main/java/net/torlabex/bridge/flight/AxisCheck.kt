/*
 * Runs a simulator flight in a fixed order: start the simulator, take off, measure the axes, land,
 * follow telemetry until grounded, then stop the simulator. Each step goes through FlightEngine,
 * and each return path sets running to false in the shared state.
 */
package net.torlabex.bridge.flight

import android.os.SystemClock

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.update

import net.torlabex.bridge.core.adapter.DroneAdapter

// Starts the simulator, takes off, measures the axes, lands and stops the simulator.
suspend fun axisCheck(droneAdapter: DroneAdapter, latitude: Double, longitude: Double) {
    // A non-null result is an error text, which ends the check before takeoff.
    val simError = FlightEngine.adapterCall { cb ->
        droneAdapter.startSimulator(latitude, longitude, cb)
    }
    if (simError != null) {
        FlightEngine.post("Axis check: simulator failed ($simError)")
        FlightEngine._state.update { it.copy(running = false) }
        return
    }
    delay(2500)

    val takeoffError = FlightEngine.adapterCall(droneAdapter::takeOff)
    if (takeoffError != null) {
        FlightEngine.post("Axis check: takeoff failed ($takeoffError)")
        FlightEngine._state.update { it.copy(running = false) }
        return
    }
    FlightEngine.post("Axis check: airborne, measuring…")
    delay(6000)

    val resultMsg = FlightEngine.measureAxes(droneAdapter)
    // The landing result is not checked here; the telemetry loop below follows the descent.
    FlightEngine.adapterCall(droneAdapter::land)
    FlightEngine.post("$resultMsg Landing.")

    // Follow the landing until the drone reports it is no longer flying
    withTimeoutOrNull(40_000L) {
        // Polls every 500 ms and copies telemetry into the state. The 40-second timeout ends the
        // loop if flying never becomes false.
        while (true) {
            val t = droneAdapter.readTelemetry(SystemClock.elapsedRealtime())
            FlightEngine._state.update { it.copy(
                altitudeM = t.altitudeM,
                latitude = t.latitude,
                longitude = t.longitude,
                flying = t.flying,
            ) }
            if (!t.flying) return@withTimeoutOrNull
            delay(500)
        }
    }
    // Reached both after touchdown and after a timeout, so the simulator is stopped in either
    // case.
    FlightEngine.adapterCall(droneAdapter::stopSimulator)
    FlightEngine._state.update { it.copy(running = false) }
}
