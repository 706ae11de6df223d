/*
 * Adapts a cancel callback into a function object that forwards each invocation unchanged.
 */
package net.torlabex.bridge

class CancelPlan(private val onCancel: () -> Unit) : () -> Unit {
                override fun invoke() = onCancel()
            }
