package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

/**
 * Little-endian field access for WireGuard messages, whose integers are all little-endian.
 */
internal object DataExtensions {
    fun readUInt32LE(src: ByteArray, offset: Int): UInt =
        ((src[offset].toInt() and 0xFF) or
            ((src[offset + 1].toInt() and 0xFF) shl 8) or
            ((src[offset + 2].toInt() and 0xFF) shl 16) or
            ((src[offset + 3].toInt() and 0xFF) shl 24)).toUInt()

    fun writeUInt32LE(value: UInt, dst: ByteArray, offset: Int) {
        val v = value.toInt()
        dst[offset] = v.toByte()
        dst[offset + 1] = (v ushr 8).toByte()
        dst[offset + 2] = (v ushr 16).toByte()
        dst[offset + 3] = (v ushr 24).toByte()
    }

    fun readUInt64LE(src: ByteArray, offset: Int): ULong {
        var v = 0uL
        for (i in 7 downTo 0) v = (v shl 8) or (src[offset + i].toULong() and 0xFFuL)
        return v
    }

    fun writeUInt64LE(value: ULong, dst: ByteArray, offset: Int) {
        for (i in 0 until 8) dst[offset + i] = (value shr (8 * i)).toByte()
    }

    fun copy(src: ByteArray, srcOffset: Int, dst: ByteArray, dstOffset: Int, length: Int) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length)
    }

    /** Constant-time check that every byte is zero (an all-zero key or DH result is rejected). */
    fun isAllZero(bytes: ByteArray): Boolean {
        var acc = 0
        for (b in bytes) acc = acc or b.toInt()
        return acc == 0
    }
}
