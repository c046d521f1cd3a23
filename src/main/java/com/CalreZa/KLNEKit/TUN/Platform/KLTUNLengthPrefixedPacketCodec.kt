/*
 * Frames each packet with a 2-byte big-endian length. Reading returns null only on EOF before the
 * first length byte and throws on EOF anywhere later. Writing ignores protocolFamily.
 */
package com.CalreZa.KLNEKit.TUN.Platform

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

object KLTUNLengthPrefixedPacketCodec : KLTUNPacketCodec {
    override fun readPacket(input: InputStream): ByteArray? {
        val high = input.read()
        if (high < 0) return null
        val low = input.read()
        if (low < 0) throw EOFException("Unexpected EOF while reading TUN packet length")
        // For example, bytes 0x05 and 0xDC give 1280 + 220 = 1500.
        val length = (high shl 8) or low
        // A zero length gives an empty array, which is distinct from null at end of stream.
        if (length == 0) return ByteArray(0)
        val packet = ByteArray(length)
        var offset = 0
        // read may return fewer bytes than asked for, so the loop repeats until the packet is
        // full.
        while (offset < length) {
            val read = input.read(packet, offset, length - offset)
            if (read < 0) throw EOFException("Unexpected EOF while reading TUN packet")
            offset += read
        }
        return packet
    }

    override fun writePacket(output: OutputStream, packet: ByteArray, protocolFamily: Int) {
        // Two length bytes cap a packet at 65535 bytes.
        require(packet.size <= 0xffff) { "TUN packet too large for length-prefixed codec: ${packet.size}" }
        output.write((packet.size ushr 8) and 0xff)
        output.write(packet.size and 0xff)
        output.write(packet)
        output.flush()
    }
}
