/*
 * Assembles a complete IPv6 packet carrying one TCP segment with a 20-byte header and no options.
 * The string overload resolves both hosts and passes their raw addresses to the byte-array
 * overload. That overload writes the segment and fills in its checksum from both 16-byte
 * addresses. It then prefixes the fixed 40-byte IPv6 header, which has no checksum of its own.
 */
package com.CalreZa.KLNEKit.TUN.Packet

import java.net.InetAddress
import java.net.UnknownHostException

object KLTCPIPv6PacketBuilder {

    @Throws(UnknownHostException::class)
    fun build(
        sourceHost: String,
        sourcePort: Int,
        destinationHost: String,
        destinationPort: Int,
        sequenceNumber: Long,
        acknowledgementNumber: Long,
        flags: Int,
        payload: ByteArray,
        windowSize: Int = 65535,
        hopLimit: Int = 64
    ): ByteArray {
        // Resolution may throw UnknownHostException; a host that yields a 4-byte IPv4 address
        // fails the 16-byte require below with IllegalArgumentException.
        val source = InetAddress.getByName(sourceHost).address
        val destination = InetAddress.getByName(destinationHost).address
        return build(
            source,
            sourcePort,
            destination,
            destinationPort,
            sequenceNumber,
            acknowledgementNumber,
            flags,
            payload,
            windowSize,
            hopLimit
        )
    }

    fun build(
        sourceIp: ByteArray,
        sourcePort: Int,
        destinationIp: ByteArray,
        destinationPort: Int,
        sequenceNumber: Long,
        acknowledgementNumber: Long,
        flags: Int,
        payload: ByteArray,
        windowSize: Int = 65535,
        hopLimit: Int = 64
    ): ByteArray {
        require(sourceIp.size == 16) { "Source host must resolve to IPv6" }
        require(destinationIp.size == 16) { "Destination host must resolve to IPv6" }
        requireUInt16Port("sourcePort", sourcePort)
        requireUInt16Port("destinationPort", destinationPort)
        val tcpHeaderLength = 20
        val tcpSegmentLength = tcpHeaderLength + payload.size
        // Unlike IPv4, this length field leaves out the 40-byte fixed header, so only the TCP
        // segment length is checked: a 100-byte payload gives 120.
        requireUInt16Length("IPv6 payloadLength", tcpSegmentLength)
        val tcpSegment = ByteArray(tcpSegmentLength)
        tcpSegment[0] = ((sourcePort ushr 8) and 255).toByte()
        tcpSegment[1] = (sourcePort and 255).toByte()
        tcpSegment[2] = ((destinationPort ushr 8) and 255).toByte()
        tcpSegment[3] = (destinationPort and 255).toByte()
        tcpSegment[4] = ((sequenceNumber ushr 24) and 0xffL).toByte()
        tcpSegment[5] = ((sequenceNumber ushr 16) and 0xffL).toByte()
        tcpSegment[6] = ((sequenceNumber ushr 8) and 0xffL).toByte()
        tcpSegment[7] = (sequenceNumber and 0xffL).toByte()
        tcpSegment[8] = ((acknowledgementNumber ushr 24) and 0xffL).toByte()
        tcpSegment[9] = ((acknowledgementNumber ushr 16) and 0xffL).toByte()
        tcpSegment[10] = ((acknowledgementNumber ushr 8) and 0xffL).toByte()
        tcpSegment[11] = (acknowledgementNumber and 0xffL).toByte()
        // Data offset of 5 words: no TCP options
        tcpSegment[12] = (5 shl 4).toByte()
        // Only the low six bits of flags are written; any higher bits are dropped.
        tcpSegment[13] = (flags and 0x3f).toByte()
        tcpSegment[14] = ((windowSize ushr 8) and 255).toByte()
        tcpSegment[15] = (windowSize and 255).toByte()
        // The checksum and urgent pointer start at zero so the checksum is computed over the
        // segment while its own field is zero.
        tcpSegment[16] = 0
        tcpSegment[17] = 0
        tcpSegment[18] = 0
        tcpSegment[19] = 0
        payload.copyInto(tcpSegment, tcpHeaderLength, 0, payload.size)
        var tcpChecksum = KLPacketChecksum.tcpIPv6Checksum(sourceIp, destinationIp, tcpSegment)
        tcpSegment[16] = ((tcpChecksum ushr 8) and 255).toByte()
        tcpSegment[17] = (tcpChecksum and 255).toByte()
        val packet = ByteArray(40 + tcpSegmentLength)
        // 0x60 sets version 6; the rest of bytes 0 to 3, which hold traffic class and flow label,
        // stay zero.
        packet[0] = ((6 shl 4) and 255).toByte()
        packet[1] = 0
        packet[2] = 0
        packet[3] = 0
        packet[4] = ((tcpSegmentLength ushr 8) and 255).toByte()
        packet[5] = (tcpSegmentLength and 255).toByte()
        // Next header 6 places TCP directly after the fixed header, with no extension headers.
        packet[6] = 6
        packet[7] = hopLimit.toByte()
        sourceIp.copyInto(packet, 8, 0, 16)
        destinationIp.copyInto(packet, 24, 0, 16)
        tcpSegment.copyInto(packet, 40, 0, tcpSegment.size)
        return packet
    }
}
