package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto

import org.bouncycastle.crypto.digests.Blake2sDigest

/**
 * BLAKE2s (RFC 7693) over BouncyCastle's [Blake2sDigest]: plain 32-byte hashes, keyed MACs and an
 * incremental state.
 */
internal object Blake2s {
    fun hash(data: ByteArray): ByteArray = StreamingState().apply { update(data) }.finalize()

    fun hash(a: ByteArray, b: ByteArray): ByteArray = StreamingState().apply { update(a); update(b) }.finalize()

    /** Keyed BLAKE2s with an [outputLength]-byte digest. */
    fun keyedHash(data: ByteArray, key: ByteArray, outputLength: Int): ByteArray {
        val digest = Blake2sDigest(key, outputLength, null, null)
        digest.update(data, 0, data.size)
        return ByteArray(outputLength).also { digest.doFinal(it, 0) }
    }

    class StreamingState(outputLength: Int = 32) {
        private val digest = Blake2sDigest(outputLength * 8)

        fun update(data: ByteArray) = digest.update(data, 0, data.size)

        fun finalize(): ByteArray = ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }
    }
}
