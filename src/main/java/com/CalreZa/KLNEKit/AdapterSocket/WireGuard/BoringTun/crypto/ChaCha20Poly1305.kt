package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto

import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * ChaCha20-Poly1305 AEAD backed by BouncyCastle.
 * The 12-byte nonce is formed as `00 00 00 00 || counter_le64`.
 *
 * Ciphertext output format: `ciphertext || tag` — tag is 16 bytes and concatenated
 * with the ciphertext data.
 *
 * Decrypt returns null on authentication failure (instead of throwing).
 */
internal object ChaCha20Poly1305 {
    const val tagSize: Int = 16
    const val keySize: Int = 32
    const val nonceSize: Int = 12

    /**
     * Decrypt `ciphertextWithTag` (data + trailing 16-byte tag).
     * Returns plaintext, or null if authentication fails.
     */
    fun open(
        ciphertextWithTag: ByteArray,
        key: ByteArray,
        counter: ULong,
        aad: ByteArray? = null
    ): ByteArray? {
        require(key.size == keySize) { "key must be $keySize bytes" }
        // Input shorter than the 16-byte tag cannot authenticate, so it is rejected before
        // BouncyCastle sees it.
        if (ciphertextWithTag.size < tagSize) return null
        val cipher = org.bouncycastle.crypto.modes.ChaCha20Poly1305()
        return try {
            // 128 is the MAC size in bits and must match tagSize of 16 bytes.
            cipher.init(false, AEADParameters(KeyParameter(key), 128, makeNonce(counter), aad))
            // When decrypting, the output size is the input length minus the tag.
            val out = ByteArray(cipher.getOutputSize(ciphertextWithTag.size))
            val done = cipher.processBytes(ciphertextWithTag, 0, ciphertextWithTag.size, out, 0)
            val finalLen = done + cipher.doFinal(out, done)
            out.copyOf(finalLen)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Encrypt `plaintext`. Returns `ciphertext || tag`.
     */
    fun seal(
        plaintext: ByteArray,
        key: ByteArray,
        counter: ULong,
        aad: ByteArray? = null
    ): ByteArray {
        require(key.size == keySize) { "key must be $keySize bytes" }
        val cipher = org.bouncycastle.crypto.modes.ChaCha20Poly1305()
        cipher.init(true, AEADParameters(KeyParameter(key), 128, makeNonce(counter), aad))
        val out = ByteArray(cipher.getOutputSize(plaintext.size))
        val done = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
        // The output is the plaintext length plus 16. For example, 100 bytes of plaintext give 116
        // bytes.
        val finalLen = cipher.doFinal(out, done) + done
        return out.copyOf(finalLen)
    }

    /**
     * Build the 12-byte WireGuard nonce: `00 00 00 00 || counter_le64`.
     */
    fun makeNonce(counter: ULong): ByteArray = byteArrayOf(
        0, 0, 0, 0,
        counter.toByte(),
        (counter shr 8).toByte(),
        (counter shr 16).toByte(),
        (counter shr 24).toByte(),
        (counter shr 32).toByte(),
        (counter shr 40).toByte(),
        (counter shr 48).toByte(),
        (counter shr 56).toByte(),
    )
}
