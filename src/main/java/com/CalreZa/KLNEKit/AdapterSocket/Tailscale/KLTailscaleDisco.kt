package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * Derive the Disco public key from a private key.
 *
 * The key is read as 32 bytes starting at offset 0 of [privateKeyBytes].
 */
internal fun KLTailscaleDiscoKeyPub(privateKeyBytes: ByteArray): ByteArray {
    // Exactly 32 bytes are read, so extra bytes are ignored and a shorter array throws.
    val privateKey = X25519PrivateKeyParameters(privateKeyBytes, 0)
    val publicKey = privateKey.generatePublicKey()
    return publicKey.encoded
}
