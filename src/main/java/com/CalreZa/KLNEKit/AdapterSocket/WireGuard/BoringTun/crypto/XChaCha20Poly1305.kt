package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto

import com.CalreZa.KLNEKit.Shadowsocks.Crypt.AEAD.KLSSXChaCha20Poly1305Cipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import java.security.SecureRandom

/**
 * XChaCha20-Poly1305 (24-byte nonce) for WireGuard cookie replies, over the engine's
 * [KLSSXChaCha20Poly1305Cipher]. Output is `ciphertext || 16-byte tag`.
 */
internal object XChaCha20Poly1305 {
    private val random = SecureRandom()

    fun generateNonce(): ByteArray = ByteArray(24).also { random.nextBytes(it) }

    fun seal(plaintext: ByteArray, key: ByteArray, nonce: ByteArray, aad: ByteArray? = null): ByteArray {
        val cipher = KLSSXChaCha20Poly1305Cipher()
        cipher.init(true, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val out = ByteArray(cipher.getOutputSize(plaintext.size))
        val n = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
        return out.copyOf(n + cipher.doFinal(out, n))
    }

    /** Returns the plaintext, or null when authentication fails. */
    fun open(ciphertextWithTag: ByteArray, key: ByteArray, nonce: ByteArray, aad: ByteArray? = null): ByteArray? {
        if (ciphertextWithTag.size < 16) return null
        return try {
            val cipher = KLSSXChaCha20Poly1305Cipher()
            cipher.init(false, AEADParameters(KeyParameter(key), 128, nonce, aad))
            val out = ByteArray(cipher.getOutputSize(ciphertextWithTag.size))
            val n = cipher.processBytes(ciphertextWithTag, 0, ciphertextWithTag.size, out, 0)
            out.copyOf(n + cipher.doFinal(out, n))
        } catch (_: Exception) {
            null
        }
    }
}
