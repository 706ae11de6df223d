package net.torlabex.bridge

/**
 * Always returns null, whatever the argument, so no item gets a key.
 */
object MissionItemsNullKey : (Any?) -> Nothing? {
                override fun invoke(p1: Any?): Nothing? {
                    return null
                }
            }
