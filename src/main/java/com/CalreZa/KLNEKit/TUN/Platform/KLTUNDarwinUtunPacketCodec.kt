/*
 * Frames each IP packet behind a 4-byte big-endian protocol-family header. readPacket returns null
 * only on EOF before the first header byte, throws away the header, and passes the rest to
 * readIpPacketAfterFirstByte. writePacket writes the family, then the packet, then flushes.
 */
package com.CalreZa.KLNEKit.TUN.Platform

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

object KLTUNDarwinUtunPacketCodec : KLTUNPacketCodec {
    override fun readPacket(input: InputStream): ByteArray? {
        val firstHeaderByte = input.read()
        if (firstHeaderByte < 0) return null
        val header = ByteArray(4)
        header[0] = firstHeaderByte.toByte()
        readFullyOrThrow(input, header, 1, "utun protocol family")
        // An EOF right after a complete header means a truncated frame, so it throws rather than
        // returning null.
        val firstPacketByte = input.read()
        if (firstPacketByte < 0) throw EOFException("Unexpected EOF while reading utun packet")
        return readIpPacketAfterFirstByte(input, firstPacketByte, "utun")
    }

    override fun writePacket(output: OutputStream, packet: ByteArray, protocolFamily: Int) {
        output.write((protocolFamily ushr 24) and 0xff)
        output.write((protocolFamily ushr 16) and 0xff)
        output.write((protocolFamily ushr 8) and 0xff)
        output.write(protocolFamily and 0xff)
        output.write(packet)
        output.flush()
    }
}
