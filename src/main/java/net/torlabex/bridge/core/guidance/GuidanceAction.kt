/*
 * Extra request a guidance step can carry beside its velocity command.
 */
package net.torlabex.bridge.core.guidance

enum class GuidanceAction {
    NONE,
    REQUEST_RTH,
}
