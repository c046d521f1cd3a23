/*
 * Builds and reads TUIC version-5 command frames as byte arrays. Each builder starts with a
 * version byte and a command byte, then appends that command's fields. A packet frame carries an
 * association id, a packet id, fragment counts, a payload length, an address block and the
 * payload. On the read side, parseAddress decodes one type-tagged address and returns the offset
 * just past it. parsePacketAt and parseStream use it to step through packet frames laid end to
 * end, and parseStream also reports how many leading bytes it consumed. The object holds no
 * mutable state.
 */
package com.CalreZa.KLNEKit.AdapterSocket.TUIC

import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.net.InetAddress
import java.util.UUID

object KLTUICProtocol {
    const val VERSION = 5
    const val COMMAND_AUTHENTICATE = 0
    const val COMMAND_CONNECT = 1
    const val COMMAND_PACKET = 2
    const val COMMAND_DISSOCIATE = 3

    fun authenticateCommand(uuid: String, token: ByteArray): ByteArray {
        // The token must be exactly 32 bytes, so the frame is always 2 + 16 + 32 = 50 bytes.
        require(token.size == 32) { "TUIC authentication token must be 32 bytes" }
        return byteArrayOf(VERSION.toByte(), COMMAND_AUTHENTICATE.toByte()) + uuidBytes(uuid) + token
    }

    fun connectCommand(host: String, port: Int): ByteArray =
        byteArrayOf(VERSION.toByte(), COMMAND_CONNECT.toByte()) + addressData(host, port)

    fun packetCommand(
        assocId: Int,
        packetId: Int,
        host: String,
        port: Int,
        payload: ByteArray,
        fragTotal: Int = 1,
        fragId: Int = 0
    ): ByteArray {
        requireUint16("TUIC assoc id", assocId)
        requireUint16("TUIC packet id", packetId)
        requireUint16("TUIC UDP payload length", payload.size)
        // fragTotal and fragId are not range-checked, and toByte keeps only their low 8 bits.
        return byteArrayOf(VERSION.toByte(), COMMAND_PACKET.toByte()) +
            KLUtils.byteFromUint16(assocId) +
            KLUtils.byteFromUint16(packetId) +
            byteArrayOf(fragTotal.toByte(), fragId.toByte()) +
            KLUtils.byteFromUint16(payload.size) +
            addressData(host, port) +
            payload
    }

    fun dissociateCommand(assocId: Int): ByteArray {
        requireUint16("TUIC assoc id", assocId)
        return byteArrayOf(VERSION.toByte(), COMMAND_DISSOCIATE.toByte()) + KLUtils.byteFromUint16(assocId)
    }

    fun parsePackets(data: ByteArray): List<Packet> {
        val packets = ArrayList<Packet>()
        var cursor = 0
        while (cursor < data.size) {
            // The loop stops at the first frame that fails to parse and drops everything after it.
            // That includes frames using the 0xff no-address marker, because parsePacketAt rejects
            // a null host.
            val parsed = parsePacketAt(data, cursor) ?: break
            packets.add(parsed.packet)
            cursor = parsed.endOffset
        }
        return packets
    }

    private fun parsePacketAt(data: ByteArray, offset: Int): ParsedFrame? {
        // Ten bytes is the fixed header that comes before the address block.
        if (data.size - offset < 10) return null
        if ((data[offset].toInt() and 0xff) != VERSION || (data[offset + 1].toInt() and 0xff) != COMMAND_PACKET) return null
        val assocId = KLUtils.byteToUint16(data.copyOfRange(offset + 2, offset + 4))
        val packetId = KLUtils.byteToUint16(data.copyOfRange(offset + 4, offset + 6))
        val fragTotal = data[offset + 6].toInt() and 0xff
        val fragId = data[offset + 7].toInt() and 0xff
        val payloadLength = KLUtils.byteToUint16(data.copyOfRange(offset + 8, offset + 10))
        val address = parseAddress(data, offset + 10) ?: return null
        val host = address.host ?: return null
        val port = address.port ?: return null
        // Returns null when the declared payload runs past the end of the buffer.
        if (data.size < address.nextOffset + payloadLength) return null
        val payload = data.copyOfRange(address.nextOffset, address.nextOffset + payloadLength)
        return ParsedFrame(
            Packet(assocId, packetId, fragTotal, fragId, host, port, payload),
            address.nextOffset + payloadLength
        )
    }

