/*
 * An immutable record of one IPv6 packet: header values, fragment details, offsets, both addresses
 * as text and bytes, the payload and the raw bytes. It does no parsing or checking itself and
 * keeps whatever values it is built with. It replaces the data-class equals and hashCode so that
 * its four byte arrays count by content. Two instances built from separate copies of the same
 * bytes are then equal and hash alike, which makes them usable as set members or map keys.
 */
package com.CalreZa.KLNEKit.TUN.Packet

data class KLIPv6Packet(
    val version: Int,
    val payloadLength: Int,
    val nextHeader: Int,
    val transportOffset: Int,
    val packetEnd: Int,
    val hasFragmentHeader: Boolean,
    val isFragment: Boolean,
    val fragmentOffset: Int,
    val moreFragments: Boolean,
    val fragmentIdentifier: Long,
    val fragmentHeaderOffset: Int,
    val fragmentPayloadOffset: Int,
    val previousNextHeaderOffset: Int,
    val hopLimit: Int,
    val sourceAddress: String,
    val destinationAddress: String,
    val sourceAddressBytes: ByteArray,
    val destinationAddressBytes: ByteArray,
    val payload: ByteArray,
    val rawPacket: ByteArray
) {
    /**
     * It reads nextHeader on each access and stores nothing of its own.
     */
    val transportProtocol: Int
        get() = nextHeader

    // Byte arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        // A packet compared with itself returns at once, without walking the arrays.
        if (this === other) return true
        // Null or any other type is unequal. A data class is final, so no subclass can get past
        // this check.
        if (other !is KLIPv6Packet) return false
        // Numbers and Strings compare by value. The arrays use contentEquals, so equal bytes in
        // distinct arrays still match.
        return version == other.version &&
            payloadLength == other.payloadLength &&
            nextHeader == other.nextHeader &&
            transportOffset == other.transportOffset &&
            packetEnd == other.packetEnd &&
            hasFragmentHeader == other.hasFragmentHeader &&
            isFragment == other.isFragment &&
            fragmentOffset == other.fragmentOffset &&
            moreFragments == other.moreFragments &&
            fragmentIdentifier == other.fragmentIdentifier &&
            fragmentHeaderOffset == other.fragmentHeaderOffset &&
            fragmentPayloadOffset == other.fragmentPayloadOffset &&
            previousNextHeaderOffset == other.previousNextHeaderOffset &&
            hopLimit == other.hopLimit &&
            sourceAddress == other.sourceAddress &&
            destinationAddress == other.destinationAddress &&
            sourceAddressBytes.contentEquals(other.sourceAddressBytes) &&
            destinationAddressBytes.contentEquals(other.destinationAddressBytes) &&
            payload.contentEquals(other.payload) &&
            rawPacket.contentEquals(other.rawPacket)
    }

    /**
     * Hashes the same fields as equals, with content hashes for the arrays, so equal packets get
     * equal codes. Each step multiplies by 31 and wraps on Int overflow. For example, version 6
     * then payloadLength 20 gives 31*6+20 = 206 before nextHeader is added.
     */
    override fun hashCode(): Int {
        var result = version
        result = 31 * result + payloadLength
        result = 31 * result + nextHeader
        result = 31 * result + transportOffset
        result = 31 * result + packetEnd
        result = 31 * result + hasFragmentHeader.hashCode()
        result = 31 * result + isFragment.hashCode()
        result = 31 * result + fragmentOffset
        result = 31 * result + moreFragments.hashCode()
        // On the JVM, Long.hashCode XORs the high and low 32 bits, so the whole identifier counts.
        result = 31 * result + fragmentIdentifier.hashCode()
        result = 31 * result + fragmentHeaderOffset
        result = 31 * result + fragmentPayloadOffset
        result = 31 * result + previousNextHeaderOffset
        result = 31 * result + hopLimit
        result = 31 * result + sourceAddress.hashCode()
        result = 31 * result + destinationAddress.hashCode()
        result = 31 * result + sourceAddressBytes.contentHashCode()
        result = 31 * result + destinationAddressBytes.contentHashCode()
        result = 31 * result + payload.contentHashCode()
        result = 31 * result + rawPacket.contentHashCode()
        return result
    }
}
