/*
 * Encrypts successive TCP chunks under one session. A subkey is derived once from the key, the
 * salt (random when none is given) and the optional psk. Each chunk is sealed with a per-session
 * nonce counter.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022

class KLSS2022TCPEncryptor(
    key: ByteArray,
    private val cryptoMethod: KLSS2022Method,
    salt: ByteArray? = null,
    psk: String? = null
) {
    val salt: ByteArray = salt ?: KLSS2022Crypto.randomData(cryptoMethod.saltLength)

    private val subkey: ByteArray

    private val nonce: ByteArray

    init {
        // Derive the session subkey from the resolved salt (generated when none was given)
        subkey = KLSS2022Crypto.sessionSubkeyWithKey(key, this.salt, psk).copyOf(cryptoMethod.keyLength)
        nonce = ByteArray(cryptoMethod.tcpNonceLength)
    }

    fun encryptChunk(plaintext: ByteArray): ByteArray? {
        val result = KLSS2022Crypto.aeadEncryptPlaintext(plaintext, subkey, nonce, cryptoMethod)
        if (result != null) {
            // The nonce advances only when sealing succeeds, so a null result leaves it unchanged
            // for the next call.
            KLSS2022Crypto.incrementNonce(nonce)
        }
        return result
    }
}
