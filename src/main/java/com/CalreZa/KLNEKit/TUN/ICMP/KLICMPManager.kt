/*
 * Answers ICMP echo requests and builds ICMP "port unreachable" errors for raw IPv4 and IPv6
 * packets, and hands each reply to the packetWriter callback instead of sending it directly.
 * checkAndReceiveData reads the IP version from the first nibble and sends the packet to the
 * matching echo handler, but only while KLRunManager.icmpAutoReply is set. sendPortUnreachable is
 * chosen by the caller's protocol family instead. All byte fields are read and written big-endian.
 * Each checksum field is zeroed before the sum over that region is computed.
 */
package com.CalreZa.KLNEKit.TUN.ICMP

import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6PacketParser
import com.CalreZa.KLNEKit.TUN.Packet.KLPacketChecksum

class KLICMPManager {
    companion object {
        val shared = KLICMPManager()

        /**
         * These are the family tags passed to packetWriter. sendPortUnreachable ignores any other
         * value.
         */
        const val PROTOCOL_FAMILY_INET = 2
        const val PROTOCOL_FAMILY_INET6 = 30

        private const val IPPROTO_ICMP = 1
        private const val IPPROTO_ICMPV6 = 58

        private const val IPV4_HEADER_LENGTH = 20
        private const val IPV6_HEADER_LENGTH = 40
        private const val ICMP_ECHO_HEADER_LENGTH = 8
        private const val ICMPV6_MIN_MTU = 1280

        private const val ICMP_ECHO_REPLY = 0
        private const val ICMP_ECHO_REQUEST = 8
        private const val ICMP_DEST_UNREACHABLE = 3
        private const val ICMP_CODE_PORT_UNREACHABLE = 3

        private const val ICMPV6_ECHO_REQUEST = 128
        private const val ICMPV6_ECHO_REPLY = 129
        private const val ICMPV6_DEST_UNREACHABLE = 1
        private const val ICMPV6_CODE_PORT_UNREACHABLE = 4
    }

    /**
     * Receives every finished reply together with its family tag. While this is null,
     * sendPortUnreachable returns without building anything, and the echo handlers still return
     * true.
     */
    var packetWriter: ((packet: ByteArray, protocolFamily: Int) -> Unit)? = null

    /**
     * Returns true only when the packet was taken as an echo request and a reply was built. On
     * false the caller keeps the packet.
     */
    fun checkAndReceiveData(data: ByteArray): Boolean {
        if (data.isEmpty()) return false
        if (!KLRunManager.icmpAutoReply) return false
        // The high nibble of byte 0 is the version, for example 0x45 ushr 4 = 4.
        val ipVersion = (data[0].toInt() and 0xFF) ushr 4
        return when (ipVersion) {
            4 -> handleIPv4EchoRequest(data, data[0].toInt() and 0xFF)
            6 -> handleIPv6EchoRequest(data)
            else -> false
        }
    }

    fun sendPortUnreachable(originalPacket: ByteArray, protocolFamily: Int) {
        val writer = packetWriter ?: return
        when (protocolFamily) {
            PROTOCOL_FAMILY_INET -> {
                val reply = buildIPv4PortUnreachable(originalPacket)
                if (reply != null) {
                    writer(reply, PROTOCOL_FAMILY_INET)
                }
            }
            PROTOCOL_FAMILY_INET6 -> {
                val reply = buildIPv6PortUnreachable(originalPacket)
                if (reply != null) {
                    writer(reply, PROTOCOL_FAMILY_INET6)
                }
            }
        }
    }

