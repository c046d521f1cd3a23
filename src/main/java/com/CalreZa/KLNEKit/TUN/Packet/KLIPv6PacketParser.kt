/*
 * Parses a raw IPv6 packet into a KLIPv6Packet and builds ICMPv6 reassembly-timeout replies. parse
 * gets the packet end from declaredPacketEnd, then parseMetadata walks the extension-header chain
 * from byte 40 to the transport header and records any fragment header. parse then copies slices
 * of the buffer into the result. buildReassemblyTimeExceededPacket works on its own: it writes a
 * new reply and checksums it with icmpv6Checksum.
 */
package com.CalreZa.KLNEKit.TUN.Packet

import java.net.InetAddress

object KLIPv6PacketParser {

    private const val IPPROTO_HOPOPTS = 0
    private const val IPPROTO_ROUTING = 43
    private const val IPPROTO_FRAGMENT = 44
    private const val IPPROTO_AH = 51
    private const val IPPROTO_DSTOPTS = 60
    private const val IPPROTO_ICMPV6 = 58

    const val IPV6_BASE_HEADER_LENGTH = 40
    const val FRAGMENT_HEADER_LENGTH = 8

    /**
     * A chain still unfinished after this many headers makes parseMetadata return null.
     */
    private const val MAXIMUM_EXTENSION_HEADERS = 16

    /**
     * Returns null for anything declaredPacketEnd or parseMetadata rejects. Every array in the
     * result is a fresh copy, and bytes past the declared end are left out of payload and
     * rawPacket.
     */
    fun parse(packet: ByteArray): KLIPv6Packet? {
        val packetEnd = declaredPacketEnd(packet) ?: return null
        val version = packet[0].toInt() ushr 4 and 0xf
        val payloadLength = read16(packet, 4)
        val sourceIPv6 = packet.copyOfRange(8, 24)
        val destinationIPv6 = packet.copyOfRange(24, 40)
        val metadata = parseMetadata(packet, packetEnd) ?: return null
        // payload starts at the transport offset; for a fragment, that is the data right after the
        // fragment header.
        val innerPacket = packet.copyOfRange(metadata.transportOffset, packetEnd)
        return KLIPv6Packet(
            version = version,
            payloadLength = payloadLength,
            nextHeader = metadata.transportProtocol,
            transportOffset = metadata.transportOffset,
            packetEnd = packetEnd,
            hasFragmentHeader = metadata.hasFragmentHeader,
            isFragment = metadata.isFragment,
            fragmentOffset = metadata.fragmentOffset,
            moreFragments = metadata.moreFragments,
            fragmentIdentifier = metadata.fragmentIdentifier,
            fragmentHeaderOffset = metadata.fragmentHeaderOffset,
            fragmentPayloadOffset = metadata.fragmentPayloadOffset,
            previousNextHeaderOffset = metadata.previousNextHeaderOffset,
            hopLimit = packet[7].toInt() and 0xff,
            sourceAddress = InetAddress.getByAddress(sourceIPv6).hostAddress,
            destinationAddress = InetAddress.getByAddress(destinationIPv6).hostAddress,
            sourceAddressBytes = sourceIPv6,
            destinationAddressBytes = destinationIPv6,
            payload = innerPacket,
            rawPacket = packet.copyOf(packetEnd),
        )
    }

    /**
     * Returns null for buffers under 40 bytes, a version other than 6, an all-zero (unspecified)
     * source, or a multicast (0xff-prefixed) source or destination.
     */
    fun buildReassemblyTimeExceededPacket(offendingPacket: ByteArray): ByteArray? {
        if (offendingPacket.size < IPV6_BASE_HEADER_LENGTH) {
            return null
        }
        if ((offendingPacket[0].toInt() ushr 4 and 0xf) != 6) {
            return null
        }

        val originalSource = offendingPacket.copyOfRange(8, 24)
        val originalDestination = offendingPacket.copyOfRange(24, 40)

        if (originalSource.all { it == 0.toByte() }) {
            return null
        }

        if ((originalSource[0].toInt() and 0xff) == 255 || (originalDestination[0].toInt() and 0xff) == 255) {
            return null
        }

        // Caps the quote at 1280 - 40 - 8 = 1232 bytes: a 2000-byte packet gives a 1280-byte
        // reply, while a 100-byte one is quoted whole.
        val offendingBytesLength = minOf(
            offendingPacket.size,
            IPV6_MINIMUM_MTU - IPV6_BASE_HEADER_LENGTH - ICMPV6_HEADER_LENGTH,
        )
        val icmpLength = ICMPV6_HEADER_LENGTH + offendingBytesLength
        val response = ByteArray(IPV6_BASE_HEADER_LENGTH + icmpLength)

        response[0] = (0x6 shl 4).toByte()
        write16(response, 4, icmpLength)
        response[6] = IPPROTO_ICMPV6.toByte()
        response[7] = 64

        originalDestination.copyInto(response, 8)

        originalSource.copyInto(response, 24)

        // Type and code sit at 40 and 41 and the checksum at 42..43, while 44..47 stay zero, so
        // the quote starts at 48.
        response[40] = ICMPV6_TIME_EXCEEDED.toByte()
        response[41] = ICMPV6_REASSEMBLY_TIMEOUT.toByte()

        offendingPacket.copyInto(response, 48, 0, offendingBytesLength)

        // Computed only after every byte is written and while the checksum field is still zero
        // from the new array; any other order changes the sum.
        val checksum = icmpv6Checksum(response, IPV6_BASE_HEADER_LENGTH, icmpLength)
        write16(response, 42, checksum)

        return response
    }

