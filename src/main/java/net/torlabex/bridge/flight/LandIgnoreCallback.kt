/*
 * Landing completion callback that discards any error without reporting it.
 */
package net.torlabex.bridge.flight

internal object LandIgnoreCallback : (String?) -> Unit { override fun invoke(error: String?) {} }
