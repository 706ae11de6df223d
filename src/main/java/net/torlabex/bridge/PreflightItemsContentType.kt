package net.torlabex.bridge

/**
 * Looks up the item at the index, then returns contentType for it; index must be in range.
 */
class PreflightItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
                override fun invoke(p1: Int): Any? {
                    return contentType.invoke(items[p1])
                }
            }
