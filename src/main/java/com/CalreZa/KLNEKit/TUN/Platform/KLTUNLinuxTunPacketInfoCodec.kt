/*
 * Reads and writes the 4-byte Linux TUN packet-information header: 2 flag bytes followed by a
 * big-endian EtherType. Reading discards the header and hands the packet body to
 * readIpPacketAfterFirstByte. Writing maps the protocol family to an EtherType and throws for any
 * family other than 2 or 30.
 */
package com.CalreZa.KLNEKit.TUN.Platform

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

object KLTUNLinuxTunPacketInfoCodec : KLTUNPacketCodec {
    /**
     * EtherType values written into the header for IPv4 and IPv6.
     */
    private const val ETH_P_IP = 0x0800
    private const val ETH_P_IPV6 = 0x86DD

    override fun readPacket(input: InputStream): ByteArray? {
        val firstHeaderByte = input.read()
        if (firstHeaderByte < 0) return null
        val header = ByteArray(4)
        header[0] = firstHeaderByte.toByte()
        readFullyOrThrow(input, header, 1, "Linux TUN packet information")
        // An EOF right after the header means a truncated frame, so it throws.
        val firstPacketByte = input.read()
        if (firstPacketByte < 0) throw EOFException("Unexpected EOF while reading Linux TUN packet")
        return readIpPacketAfterFirstByte(input, firstPacketByte, "Linux TUN")
    }

    override fun writePacket(output: OutputStream, packet: ByteArray, protocolFamily: Int) {
        // Protocol family values: 2 = AF_INET, 30 = AF_INET6 (Darwin numbering)
        val ethertype = when (protocolFamily) {
            2 -> ETH_P_IP
            30 -> ETH_P_IPV6
            else -> throw IllegalArgumentException("Unsupported Linux TUN protocol family: $protocolFamily")
        }
        // The flags bytes are written as zero; the EtherType follows high byte first, so 0x86DD
        // goes out as 0x86 then 0xDD.
        output.write(0)
        output.write(0)
        output.write((ethertype ushr 8) and 0xff)
        output.write(ethertype and 0xff)
        output.write(packet)
        output.flush()
    }
}
