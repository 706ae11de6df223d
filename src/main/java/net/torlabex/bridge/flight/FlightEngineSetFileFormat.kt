/*
 * Forwards a file format to the adapter, which reports its result to the caller's callback.
 */
package net.torlabex.bridge.flight

import net.torlabex.bridge.core.adapter.DroneAdapter

fun setFileFormat(value: String, a: DroneAdapter, cb: (String?) -> Unit) =
    a.setFileFormat(value, cb)
