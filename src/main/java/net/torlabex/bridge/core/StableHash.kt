/*
 * Produces lowercase hex SHA-256 digests of 64 characters, and hashes JSON through its canonical
 * form so that equal content gives equal hashes.
 */
package net.torlabex.bridge.core

import java.security.MessageDigest

import kotlinx.serialization.json.JsonElement

object StableHash {
    fun of(element: JsonElement): String =
        sha256Hex(CanonicalJson.canonicalize(element).toByteArray(Charsets.UTF_8))

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
}
