/*
 * Builds one IPv4 datagram carrying a UDP segment as a single byte array. The string overload
 * turns both hosts into raw address bytes with InetAddress and passes them to the byte-array
 * overload. That overload checks the inputs and fills in the UDP header and its checksum. It then
 * writes the 20-byte IPv4 header, computes the header checksum, and appends the UDP bytes after
 * it.
 */
package com.CalreZa.KLNEKit.TUN.Packet

import java.net.InetAddress

object KLUDPIPv4PacketBuilder {
    fun build(
        sourceHost: String,
        sourcePort: Int,
        destinationHost: String,
        destinationPort: Int,
        payload: ByteArray,
        ttl: Int = 64,
        identification: Int = 0,
    ): ByteArray {
        // getByName may do a DNS lookup for a host name; an IPv6 literal gives 16 bytes, which the
        // size check in the other overload rejects.
        val source = InetAddress.getByName(sourceHost).address
        val destination = InetAddress.getByName(destinationHost).address
        return build(source, sourcePort, destination, destinationPort, payload, ttl, identification)
    }

    fun build(
        sourceHost: ByteArray,
        sourcePort: Int,
        destinationHost: ByteArray,
        destinationPort: Int,
        payload: ByteArray,
        ttl: Int = 64,
        identification: Int = 0,
    ): ByteArray {
        require(sourceHost.size == 4) { "Source host must resolve to IPv4" }
        require(destinationHost.size == 4) { "Destination host must resolve to IPv4" }
        requireUInt16Port("sourcePort", sourcePort)
        requireUInt16Port("destinationPort", destinationPort)

        // The UDP header is 8 bytes and an IPv4 header without options is 20, so a 100-byte
        // payload gives udpLength 108 and ipTotalLength 128.
        val udpLength = 8 + payload.size
        val ipTotalLength = 20 + udpLength
        requireUInt16Length("IPv4 totalLength", ipTotalLength)
        val packet = ByteArray(ipTotalLength)

        val udp = ByteArray(udpLength)
        udp[0] = ((sourcePort ushr 8) and 0xff).toByte()
        udp[1] = (sourcePort and 0xff).toByte()
        udp[2] = ((destinationPort ushr 8) and 0xff).toByte()
        udp[3] = (destinationPort and 0xff).toByte()
        udp[4] = ((udpLength ushr 8) and 0xff).toByte()
        udp[5] = (udpLength and 0xff).toByte()
        payload.copyInto(udp, destinationOffset = 8)
        // Bytes 6–7 are still zero at this point, which the checksum needs; it also covers both
        // addresses.
        val udpChecksum = KLPacketChecksum.udpIPv4Checksum(sourceHost, destinationHost, udp)
        udp[6] = ((udpChecksum ushr 8) and 0xff).toByte()
        udp[7] = (udpChecksum and 0xff).toByte()

        // 0x45 means version 4 with a header length of 5 words (20 bytes); TOS, flags and fragment
        // offset stay zero.
        packet[0] = 0x45
        packet[1] = 0
        packet[2] = ((ipTotalLength ushr 8) and 0xff).toByte()
        packet[3] = (ipTotalLength and 0xff).toByte()
        packet[4] = ((identification ushr 8) and 0xff).toByte()
        packet[5] = (identification and 0xff).toByte()
        packet[6] = 0
        packet[7] = 0
        // toByte keeps only the low 8 bits, so a ttl of 256 is written as 0.
        packet[8] = ttl.toByte()
        // IP protocol number for UDP
        packet[9] = 17
        // The checksum field must be zero while internetChecksum runs over the first 20 bytes.
        packet[10] = 0
        packet[11] = 0
        sourceHost.copyInto(packet, destinationOffset = 12)
        destinationHost.copyInto(packet, destinationOffset = 16)
        val ipChecksum = KLPacketChecksum.internetChecksum(packet, 0, 20)
        packet[10] = ((ipChecksum ushr 8) and 0xff).toByte()
        packet[11] = (ipChecksum and 0xff).toByte()
        // The UDP bytes are copied only after the header checksum is written, because that
        // checksum covers the 20 header bytes alone.
        udp.copyInto(packet, destinationOffset = 20)
        return packet
    }
}
