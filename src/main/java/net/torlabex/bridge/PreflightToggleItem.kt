/*
 * Toggles one preflight item's id in the checked set held in Compose state.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState

import net.torlabex.bridge.core.PreflightItem

class PreflightToggleItem(private val item: PreflightItem, private val checked: MutableState<Set<String>>) : () -> Unit {
                    override fun invoke() {
                        // Each branch assigns a new set instead of mutating the old one, so the
                        // state change is observed; for example, {a} toggling a gives {}.
                        if (checked.value.contains(item.id)) checked.value -= item.id else checked.value += item.id
                    }
                }