    private fun handleIPv4EchoRequest(data: ByteArray, firstByte: Int): Boolean {
        if (data.size < IPV4_HEADER_LENGTH) return false
        // The low nibble counts 32-bit words, so 0x45 gives a header of 5 * 4 = 20 bytes.
        val headerLength = (firstByte and 0x0F) * 4
        if (headerLength < IPV4_HEADER_LENGTH || data.size < headerLength + ICMP_ECHO_HEADER_LENGTH) return false
        // The total-length field must cover the header plus the 8-byte ICMP header and must fit in
        // the array.
        val totalLength = readShort(data, 2)
        if (totalLength < headerLength + ICMP_ECHO_HEADER_LENGTH || data.size < totalLength) return false
        if ((data[9].toInt() and 0xFF) != IPPROTO_ICMP) return false
        if ((data[headerLength].toInt() and 0xFF) != ICMP_ECHO_REQUEST) return false
        if ((data[headerLength + 1].toInt() and 0xFF) != 0) return false

        // copyOf(totalLength) drops any bytes past the IP total length. TTL and the other header
        // fields are kept.
        val reply = data.copyOf(totalLength)
        // Swap source and destination addresses
        for (i in 0 until 4) {
            reply[12 + i] = data[16 + i]
            reply[16 + i] = data[12 + i]
        }
        reply[headerLength] = ICMP_ECHO_REPLY.toByte()
        reply[headerLength + 1] = 0
        // The ICMP checksum covers from the ICMP header to the end of the reply, and its own field
        // must be zero while it is summed.
        writeShort(reply, headerLength + 2, 0)
        writeShort(reply, headerLength + 2, checksum(reply, headerLength, reply.size - headerLength))
        // The header checksum at offset 10 is recomputed over the header only, after the addresses
        // were swapped.
        writeShort(reply, 10, 0)
        writeShort(reply, 10, checksum(reply, 0, headerLength))
        packetWriter?.invoke(reply, PROTOCOL_FAMILY_INET)
        return true
    }

    private fun handleIPv6EchoRequest(data: ByteArray): Boolean {
        if (data.size < IPV6_HEADER_LENGTH + ICMP_ECHO_HEADER_LENGTH) return false
        // The parser supplies the transport offset, the packet end and the fragment flag.
        // Fragments are rejected because the echo header may be incomplete.
        val packet = KLIPv6PacketParser.parse(data) ?: return false
        if (packet.isFragment) return false
        if (packet.transportProtocol != IPPROTO_ICMPV6) return false
        // The 8-byte echo header must fit before packetEnd.
        if (packet.transportOffset + ICMP_ECHO_HEADER_LENGTH > packet.packetEnd) return false
        if ((data[packet.transportOffset].toInt() and 0xFF) != ICMPV6_ECHO_REQUEST) return false
        if ((data[packet.transportOffset + 1].toInt() and 0xFF) != 0) return false

        val reply = packet.rawPacket.copyOf()
        // Swap source and destination addresses
        data.copyInto(reply, 8, 24, 40)
        // The source field (8..23) and destination field (24..39) are exchanged, reading from the
        // unchanged input.
        data.copyInto(reply, 24, 8, 24)
        reply[packet.transportOffset] = ICMPV6_ECHO_REPLY.toByte()
        reply[packet.transportOffset + 1] = 0
        writeShort(reply, packet.transportOffset + 2, 0)
        // icmpv6Checksum reads the addresses from reply, so it must run after the swap.
        writeShort(reply, packet.transportOffset + 2, icmpv6Checksum(reply, packet.transportOffset, packet.payload.size))
        packetWriter?.invoke(reply, PROTOCOL_FAMILY_INET6)
        return true
    }

    private fun buildIPv4PortUnreachable(data: ByteArray): ByteArray? {
        if (data.size < IPV4_HEADER_LENGTH) return null
        val headerLength = (data[0].toInt() and 0x0F) * 4
        if (headerLength < IPV4_HEADER_LENGTH || data.size < headerLength) return null

        // The quote is the original IP header plus 8 bytes, capped at the input size. With a
        // 20-byte header and a 100-byte packet: quoted 28, ICMP 36, total 56.
        val quotedLength = minOf(data.size, headerLength + ICMP_ECHO_HEADER_LENGTH)
        val icmpLength = ICMP_ECHO_HEADER_LENGTH + quotedLength
        val totalLength = IPV4_HEADER_LENGTH + icmpLength
        if (totalLength > 0xFFFF) return null

        val reply = ByteArray(totalLength)
        // 0x45 means version 4 with a 20-byte header. The ID, flags and fragment offset stay zero.
        reply[0] = 0x45.toByte()
        reply[1] = 0
        writeShort(reply, 2, totalLength)
        writeShort(reply, 4, 0)
        reply[6] = 0
        reply[7] = 0
        // TTL 64.
        reply[8] = 64
        reply[9] = IPPROTO_ICMP.toByte()
        for (i in 0 until 4) {
            reply[12 + i] = data[16 + i]
            reply[16 + i] = data[12 + i]
        }
        writeShort(reply, 10, 0)
        writeShort(reply, 10, checksum(reply, 0, IPV4_HEADER_LENGTH))

        reply[IPV4_HEADER_LENGTH] = ICMP_DEST_UNREACHABLE.toByte()
        reply[IPV4_HEADER_LENGTH + 1] = ICMP_CODE_PORT_UNREACHABLE.toByte()
        System.arraycopy(data, 0, reply, IPV4_HEADER_LENGTH + ICMP_ECHO_HEADER_LENGTH, quotedLength)
        // The new array starts zeroed, so the checksum field and bytes 4..7 of the ICMP header are
        // already zero when summed.
        writeShort(reply, IPV4_HEADER_LENGTH + 2, checksum(reply, IPV4_HEADER_LENGTH, icmpLength))
        return reply
    }

