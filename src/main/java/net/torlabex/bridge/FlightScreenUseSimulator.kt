/*
 * Callback that writes the given Boolean straight into the shared use-simulator state.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState

internal class FlightScreenUseSimulator(private val useSimulator: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        useSimulator.value = v
    }
}
