/*
 * Holds one adapter event: a free-form type string, a millisecond timestamp and a message.
 */
package net.torlabex.bridge.core.adapter

data class AdapterEvent(
    val type: String,
    val atMs: Long,
    val message: String
)
