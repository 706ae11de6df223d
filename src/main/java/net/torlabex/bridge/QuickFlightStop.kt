/*
 * A zero-argument handler with the same order as FlightScreenStop: engine, then injected service
 * stop, then Missions.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState
import net.torlabex.bridge.flight.FlightEngine

/** Uçuşu durdurur, servisi kapatır ve görev listesine döner. */
internal class QuickFlightStop(
    private val stopService: () -> Unit,
    private val screen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        FlightEngine.stop()
        stopService()
        bridgeAppSetScreen(screen, Screen.Missions)
    }
}
