package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto

/**
 * `ByteArray`-based helpers for the BLAKE2s and ChaCha20-Poly1305 operations.
 */
internal object CryptoHelpers {

    /**
     * BLAKE2s-256 hash (32-byte digest).
     */
    fun hash(data: ByteArray): ByteArray =
        Blake2s.hash(data)

    /**
     * BLAKE2s-256 hash of two inputs (32-byte digest).
     */
    fun hash(a: ByteArray, b: ByteArray): ByteArray =
        Blake2s.hash(a, b)

    /**
     * ChaCha20-Poly1305 AEAD decryption.
     * Returns plaintext on success, null on authentication failure.
     */
    fun aeadOpen(
        key: ByteArray,
        counter: ULong,
        ciphertextWithTag: ByteArray,
        aad: ByteArray
    ): ByteArray? = ChaCha20Poly1305.open(ciphertextWithTag, key, counter, aad)

    /**
     * ChaCha20-Poly1305 AEAD encryption.
     */
    fun aeadSeal(
        key: ByteArray,
        counter: ULong,
        plaintext: ByteArray,
        aad: ByteArray
    ): ByteArray = ChaCha20Poly1305.seal(plaintext, key, counter, aad)

    /**
     * HMAC-BLAKE2s (RFC 2104 with BLAKE2s-256).
     * HMAC(key, data) = Hash((key ⊕ opad) || Hash((key ⊕ ipad) || data))
     */
    fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        var effectiveKey = key
        // Keys longer than the 64-byte BLAKE2s block are first hashed down to 32 bytes, as HMAC
        // requires.
        if (effectiveKey.size > blockLength) {
            effectiveKey = Blake2s.hash(effectiveKey)
        }

        val paddedKey = ByteArray(blockLength)
        // Shorter keys are zero-padded to the full block length.
        effectiveKey.copyInto(paddedKey, 0, 0, minOf(effectiveKey.size, blockLength))

        // 0x36 and 0x5c are the standard HMAC inner and outer pad bytes.
        val ipadded = ByteArray(blockLength) { (paddedKey[it].toInt() xor 0x36).toByte() }
        val opadded = ByteArray(blockLength) { (paddedKey[it].toInt() xor 0x5c).toByte() }

        val innerHash = Blake2s.StreamingState().apply {
            update(ipadded)
            update(data)
        }.finalize()

        val outerHash = Blake2s.StreamingState().apply {
            update(opadded)
            update(innerHash)
        }.finalize()

        // Key-derived intermediates are zeroed. outerHash is returned, so clearing it is left to
        // the caller.
        java.util.Arrays.fill(paddedKey, 0)
        java.util.Arrays.fill(ipadded, 0)
        java.util.Arrays.fill(opadded, 0)
        java.util.Arrays.fill(innerHash, 0)

        return outerHash
    }

    /**
     * KDF1: single-output HMAC chain.
     */
    fun kdf1(key: ByteArray, data: ByteArray): ByteArray {
        val t0 = hmac(key, data)
        // T1 = HMAC(T0, 0x01). T0 acts as the chaining key for every output.
        val t1 = hmac(t0, byteArrayOf(0x01))
        java.util.Arrays.fill(t0, 0)
        return t1
    }

    /**
     * KDF2: two-output HMAC chain. Returns two keys.
     */
    fun kdf2(key: ByteArray, data: ByteArray): Pair<ByteArray, ByteArray> {
        val t0 = hmac(key, data)
        val t1 = hmac(t0, byteArrayOf(0x01))
        // Each later output chains on the previous one: T2 = HMAC(T0, T1 || 0x02).
        val t2 = hmac(t0, t1 + byteArrayOf(0x02))
        java.util.Arrays.fill(t0, 0)
        return Pair(t1, t2)
    }

    /**
     * KDF3: three-output HMAC chain. Returns three keys.
     */
    fun kdf3(key: ByteArray, data: ByteArray): Triple<ByteArray, ByteArray, ByteArray> {
        val t0 = hmac(key, data)
        val t1 = hmac(t0, byteArrayOf(0x01))
        val t2 = hmac(t0, t1 + byteArrayOf(0x02))
        val t3 = hmac(t0, t2 + byteArrayOf(0x03))
        // Only T0 is wiped here. The returned keys belong to the caller.
        java.util.Arrays.fill(t0, 0)
        return Triple(t1, t2, t3)
    }

    /**
     * Keyed BLAKE2s MAC with 16-byte (128-bit) output size.
     */
    fun mac(key: ByteArray, data: ByteArray): ByteArray =
        Blake2s.keyedHash(data, key, 16)

    /**
     * The BLAKE2s block size in bytes. It sets the HMAC pad length.
     */
    private const val blockLength = 64
    private const val digestLength = 32
}
