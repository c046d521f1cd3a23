/*
 * Passes bare IP packets with no framing. Reading returns null on EOF before any byte and
 * otherwise hands the first byte to readIpPacketAfterFirstByte. Writing sends the packet unchanged
 * and ignores protocolFamily.
 */
package com.CalreZa.KLNEKit.TUN.Platform

import java.io.InputStream
import java.io.OutputStream

object KLTUNRawIPPacketCodec : KLTUNPacketCodec {
    override fun readPacket(input: InputStream): ByteArray? {
        val firstPacketByte = input.read()
        if (firstPacketByte < 0) return null
        return readIpPacketAfterFirstByte(input, firstPacketByte, "raw IP")
    }

    override fun writePacket(output: OutputStream, packet: ByteArray, protocolFamily: Int) {
        output.write(packet)
        output.flush()
    }
}