    fun parsePacket(data: ByteArray): Packet? {
        return parsePacketAt(data, 0)?.packet
    }

    fun parseAddress(data: ByteArray, offset: Int = 0): Address? {
        if (offset >= data.size) return null
        return when (data[offset].toInt() and 0xff) {
            // A domain address is the type byte, a length byte, the name bytes and a 2-byte port.
            // For example, "a.io" port 443 takes 8 bytes, and nextOffset becomes offset + 8.
            0x00 -> {
                if (offset + 1 >= data.size) return null
                val length = data[offset + 1].toInt() and 0xff
                val end = offset + 2 + length
                val portEnd = end + 2
                if (data.size < portEnd) return null
                Address(
                    String(data.copyOfRange(offset + 2, end), Charsets.UTF_8),
                    KLUtils.byteToUint16(data.copyOfRange(end, portEnd)),
                    portEnd
                )
            }
            0x01 -> {
                // An IPv4 address is the type byte, 4 address bytes and 2 port bytes, 7 in all.
                if (data.size < offset + 7) return null
                Address(
                    KLNetworkUtils.formatIPv4(data.copyOfRange(offset + 1, offset + 5)),
                    KLUtils.byteToUint16(data.copyOfRange(offset + 5, offset + 7)),
                    offset + 7
                )
            }
            0x02 -> {
                // An IPv6 address is the type byte, 16 address bytes and 2 port bytes, 19 in all.
                if (data.size < offset + 19) return null
                Address(
                    KLNetworkUtils.formatIPv6(data.copyOfRange(offset + 1, offset + 17)),
                    KLUtils.byteToUint16(data.copyOfRange(offset + 17, offset + 19)),
                    offset + 19
                )
            }
            // The no-address marker carries no host or port and occupies a single byte.
            0xff -> Address(null, null, offset + 1)
            else -> null
        }
    }

    /**
     * Malformed input is treated differently from incomplete input. A wrong version or command,
     * fragTotal of zero, fragId >= fragTotal, or an unknown address type returns consumed =
     * data.size, which discards the rest. A truncated frame breaks the loop, so consumed points at
     * the start of that frame.
     */
    fun parseStream(data: ByteArray): StreamParse {
        val packets = ArrayList<Packet>()
        var cursor = 0
        while (cursor < data.size) {
            if (data.size - cursor < 2) break
            if ((data[cursor].toInt() and 0xff) != VERSION || (data[cursor + 1].toInt() and 0xff) != COMMAND_PACKET) {
                return StreamParse(packets, data.size)
            }
            // Eleven bytes is the 10-byte header plus the address-type byte that the next check
            // reads.
            if (data.size - cursor < 11) break
            val assocId = KLUtils.byteToUint16(data.copyOfRange(cursor + 2, cursor + 4))
            val packetId = KLUtils.byteToUint16(data.copyOfRange(cursor + 4, cursor + 6))
            val fragTotal = data[cursor + 6].toInt() and 0xff
            val fragId = data[cursor + 7].toInt() and 0xff
            val payloadLength = KLUtils.byteToUint16(data.copyOfRange(cursor + 8, cursor + 10))
            val addressType = data[cursor + 10].toInt() and 0xff
            if (fragTotal == 0 || fragId >= fragTotal || addressType !in ADDRESS_TYPES) {
                return StreamParse(packets, data.size)
            }
            // The type was already checked above, so a null here can only mean the address is
            // truncated.
            val address = parseAddress(data, cursor + 10) ?: break
            if (data.size < address.nextOffset + payloadLength) break
            val payload = data.copyOfRange(address.nextOffset, address.nextOffset + payloadLength)
            cursor = address.nextOffset + payloadLength
            val host = address.host
            val port = address.port
            if (host != null && port != null) {
                packets.add(Packet(assocId, packetId, fragTotal, fragId, host, port, payload))
                continue
            }
            // A frame without an address is kept only when it is not the first fragment, and it
            // gets host "" and port 0. A first fragment without an address is consumed but not
            // returned.
            if (fragId > 0) {
                packets.add(Packet(assocId, packetId, fragTotal, fragId, "", 0, payload))
            }
        }
        return StreamParse(packets, cursor)
    }

