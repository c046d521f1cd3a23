/*
 * Reads a raw TCP segment into a KLTCPHeader, or returns null when the bytes are too short or the
 * data offset is impossible.
 */
package com.CalreZa.KLNEKit.TUN.Packet

object KLTCPHeaderParser {

    /**
     * Joins four bytes big-endian into an unsigned 32-bit value; masking each with 0xff stops sign
     * extension, so bytes FF FF FF FF give 4294967295.
     */
    private fun readUint32(bs: ByteArray, i: Int): Long {
        return ((bs[i].toLong() and 0xffL) shl 24) or ((bs[i + 1].toLong() and 0xffL) shl 16) or ((bs[i + 2].toLong() and 0xffL) shl 8) or (bs[i + 3].toLong() and 0xffL)
    }

    fun parse(payload: ByteArray): KLTCPHeader? {
        if (payload.size < 20) return null
        val sourcePort = ((payload[0].toInt() and 255) shl 8) or (payload[1].toInt() and 255)
        val destinationPort = ((payload[2].toInt() and 255) shl 8) or (payload[3].toInt() and 255)
        val sequenceNumber = readUint32(payload, 4)
        val acknowledgementNumber = readUint32(payload, 8)
        val dataOffsetByte = payload[12].toInt()
        // The top nibble of byte 12 counts 32-bit words: 0x50 gives 5 * 4 = 20 bytes, and 0xF0
        // gives 60.
        val headerLength = ((dataOffsetByte ushr 4) and 15) * 4
        if (headerLength < 20 || payload.size < headerLength) return null
        // The low bit of byte 12 becomes bit 8, above the eight flag bits of byte 13, giving a
        // 9-bit value.
        val flags = ((payload[12].toInt() and 1) shl 8) or (payload[13].toInt() and 255)
        val windowSize = ((payload[14].toInt() and 255) shl 8) or (payload[15].toInt() and 255)
        return KLTCPHeader(
            sourcePort,
            destinationPort,
            sequenceNumber,
            acknowledgementNumber,
            headerLength,
            flags,
            windowSize,
            payload.copyOfRange(headerLength, payload.size)
        )
    }
}
