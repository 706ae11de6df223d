package net.torlabex.bridge

/**
 * Always returns null, whatever the argument, so preflight items get no key.
 */
object PreflightNullKey : (Any?) -> Nothing? {
                override fun invoke(p1: Any?): Nothing? {
                    return null
                }
            }
