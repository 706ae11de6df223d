package net.torlabex.bridge

/**
 * Turns an index into that item's key; an index outside items throws.
 */
class PreflightItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
                override fun invoke(p1: Int): Any? {
                    return key.invoke(items[p1])
                }
            }
