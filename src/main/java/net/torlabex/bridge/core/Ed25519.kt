/*
 * Checks an Ed25519 signature from a Base64 public key and a hex signature, and returns false
 * rather than throwing on malformed input or failed verification.
 */
package net.torlabex.bridge.core

import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Ed25519 signature verification via BouncyCastle. */
object Ed25519 {
    fun verify(publicKeyBase64: String, payload: ByteArray, signatureHex: String): Boolean {
        val key = runCatching { Base64.getDecoder().decode(publicKeyBase64) }.getOrNull()
            ?: return false
        val signature = runCatching {
            // Each pair of hex characters becomes one byte, and a non-hex pair makes the result
            // false; an odd-length string leaves a one-character last chunk, so "abc" gives 0xAB,
            // 0x0C.
            signatureHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        }.getOrNull() ?: return false
        // Rejects wrong lengths before the signer is built, since Ed25519 public keys are 32 bytes
        // and signatures are 64.
        if (key.size != 32 || signature.size != 64) return false
        return runCatching {
            val verifier = Ed25519Signer()
            // Passing false puts the signer in verification mode, and the key is read from offset
            // 0.
            verifier.init(false, Ed25519PublicKeyParameters(key, 0))
            verifier.update(payload, 0, payload.size)
            verifier.verifySignature(signature)
        }.getOrDefault(false)
    }
}
