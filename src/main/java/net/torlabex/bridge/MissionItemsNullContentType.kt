package net.torlabex.bridge

/**
 * Always returns null, whatever the argument, so no item gets a content type.
 */
object MissionItemsNullContentType : (Any?) -> Nothing? {
                override fun invoke(item: Any?): Nothing? {
                    return null
                }
            }
