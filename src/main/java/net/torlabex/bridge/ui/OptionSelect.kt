/*
 * Closes the picker by setting openState to false, then passes the chosen option to onSelect.
 */
package net.torlabex.bridge.ui

import androidx.compose.runtime.MutableState

internal class OptionSelect(
    private val onSelect: (String) -> Unit,
    private val opt: String,
    private val openState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { openState.value = false; onSelect(opt) }
}