    /**
     * Fragment fields stay 0 or false when there is no fragment header. previousNextHeaderOffset
     * is the offset of the byte that named the fragment header, or 0 if there was none.
     */
    data class ParsedMetadata(
        val transportProtocol: Int,
        val transportOffset: Int,
        val hasFragmentHeader: Boolean,
        val isFragment: Boolean,
        val fragmentOffset: Int,
        val moreFragments: Boolean,
        val fragmentIdentifier: Long,
        val fragmentHeaderOffset: Int,
        val fragmentPayloadOffset: Int,
        val previousNextHeaderOffset: Int,
    )

    /**
     * previousNextHeaderOffset tracks the byte that named the current header: 6 for the base
     * header, otherwise the first byte of the previous extension header. Any truncated or
     * malformed header gives null. Example: byte 6 = 0 plus a hop-by-hop header at 40 with length
     * byte 0 and next header 6 gives transportProtocol 6 at offset 48.
     */
    private fun parseMetadata(packet: ByteArray, packetEnd: Int): ParsedMetadata? {
        var nextHeader = packet[6].toInt() and 0xff
        var headerOffset = IPV6_BASE_HEADER_LENGTH
        var previousNextHeaderOffset = 6
        var hasFragmentHeader = false
        var isFragment = false
        var fragmentOffset = 0
        var moreFragments = false
        var fragmentIdentifier = 0L
        var fragmentHeaderOffset = 0
        var fragmentPayloadOffset = 0
        // Offset of the next-header field that points at the fragment header
        var fragmentPreviousNextHeaderOffset = 0
        repeat(MAXIMUM_EXTENSION_HEADERS) {
            when (nextHeader) {
                IPPROTO_FRAGMENT -> {
                    // A second fragment header, or one cut off by the packet end, is rejected.
                    if (hasFragmentHeader || headerOffset + FRAGMENT_HEADER_LENGTH > packetEnd) {
                        return null
                    }
                    hasFragmentHeader = true
                    fragmentHeaderOffset = headerOffset
                    fragmentPayloadOffset = headerOffset + FRAGMENT_HEADER_LENGTH
                    val fragmentFlags = read16(packet, headerOffset + 2)
                    if ((packet[headerOffset + 1].toInt() and 0xff) != 0) {
                        return null
                    }
                    // The two reserved bits beside the more-fragments flag must be clear.
                    if ((fragmentFlags and 0x06) != 0) {
                        return null
                    }
                    // The 13-bit offset sits above the low 3 bits, so masking those bits off
                    // leaves a byte offset: 0x00B9 gives 0xB8 = 184 with more-fragments set.
                    fragmentOffset = fragmentFlags and 0xfff8
                    moreFragments = (fragmentFlags and 0x1) != 0
                    isFragment = fragmentOffset != 0 || moreFragments
                    fragmentIdentifier = read32(packet, headerOffset + 4)
                    val nextAfterFragment = packet[headerOffset].toInt() and 0xff
                    // A real fragment ends the walk. The reported protocol and offset are the
                    // fragment header's next-header value and the start of its data, and nothing
                    // after that point is examined.
                    if (isFragment) {
                        return ParsedMetadata(
                            transportProtocol = nextAfterFragment,
                            transportOffset = fragmentPayloadOffset,
                            hasFragmentHeader = true,
                            isFragment = true,
                            fragmentOffset = fragmentOffset,
                            moreFragments = moreFragments,
                            fragmentIdentifier = fragmentIdentifier,
                            fragmentHeaderOffset = headerOffset,
                            fragmentPayloadOffset = fragmentPayloadOffset,
                            previousNextHeaderOffset = previousNextHeaderOffset,
                        )
                    }
                    // An atomic fragment (offset 0, no more fragments) is stepped over like any
                    // other extension header.
                    fragmentPreviousNextHeaderOffset = previousNextHeaderOffset
                    nextHeader = nextAfterFragment
                    previousNextHeaderOffset = headerOffset
                    headerOffset = fragmentPayloadOffset
                }
                IPPROTO_HOPOPTS,
                IPPROTO_DSTOPTS,
                IPPROTO_ROUTING,
                -> {
                    if (headerOffset + 2 > packetEnd) {
                        return null
                    }
                    // The length byte counts 8-byte units after the first 8: a value of 2 gives 24
                    // bytes.
                    val headerLength = ((packet[headerOffset + 1].toInt() and 0xff) + 1) * 8
                    if (headerLength < 8 || headerOffset + headerLength > packetEnd) {
                        return null
                    }
                    nextHeader = packet[headerOffset].toInt() and 0xff
                    previousNextHeaderOffset = headerOffset
                    headerOffset += headerLength
                }
                IPPROTO_AH -> {
                    if (headerOffset + 2 > packetEnd) {
                        return null
                    }
                    // AH counts 4-byte units minus 2: a length byte of 4 gives (4 + 2) * 4 = 24
                    // bytes.
                    val headerLength = ((packet[headerOffset + 1].toInt() and 0xff) + 2) * 4
                    if (headerLength < 8 || headerOffset + headerLength > packetEnd) {
                        return null
                    }
                    nextHeader = packet[headerOffset].toInt() and 0xff
                    previousNextHeaderOffset = headerOffset
                    headerOffset += headerLength
                }
                else -> {
                    // Any other value, whether TCP, UDP or unknown, ends the walk. An offset equal
                    // to packetEnd is allowed and means an empty payload.
                    if (headerOffset > packetEnd) {
                        return null
                    }
                    return ParsedMetadata(
                        transportProtocol = nextHeader,
                        transportOffset = headerOffset,
                        hasFragmentHeader = hasFragmentHeader,
                        isFragment = isFragment,
                        fragmentOffset = fragmentOffset,
                        moreFragments = moreFragments,
                        fragmentIdentifier = fragmentIdentifier,
                        fragmentHeaderOffset = fragmentHeaderOffset,
                        fragmentPayloadOffset = fragmentPayloadOffset,
                        previousNextHeaderOffset = fragmentPreviousNextHeaderOffset,
                    )
                }
            }
        }
        /**
         * Reached only after 16 consecutive extension headers with no upper-layer header.
         */
        return null
    }

