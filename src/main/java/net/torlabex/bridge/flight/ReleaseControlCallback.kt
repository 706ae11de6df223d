/*
 * Control-release completion callback that ignores the result, reporting neither success nor
 * error.
 */
package net.torlabex.bridge.flight

internal object ReleaseControlCallback : (String?) -> Unit {
    override fun invoke(error: String?) {}
}
