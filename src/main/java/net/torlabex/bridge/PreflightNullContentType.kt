package net.torlabex.bridge

/**
 * Always returns null, whatever the argument, so preflight items get no content type.
 */
object PreflightNullContentType : (Any?) -> Nothing? {
                override fun invoke(item: Any?): Nothing? {
                    return null
                }
            }
