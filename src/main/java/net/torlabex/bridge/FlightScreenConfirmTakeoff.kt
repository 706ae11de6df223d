/*
 * Callback that sets the shared confirm-takeoff flag to true; it never clears it.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState

internal class FlightScreenConfirmTakeoff(private val confirmTakeoff: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmTakeoff.value = true
    }
}
