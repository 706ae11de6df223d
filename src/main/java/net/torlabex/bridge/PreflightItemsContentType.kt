/*
 * Maps a lazy-list index to its preflight item's content type by looking the item up and applying
 * the given function.
 */
package net.torlabex.bridge

class PreflightItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
                override fun invoke(index: Int): Any? {
                    return contentType(items[index])
                }
            }
