/*
 * A completion callback that ignores its result and drops any error string.
 */
package net.torlabex.bridge.flight

internal object StopDisableGuidedControlCallback : (String?) -> Unit { override fun invoke(err: String?) {} }