    private fun buildIPv6PortUnreachable(data: ByteArray): ByteArray? {
        if (data.size < IPV6_HEADER_LENGTH) return null
        // The quote is capped at 1280 - 40 - 8 = 1232 bytes, so the reply never exceeds 1280
        // bytes. A 1500-byte input gives a 1280-byte reply, and a 100-byte input gives 148.
        val payloadLength = minOf(data.size, ICMPV6_MIN_MTU - IPV6_HEADER_LENGTH - ICMP_ECHO_HEADER_LENGTH)
        val icmpLength = ICMP_ECHO_HEADER_LENGTH + payloadLength

        val reply = ByteArray(IPV6_HEADER_LENGTH + icmpLength)
        reply[0] = 0x60.toByte()
        // The payload-length field holds the ICMPv6 length. Byte 0 = 0x60 is version 6 with
        // traffic class and flow label zero, and the hop limit is 64.
        writeShort(reply, 4, icmpLength)
        reply[6] = IPPROTO_ICMPV6.toByte()
        reply[7] = 64
        data.copyInto(reply, 8, 24, 40)
        data.copyInto(reply, 24, 8, 24)

        val icmpOffset = IPV6_HEADER_LENGTH
        reply[icmpOffset] = ICMPV6_DEST_UNREACHABLE.toByte()
        reply[icmpOffset + 1] = ICMPV6_CODE_PORT_UNREACHABLE.toByte()
        data.copyInto(reply, icmpOffset + ICMP_ECHO_HEADER_LENGTH, 0, payloadLength)
        writeShort(reply, icmpOffset + 2, icmpv6Checksum(reply, icmpOffset, icmpLength))
        return reply
    }

    private fun icmpv6Checksum(packet: ByteArray, icmpOffset: Int, icmpLength: Int): Int {
        // Pseudo-header: source, destination, upper-layer length, next header; then the ICMPv6 message
        val buffer = ByteArray(IPV6_HEADER_LENGTH + icmpLength)
        packet.copyInto(buffer, 0, 8, 24)
        packet.copyInto(buffer, 16, 24, 40)
        // The length is written as 4 big-endian bytes at 32..35. Bytes 36..38 stay zero, and the
        // next header goes in byte 39.
        buffer[32] = ((icmpLength ushr 24) and 0xFF).toByte()
        buffer[33] = ((icmpLength ushr 16) and 0xFF).toByte()
        buffer[34] = ((icmpLength ushr 8) and 0xFF).toByte()
        buffer[35] = (icmpLength and 0xFF).toByte()
        buffer[39] = IPPROTO_ICMPV6.toByte()
        packet.copyInto(buffer, IPV6_HEADER_LENGTH, icmpOffset, icmpOffset + icmpLength)
        return checksum(buffer, 0, buffer.size)
    }

    private fun checksum(data: ByteArray, offset: Int, length: Int): Int {
        return KLPacketChecksum.internetChecksum(data, offset, length)
    }

    /**
     * Combines two bytes big-endian into an unsigned value from 0 to 65535.
     */
    private fun readShort(data: ByteArray, offset: Int): Int {
        return ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
    }

    /**
     * Stores the low 16 bits of value big-endian, high byte first.
     */
    private fun writeShort(data: ByteArray, offset: Int, value: Int) {
        data[offset] = ((value ushr 8) and 0xFF).toByte()
        data[offset + 1] = (value and 0xFF).toByte()
    }
}
