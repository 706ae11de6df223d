/*
 * Deferred camera action that holds a color mode string and applies it to the adapter and callback
 * supplied at invocation.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

internal class SetColorModeAction(private val value: String) : (DroneAdapter, (String?) -> Unit) -> Unit {
    override fun invoke(a: DroneAdapter, cb: (String?) -> Unit) = a.setColorMode(value, cb)
}