    fun addressData(host: String, port: Int, allowNull: Boolean = true): ByteArray {
        // 0xff is the "no address" marker
        if (!allowNull) return byteArrayOf(0xff.toByte())
        requireUint16("TUIC port", port)
        val address = when {
            // The result is the type byte plus the raw address bytes. An IPv4 host gives 5 bytes
            // here and 7 with the port; an IPv6 host gives 17 and 19.
            KLUtils.isIPv4(host) -> byteArrayOf(0x01) + InetAddress.getByName(host).address
            KLUtils.isIPv6(host) -> byteArrayOf(0x02) + InetAddress.getByName(host).address
            else -> {
                val bytes = host.toByteArray(Charsets.UTF_8)
                // The domain's length must fit in the single length byte.
                require(bytes.size <= 255) { "TUIC domain address is too long" }
                byteArrayOf(0x00, bytes.size.toByte()) + bytes
            }
        }
        return address + KLUtils.byteFromUint16(port)
    }

    // Big-endian 16-byte form of the UUID
    fun uuidBytes(value: String): ByteArray {
        val uuid = UUID.fromString(value)
        return ByteArray(16).also { bytes ->
            for (index in 0..7) {
                // Byte 0 takes the top 8 bits (shift 56) and byte 7 the lowest (shift 0). The
                // least-significant half fills bytes 8 to 15 the same way.
                bytes[index] = ((uuid.mostSignificantBits ushr (8 * (7 - index))) and 0xff).toByte()
                bytes[8 + index] = ((uuid.leastSignificantBits ushr (8 * (7 - index))) and 0xff).toByte()
            }
        }
    }

    /**
     * These are the address type tags parseStream accepts: domain, IPv4, IPv6 and no-address.
     */
    private val ADDRESS_TYPES = setOf(0x00, 0x01, 0x02, 0xff)

    private fun requireUint16(label: String, value: Int) {
        require(value in 0..0xffff) { "$label must fit uint16: $value" }
    }

    /**
     * host and port are null only for the 0xff marker. nextOffset is the index of the first byte
     * after the address.
     */
    data class Address(val host: String?, val port: Int?, val nextOffset: Int)

    data class Packet(
        val assocId: Int,
        val packetId: Int,
        val fragTotal: Int,
        val fragId: Int,
        val host: String,
        val port: Int,
        val payload: ByteArray
    ) {
        /**
         * The payload is compared by content, because an array property in a data class's
         * generated equals would compare by reference.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Packet) return false
            return assocId == other.assocId &&
                packetId == other.packetId &&
                fragTotal == other.fragTotal &&
                fragId == other.fragId &&
                host == other.host &&
                port == other.port &&
                payload.contentEquals(other.payload)
        }

        /**
         * The hash mixes the same fields as equals, with the payload hashed by content, so equal
         * packets hash alike.
         */
        override fun hashCode(): Int {
            var result = assocId
            result = 31 * result + packetId
            result = 31 * result + fragTotal
            result = 31 * result + fragId
            result = 31 * result + host.hashCode()
            result = 31 * result + port
            result = 31 * result + payload.contentHashCode()
            return result
        }
    }

    /**
     * consumed is the count of leading input bytes fully processed; any bytes after it were left
     * unread.
     */
    class StreamParse(val packets: List<Packet>, val consumed: Int)

    /**
     * endOffset is the index just past the payload, which is where the next frame would begin.
     */
    data class ParsedFrame(val packet: Packet, val endOffset: Int)
}
