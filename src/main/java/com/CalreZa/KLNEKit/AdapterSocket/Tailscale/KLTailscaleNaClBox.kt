/*
 * Implements NaCl box by deriving a symmetric key from X25519 plus HSalsa20 and generating one
 * XSalsa20 keystream per message. The keystream's first 32 bytes key Poly1305, and the remaining
 * bytes are XORed with the data. box and open share beforenm, xsalsa20Stream and poly1305. open
 * checks the tag in constant time before it decrypts anything.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.security.SecureRandom
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.engines.XSalsa20Engine
import org.bouncycastle.crypto.macs.Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * NaCl `box` public-key authenticated encryption using Curve25519,
 * XSalsa20, and Poly1305.
 *
 * Wire format of `box()` output: `MAC[16] || ciphertext`.
 */
internal object KLTailscaleNaClBox {

    private val BEFORENM_NONCE = ByteArray(16)
    private const val MAC_BYTES = 16
    /**
     * Size of the keystream prefix used as the one-time Poly1305 key; the message keystream starts
     * right after it.
     */
    private const val KEYSTREAM_KEY_BYTES = 32

    /** NaCl `crypto_box_beforenm`: `HSalsa20(X25519(ourPrivate, peerPublic), 0^16)`. */
    fun beforenm(ourPrivateKey: ByteArray, peerPublicKey: ByteArray): ByteArray {
        require(ourPrivateKey.size == 32) { "private key must be 32 bytes" }
        require(peerPublicKey.size == 32) { "public key must be 32 bytes" }
        val sharedSecret = sharedSecret(ourPrivateKey, peerPublicKey)
        return KLTailscaleHSalsa.derive(sharedSecret, BEFORENM_NONCE)
    }

    /** NaCl `crypto_box`. Output is `MAC[16] || ciphertext`. */
    fun box(
        plaintext: ByteArray,
        nonce: ByteArray,
        peerPublicKey: ByteArray,
        ourPrivateKey: ByteArray
    ): ByteArray {
        require(nonce.size == 24) { "nonce must be 24 bytes" }
        require(ourPrivateKey.size == 32) { "private key must be 32 bytes" }

        val sharedSecret = beforenm(ourPrivateKey, peerPublicKey)
        // The keystream is 32 bytes longer than the message: for a 10-byte plaintext it is 42
        // bytes, with 0..31 for the MAC key and 32..41 for encryption.
        val stream = xsalsa20Stream(sharedSecret, nonce, ByteArray(plaintext.size + KEYSTREAM_KEY_BYTES))

        val poly1305Key = stream.copyOfRange(0, KEYSTREAM_KEY_BYTES)
        val ciphertext = ByteArray(plaintext.size)
        for (index in plaintext.indices) {
            // Plaintext byte i uses keystream byte i + 32, skipping the MAC key prefix.
            ciphertext[index] = (plaintext[index].toInt() xor stream[index + KEYSTREAM_KEY_BYTES].toInt()).toByte()
        }
        val mac = poly1305(poly1305Key, ciphertext)
        // The tag covers only the ciphertext, and it is prepended, so the output is always 16
        // bytes longer than the input.
        return mac + ciphertext
    }

    /**
     * NaCl `crypto_box_open`. [boxed] is `MAC[16] || ciphertext`.
     * Returns `null` if authentication fails.
     */
    fun open(
        boxed: ByteArray,
        nonce: ByteArray,
        peerPublicKey: ByteArray,
        ourPrivateKey: ByteArray
    ): ByteArray? {
        require(nonce.size == 24) { "nonce must be 24 bytes" }
        // Input shorter than a tag cannot authenticate. A 16-byte input yields an empty plaintext
        // if its tag verifies.
        if (boxed.size < MAC_BYTES) return null

        // No size check on ourPrivateKey here; beforenm's require rejects a wrong length with
        // IllegalArgumentException.
        val sharedSecret = beforenm(ourPrivateKey, peerPublicKey)
        val mac = boxed.copyOfRange(0, MAC_BYTES)
        val ciphertext = boxed.copyOfRange(MAC_BYTES, boxed.size)
        val stream = xsalsa20Stream(sharedSecret, nonce, ByteArray(ciphertext.size + KEYSTREAM_KEY_BYTES))

        val expectedMac = poly1305(stream.copyOfRange(0, KEYSTREAM_KEY_BYTES), ciphertext)
        // The tag is verified before any decryption, so a tampered message returns null without
        // producing plaintext.
        if (!constantTimeEquals(mac, expectedMac)) return null

        val plaintext = ByteArray(ciphertext.size)
        for (index in ciphertext.indices) {
            plaintext[index] = (ciphertext[index].toInt() xor stream[index + KEYSTREAM_KEY_BYTES].toInt()).toByte()
        }
        return plaintext
    }

    /** Generate a random 24-byte NaCl nonce. */
    fun randomNonce(): ByteArray = ByteArray(24).also { secureRandom.nextBytes(it) }

    /**
     * This field is initialised with the object, before randomNonce can first be called.
     */
    private val secureRandom = SecureRandom()

    fun sharedSecret(
        ourPrivateKey: ByteArray,
        peerPublicKey: ByteArray
    ): ByteArray {
        require(ourPrivateKey.size == 32) { "private key must be 32 bytes" }
        require(peerPublicKey.size == 32) { "public key must be 32 bytes" }

        val agreement = X25519Agreement().apply {
            init(X25519PrivateKeyParameters(ourPrivateKey, 0))
        }
        // X25519 agreement output is 32 bytes.
        val secret = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(X25519PublicKeyParameters(peerPublicKey, 0), secret, 0)
        return secret
    }

    private fun xsalsa20Stream(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray {
        val engine = XSalsa20Engine().apply {
            init(true, ParametersWithIV(KeyParameter(key), nonce))
        }
        // Encrypting an all-zero buffer yields the raw keystream, written into data. The caller's
        // buffer contents are ignored and overwritten.
        engine.processBytes(ByteArray(data.size), 0, data.size, data, 0)
        return data
    }

    private fun poly1305(key: ByteArray, message: ByteArray): ByteArray {
        val poly = Poly1305().apply { init(KeyParameter(key)) }
        poly.update(message, 0, message.size)
        // Poly1305 tags are 16 bytes, matching MAC_BYTES.
        return ByteArray(poly.macSize).also { poly.doFinal(it, 0) }
    }

    private fun constantTimeEquals(left: ByteArray, right: ByteArray): Boolean {
        // Only the length check exits early. Otherwise every byte is compared and differences are
        // ORed together, so timing does not depend on where the first mismatch is.
        if (left.size != right.size) return false
        var difference = 0
        for (index in left.indices) {
            difference = difference or (left[index].toInt() xor right[index].toInt())
        }
        return difference == 0
    }
}
