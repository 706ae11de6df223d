package net.torlabex.bridge

/**
 * Looks up the item at an index and returns its content type; index must be in range.
 */
class MissionItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
                override fun invoke(p1: Int): Any? {
                    return contentType.invoke(items[p1])
                }
            }
