/*
 * Holds the decoded header fields of one IPv4 packet together with copies of its address bytes,
 * payload and raw bytes. It overrides equality and hashing so that the byte arrays are compared by
 * content, since a data class would otherwise compare arrays by reference.
 */
package com.CalreZa.KLNEKit.TUN.Packet

data class KLIPv4Packet(
    val version: Int,
    val headerLength: Int,
    val totalLength: Int,
    val protocol: Int,
    val ttl: Int,
    val sourceAddress: String,
    val destinationAddress: String,
    val sourceAddressBytes: ByteArray,
    val destinationAddressBytes: ByteArray,
    val payload: ByteArray,
    val rawPacket: ByteArray,
    val isFragment: Boolean = false
) {

    /**
     * Two packets are equal only when every field matches. Scalars and strings are compared
     * directly, and the four byte arrays are compared with contentEquals, so separately parsed
     * copies of the same bytes count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KLIPv4Packet) return false

        if (version != other.version) return false
        if (headerLength != other.headerLength) return false
        if (totalLength != other.totalLength) return false
        if (protocol != other.protocol) return false
        if (ttl != other.ttl) return false

        if (sourceAddress != other.sourceAddress) return false
        if (destinationAddress != other.destinationAddress) return false

        if (!sourceAddressBytes.contentEquals(other.sourceAddressBytes)) return false
        if (!destinationAddressBytes.contentEquals(other.destinationAddressBytes)) return false
        if (!payload.contentEquals(other.payload)) return false
        if (!rawPacket.contentEquals(other.rawPacket)) return false

        return isFragment == other.isFragment
    }

    /**
     * Folds the same fields in the same order using the usual multiply-by-31 scheme, with
     * contentHashCode for the arrays. This keeps hashing consistent with equals, so equal packets
     * always produce the same hash.
     */
    override fun hashCode(): Int {
        var result = version
        result = 31 * result + headerLength
        result = 31 * result + totalLength
        result = 31 * result + protocol
        result = 31 * result + ttl

        result = 31 * result + sourceAddress.hashCode()
        result = 31 * result + destinationAddress.hashCode()

        result = 31 * result + sourceAddressBytes.contentHashCode()
        result = 31 * result + destinationAddressBytes.contentHashCode()
        result = 31 * result + payload.contentHashCode()
        result = 31 * result + rawPacket.contentHashCode()

        result = 31 * result + isFragment.hashCode()
        return result
    }
}
