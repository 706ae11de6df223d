/*
 * Passes an ISO value to the adapter, which reports its result to the caller's callback.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

fun setIso(value: String, a: DroneAdapter, cb: (String?) -> Unit) = a.setIso(value, cb)
