/*
 * Builds Mango UDP frames as a 2-byte big-endian length of everything after it, a 4-byte flow ID,
 * a kind byte and, for datagrams, an encoded address plus payload. KLMonoMangoFrameReader parses
 * this same layout, and any oversized or unaddressable datagram yields null.
 */
package com.CalreZa.KLNEKit.Network

import java.io.ByteArrayOutputStream

/**
 * Single-datagram Mango UDP frame encoding.
 */
internal object KLMonoMangoFrameCodec {
    /**
     * Keeps only the low 32 bits of flowID, big-endian, so 0x1_0000_0002 is written as 00 00 00
     * 02.
     */
    private fun flowIDBytes(flowID: Long): ByteArray {
        var value = flowID
        return byteArrayOf(
            ((value ushr 24) and 0xFF).toByte(),
            ((value ushr 16) and 0xFF).toByte(),
            ((value ushr 8) and 0xFF).toByte(),
            (value and 0xFF).toByte()
        )
    }

    fun datagramFrame(flowID: Long, host: String, port: Int, payload: ByteArray?): ByteArray? {
        val address = KLMonoMangoWire.encodeAddress(host, port) ?: return null
        val actualPayload = payload ?: ByteArray(0)
        // The 5 counts the flow ID and the kind byte, so a 7-byte address with 100 payload bytes
        // gives 112, written as 00 70.
        val afterLength = 5 + address.size + actualPayload.size
        if (afterLength > 0xFFFF) return null

        val output = ByteArrayOutputStream(afterLength + 2)
        KLMonoMangoWire.appendUInt16(output, afterLength)
        output.write(flowIDBytes(flowID))
        output.write(KLMonoMangoFrameKind.Datagram.byte)
        output.write(address)
        output.write(actualPayload)
        return output.toByteArray()
    }

    fun closeFrame(flowID: Long): ByteArray {
        return byteArrayOf(0, 5) + flowIDBytes(flowID) +
            byteArrayOf(KLMonoMangoFrameKind.Close.byte.toByte())
    }

    /**
     * Length 6 adds one code byte after the kind, and only the code's low 8 bits survive, so 300
     * is sent as 44.
     */
    fun closeFrame(flowID: Long, code: Int): ByteArray {
        return byteArrayOf(0, 6) + flowIDBytes(flowID) +
            byteArrayOf(KLMonoMangoFrameKind.Close.byte.toByte(), code.toByte())
    }
}
