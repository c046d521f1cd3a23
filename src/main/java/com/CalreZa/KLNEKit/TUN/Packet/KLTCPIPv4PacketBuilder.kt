/*
 * Assembles a complete IPv4 packet carrying one TCP segment with a 20-byte header and no options.
 * The string overload resolves both hosts and passes their raw addresses to the byte-array
 * overload. That overload checks sizes and ranges, writes the TCP segment with a zeroed checksum
 * and fills in its checksum from both addresses. It then writes the 20-byte IPv4 header, checksums
 * it and appends the segment.
 */
package com.CalreZa.KLNEKit.TUN.Packet

import java.net.InetAddress
import java.net.UnknownHostException

object KLTCPIPv4PacketBuilder {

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
        ttl: Int = 64,
        identification: Int = 0
    ): ByteArray {
        // InetAddress.getByName throws UnknownHostException for a name it cannot resolve; a host
        // that yields a 16-byte IPv6 address passes here but then fails the 4-byte require in the
        // other overload with IllegalArgumentException.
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
            ttl,
            identification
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
        ttl: Int = 64,
        identification: Int = 0
    ): ByteArray {
        require(sourceIp.size == 4) { "Source host must resolve to IPv4" }
        require(destinationIp.size == 4) { "Destination host must resolve to IPv4" }
        requireUInt16Port("sourcePort", sourcePort)
        requireUInt16Port("destinationPort", destinationPort)
        val tcpHeaderLength = 20
        val tcpSegmentLength = tcpHeaderLength + payload.size
        // Total length counts both headers: a 100-byte payload gives 20 + 20 + 100 = 140, written
        // as bytes 0x00 0x8C.
        val totalLength = 20 + tcpSegmentLength
        requireUInt16Length("IPv4 totalLength", totalLength)
        val tcpSegment = ByteArray(tcpSegmentLength)
        tcpSegment[0] = ((sourcePort ushr 8) and 255).toByte()
        tcpSegment[1] = (sourcePort and 255).toByte()
        tcpSegment[2] = ((destinationPort ushr 8) and 255).toByte()
        tcpSegment[3] = (destinationPort and 255).toByte()
        // Only the low 32 bits of the Long are written, most significant byte first.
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
        // Only the low six bits of flags reach the packet; any higher bits the caller sets are
        // dropped.
        tcpSegment[13] = (flags and 0x3f).toByte()
        tcpSegment[14] = ((windowSize ushr 8) and 255).toByte()
        tcpSegment[15] = (windowSize and 255).toByte()
        // The checksum and urgent pointer start at zero because the TCP checksum is computed over
        // the segment while its checksum field is zero.
        tcpSegment[16] = 0
        tcpSegment[17] = 0
        tcpSegment[18] = 0
        tcpSegment[19] = 0
        payload.copyInto(tcpSegment, tcpHeaderLength, 0, payload.size)
        var tcpCheckSum = KLPacketChecksum.tcpIPv4Checksum(sourceIp, destinationIp, tcpSegment)
        tcpSegment[16] = ((tcpCheckSum ushr 8) and 255).toByte()
        tcpSegment[17] = (tcpCheckSum and 255).toByte()
        val packet = ByteArray(totalLength)
        // 0x45 means version 4 and a header length of 5 words, which matches the 20-byte header
        // with no options.
        packet[0] = ((4 shl 4) or 5).toByte()
        packet[1] = 0
        packet[2] = ((totalLength ushr 8) and 255).toByte()
        packet[3] = (totalLength and 255).toByte()
        packet[4] = ((identification ushr 8) and 255).toByte()
        packet[5] = (identification and 255).toByte()
        // Flags and fragment offset are zero, so the packet is a single unfragmented piece with
        // the don't-fragment bit clear.
        packet[6] = 0
        packet[7] = 0
        packet[8] = ttl.toByte()
        // Protocol number 6 marks the payload as TCP.
        packet[9] = 6
        packet[10] = 0
        packet[11] = 0
        sourceIp.copyInto(packet, 12, 0, 4)
        destinationIp.copyInto(packet, 16, 0, 4)
        // The header checksum covers the first 20 bytes only; it is computed while bytes 10 and 11
        // are still zero and before the segment is copied in.
        val ipCheckSum = KLPacketChecksum.internetChecksum(packet, 0, tcpHeaderLength)
        packet[10] = ((ipCheckSum ushr 8) and 255).toByte()
        packet[11] = (ipCheckSum and 255).toByte()
        tcpSegment.copyInto(packet, tcpHeaderLength, 0, tcpSegment.size)
        return packet
    }
}
