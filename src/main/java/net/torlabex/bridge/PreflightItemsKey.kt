/*
 * Turns a lazy-list index into the key that the key function computes for that preflight item.
 */
package net.torlabex.bridge

class PreflightItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
                override fun invoke(index: Int): Any? {
                    return key(items[index])
                }
            }
