/*
 * Callback that stores the given Boolean in the shared selecting state unchanged.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState

internal class FlightScreenSelecting(private val selecting: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        selecting.value = v
    }
}
