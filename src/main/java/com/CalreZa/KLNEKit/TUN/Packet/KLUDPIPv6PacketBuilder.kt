/*
 * Builds one IPv6 packet carrying a UDP segment. The string overload turns both hosts into raw
 * bytes, and the byte-array overload writes the UDP header, computes its checksum, then writes a
 * fixed 40-byte IPv6 header in front. IPv6 has no header checksum, so the UDP bytes are appended
 * directly.
 */
package com.CalreZa.KLNEKit.TUN.Packet

import java.net.InetAddress

object KLUDPIPv6PacketBuilder {
    fun build(
        sourceHost: String,
        sourcePort: Int,
        destinationHost: String,
        destinationPort: Int,
        payload: ByteArray,
        hopLimit: Int = 64,
    ): ByteArray {
        val source = InetAddress.getByName(sourceHost).address
        val destination = InetAddress.getByName(destinationHost).address
        return build(source, sourcePort, destination, destinationPort, payload, hopLimit)
    }

    fun build(
        sourceHost: ByteArray,
        sourcePort: Int,
        destinationHost: ByteArray,
        destinationPort: Int,
        payload: ByteArray,
        hopLimit: Int = 64,
    ): ByteArray {
        require(sourceHost.size == 16) { "Source host must resolve to IPv6" }
        require(destinationHost.size == 16) { "Destination host must resolve to IPv6" }
        requireUInt16Port("sourcePort", sourcePort)
        requireUInt16Port("destinationPort", destinationPort)

        // No extension headers are added, so the IPv6 payload length equals the UDP length, e.g. 8
        // + 1200 = 1208.
        val udpLength = 8 + payload.size
        requireUInt16Length("IPv6 payloadLength", udpLength)
        val udp = ByteArray(udpLength)
        udp[0] = ((sourcePort ushr 8) and 0xff).toByte()
        udp[1] = (sourcePort and 0xff).toByte()
        udp[2] = ((destinationPort ushr 8) and 0xff).toByte()
        udp[3] = (destinationPort and 0xff).toByte()
        udp[4] = ((udpLength ushr 8) and 0xff).toByte()
        udp[5] = (udpLength and 0xff).toByte()
        payload.copyInto(udp, destinationOffset = 8)
        // Bytes 6–7 are still zero here, as the checksum needs.
        val udpChecksum = KLPacketChecksum.udpIPv6Checksum(sourceHost, destinationHost, udp)
        udp[6] = ((udpChecksum ushr 8) and 0xff).toByte()
        udp[7] = (udpChecksum and 0xff).toByte()

        val packet = ByteArray(40 + udp.size)
        // 0x60 sets version 6 and the top bits of traffic class; bytes 0–3 together leave traffic
        // class and flow label zero.
        packet[0] = 0x60
        packet[1] = 0
        packet[2] = 0
        packet[3] = 0
        packet[4] = ((udp.size ushr 8) and 0xff).toByte()
        packet[5] = (udp.size and 0xff).toByte()
        // Next header: UDP
        packet[6] = 17
        // toByte keeps only the low 8 bits of hopLimit.
        packet[7] = hopLimit.toByte()
        // The source takes bytes 8–23 and the destination bytes 24–39, so UDP starts at 40.
        sourceHost.copyInto(packet, destinationOffset = 8)
        destinationHost.copyInto(packet, destinationOffset = 24)
        udp.copyInto(packet, destinationOffset = 40)
        return packet
    }
}
