package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto

import java.security.SecureRandom

/**
 * Curve25519 Diffie-Hellman (RFC 7748) over BouncyCastle's rfc7748 X25519. Keys are raw 32 bytes;
 * private keys are clamped as RFC 7748 asks.
 */
object X25519 {
    private val random = SecureRandom()

    fun generatePrivateKey(): ByteArray {
        val key = ByteArray(32)
        org.bouncycastle.math.ec.rfc7748.X25519.generatePrivateKey(random, key)
        return key
    }

    fun publicKey(privateKey: ByteArray): ByteArray {
        require(privateKey.size == 32) { "X25519 private key must be 32 bytes" }
        val pub = ByteArray(32)
        org.bouncycastle.math.ec.rfc7748.X25519.scalarMultBase(privateKey, 0, pub, 0)
        return pub
    }

    /** Returns (private, public). */
    fun generateKeyPair(): Pair<ByteArray, ByteArray> {
        val priv = generatePrivateKey()
        return priv to publicKey(priv)
    }

    /**
     * DH(privateKey, publicKey); null when the result is all zero (a low-order peer point), which
     * WireGuard must reject.
     */
    fun sharedSecret(privateKey: ByteArray, publicKey: ByteArray): ByteArray? {
        if (privateKey.size != 32 || publicKey.size != 32) return null
        val out = ByteArray(32)
        val ok = org.bouncycastle.math.ec.rfc7748.X25519.calculateAgreement(privateKey, 0, publicKey, 0, out, 0)
        return if (ok) out else null
    }
}