    /**
     * Returns the end given by the payload length, ignoring any trailing bytes. Returns null for
     * short buffers, non-version-6 packets or a length past the buffer. With a 60-byte buffer, a
     * declared 20 gives 60 and a declared 100 gives null.
     */
    internal fun declaredPacketEnd(packet: ByteArray): Int? {
        if (packet.size < IPV6_BASE_HEADER_LENGTH) {
            return null
        }
        if ((packet[0].toInt() ushr 4 and 0xf) != 6) {
            return null
        }
        val payloadLength = read16(packet, 4)
        // A zero payload length declares no length; the whole buffer is used
        val declaredEnd = if (payloadLength == 0) packet.size else IPV6_BASE_HEADER_LENGTH + payloadLength
        if (declaredEnd < IPV6_BASE_HEADER_LENGTH || declaredEnd > packet.size) {
            return null
        }
        return declaredEnd
    }

    private fun read16(data: ByteArray, offset: Int): Int {
        return ((data[offset].toInt() and 0xff) shl 8) or
            (data[offset + 1].toInt() and 0xff)
    }

    /**
     * Returns Long so that values at or above 2^31 stay positive.
     */
    private fun read32(data: ByteArray, offset: Int): Long {
        return ((data[offset].toLong() and 0xffL) shl 24) or
            ((data[offset + 1].toLong() and 0xffL) shl 16) or
            ((data[offset + 2].toLong() and 0xffL) shl 8) or
            (data[offset + 3].toLong() and 0xffL)
    }

    private fun write16(data: ByteArray, offset: Int, value: Int) {
        data[offset] = ((value ushr 8) and 0xff).toByte()
        data[offset + 1] = (value and 0xff).toByte()
    }

    /**
     * Adds big-endian 16-bit words without folding. An odd last byte is treated as the high half
     * of a zero-padded word, so bytes 01 02 03 add 0x0102 + 0x0300.
     */
    private fun addWords(
        initialSum: Long,
        data: ByteArray,
        offset: Int,
        length: Int,
    ): Long {
        var sum = initialSum
        var index = offset
        val end = offset + length
        while (index + 1 < end) {
            sum += (((data[index].toInt() and 0xff) shl 8) or
                (data[index + 1].toInt() and 0xff)).toLong()
            index += 2
        }
        if (index < end) {
            sum += ((data[index].toInt() and 0xff) shl 8).toLong()
        }
        return sum
    }

    /**
     * Sums the pseudo-header (source at 8, destination at 24, 32-bit length, next header 58) and
     * the message, folds carries into 16 bits and complements the result. The checksum field must
     * be zero on entry. Folding 0x23456 gives 0x3456 + 0x2 = 0x3458.
     */
    private fun icmpv6Checksum(data: ByteArray, icmpOffset: Int, icmpLength: Int): Int {
        var sum = 0L
        sum = addWords(sum, data, 8, 16)
        sum = addWords(sum, data, 24, 16)
        sum += (icmpLength ushr 16) and 0xffff
        sum += icmpLength and 0xffff
        sum += IPPROTO_ICMPV6.toLong()
        sum = addWords(sum, data, icmpOffset, icmpLength)
        while (sum ushr 16 != 0L) {
            sum = (sum and 0xffffL) + (sum ushr 16)
        }
        return (sum.inv() and 0xffffL).toInt()
    }

    private const val ICMPV6_TIME_EXCEEDED = 3
    private const val ICMPV6_REASSEMBLY_TIMEOUT = 1
    private const val ICMPV6_HEADER_LENGTH = 8
    private const val IPV6_MINIMUM_MTU = 1280
}
