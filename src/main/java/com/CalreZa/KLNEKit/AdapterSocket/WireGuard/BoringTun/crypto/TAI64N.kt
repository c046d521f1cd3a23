package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto

/**
 * TAI64N timestamp of a WireGuard handshake initiation: 8 bytes big-endian seconds from the TAI64
 * epoch label (2^62 + 10 + Unix seconds), then 4 bytes big-endian nanoseconds. Only ordering
 * matters to the responder, which rejects an initiation not newer than the last one.
 */
class TAI64N(val seconds: Long, val nanoseconds: Int) : Comparable<TAI64N> {
    fun toBytes(): ByteArray {
        val out = ByteArray(12)
        for (i in 0 until 8) out[i] = (seconds ushr (56 - 8 * i)).toByte()
        for (i in 0 until 4) out[8 + i] = (nanoseconds ushr (24 - 8 * i)).toByte()
        return out
    }

    override fun compareTo(other: TAI64N): Int {
        val s = java.lang.Long.compareUnsigned(seconds, other.seconds)
        return if (s != 0) s else nanoseconds.compareTo(other.nanoseconds)
    }

    override fun equals(other: Any?): Boolean = other is TAI64N && compareTo(other) == 0

    override fun hashCode(): Int = seconds.hashCode() * 31 + nanoseconds

    companion object {
        private const val BASE = 0x400000000000000AL

        fun now(): TAI64N {
            val instant = java.time.Instant.now()
            return TAI64N(BASE + instant.epochSecond, instant.nano)
        }

        /** Reads 12 bytes at [offset]; null when they are short or the nanoseconds are out of range. */
        fun read(bytes: ByteArray, offset: Int): TAI64N? {
            if (bytes.size < offset + 12) return null
            var s = 0L
            for (i in 0 until 8) s = (s shl 8) or (bytes[offset + i].toLong() and 0xFF)
            var n = 0
            for (i in 0 until 4) n = (n shl 8) or (bytes[offset + 8 + i].toInt() and 0xFF)
            if (n < 0 || n >= 1_000_000_000) return null
            return TAI64N(s, n)
        }
    }
}
