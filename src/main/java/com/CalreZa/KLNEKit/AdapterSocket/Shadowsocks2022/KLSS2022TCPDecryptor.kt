/*
 * Buffers incoming TCP bytes and decrypts length-prefixed AEAD frames: an 18-byte sealed length (2
 * bytes plus a 16-byte tag), then a payload sealed with its own tag. The caller works on a copy of
 * the nonce, decrypts the length and the chunk at increasing offsets, and only after both succeed
 * commits the nonce and consumes the bytes. This way a partial frame can be retried once more data
 * arrives. In each returned pair, true means more data is needed, while null with false means
 * authentication failed or the size was wrong.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022

class KLSS2022TCPDecryptor(
    key: ByteArray,
    method: KLSS2022Method,
    salt: ByteArray,
    sessionSubkeyContext: String? = null,
) {
    /**
     * The session subkey is fixed per salt and truncated to the method's key length.
     */
    private val subkey: ByteArray = KLSS2022Crypto.sessionSubkeyWithKey(key, salt, sessionSubkeyContext).copyOf(method.keyLength)
    /**
     * The nonce starts at all zeros and is length tcpNonceLength.
     */
    private val nonce: ByteArray = ByteArray(method.tcpNonceLength)
    private val cryptoMethod: KLSS2022Method = method
    private var buffer: ByteArray = ByteArray(0)

    fun appendData(data: ByteArray) {
        // Each append copies the whole buffer into a new array.
        buffer = buffer + data
    }

    fun copyNonce(): ByteArray = nonce.copyOf()

    fun commitNonce(updatedNonce: ByteArray) {
        // updatedNonce must have at least nonce.size bytes.
        System.arraycopy(updatedNonce, 0, nonce, 0, nonce.size)
    }

    fun consumeBytes(length: Int) {
        // With 50 bytes buffered, consuming 20 leaves 30. A length of at least 50 empties the
        // buffer, and a length of zero or less leaves it unchanged.
        buffer =
                if (length <= 0) {
                    buffer
                } else if (length >= buffer.size) {
                    byteArrayOf()
                } else {
                    buffer.sliceArray(length until buffer.size)
                }
    }

    fun decryptLengthAtOffset(offset: Int, nonceState: ByteArray): Pair<Int?, Boolean> {
        // At offset 0 with only 10 bytes buffered, this returns (null, true) and leaves nonceState
        // untouched.
        if (buffer.size < offset + 18) return Pair(null, true)
        val ciphertext = buffer.sliceArray(offset until offset + 18)
        val plaintext =
                KLSS2022Crypto.aeadDecryptCiphertext(ciphertext, subkey, nonceState, cryptoMethod)
                        ?: return Pair(null, false)
        if (plaintext.size != 2) return Pair(null, false)
        // The nonce advances only on success, so a failed or incomplete attempt does not shift
        // nonceState.
        KLSS2022Crypto.incrementNonce(nonceState)
        return Pair(KLSS2022Crypto.readUInt16BE(plaintext), false)
    }

    fun decryptChunkOfLength(length: Int, offset: Int, nonceState: ByteArray): Pair<ByteArray?, Boolean> {
        // A 100-byte chunk at offset 18 needs 134 buffered bytes.
        if (buffer.size < offset + length + 16) return Pair(null, true)
        val ciphertext = buffer.sliceArray(offset until offset + length + 16)
        val plaintext =
                KLSS2022Crypto.aeadDecryptCiphertext(ciphertext, subkey, nonceState, cryptoMethod)
                        ?: return Pair(null, false)
        if (plaintext.size != length) return Pair(null, false)
        KLSS2022Crypto.incrementNonce(nonceState)
        return Pair(plaintext, false)
    }
}
