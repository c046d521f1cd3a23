/*
 * Reads a UDP datagram from raw bytes and takes the header's length field as the end of the
 * datagram; the checksum is read but not verified.
 */
package com.CalreZa.KLNEKit.TUN.Packet

object KLUDPDatagramParser {

    fun parse(payload: ByteArray): KLUDPDatagram? {
        if (payload.size < 8) return null
        val sourcePort = ((payload[0].toInt() and 255) shl 8) or (payload[1].toInt() and 255)
        val destinationPort = ((payload[2].toInt() and 255) shl 8) or (payload[3].toInt() and 255)
        val length = ((payload[4].toInt() and 255) shl 8) or (payload[5].toInt() and 255)
        // A length below the 8-byte header or beyond the input gives null; bytes past length are
        // dropped, so 30 input bytes with length 20 give a 12-byte payload.
        if (length < 8 || payload.size < length) return null
        val checksum = ((payload[6].toInt() and 255) shl 8) or (payload[7].toInt() and 255)
        val rawSegment = payload.copyOf(length)
        return KLUDPDatagram(
            sourcePort,
            destinationPort,
            length,
            checksum,
            rawSegment.copyOfRange(8, rawSegment.size),
            rawSegment
        )
    }
}
