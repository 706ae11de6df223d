/*
 * A zero-argument function object, usable wherever a () -> Unit handler is expected; it stops the
 * engine before the service and only then switches screens.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState
import net.torlabex.bridge.flight.FlightEngine

/** Uçuşu durdurur, servisi kapatır ve görev listesine döner. */
internal class FlightScreenStop(
    private val stopService: () -> Unit,
    private val screen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        FlightEngine.stop()
        stopService()
        bridgeAppSetScreen(screen, Screen.Missions)
    }
}
