/*
 * Function object that dismisses the takeoff confirmation by writing false into the shared Compose
 * state.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState

/** Cancel the takeoff confirmation. */
class ConfirmCancelAction(private val confirmTakeoff: MutableState<Boolean>) : () -> Unit {
        override fun invoke() { confirmTakeoff.value = false }
    }
