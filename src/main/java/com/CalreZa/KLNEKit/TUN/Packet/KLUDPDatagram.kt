/*
 * Holds one parsed UDP datagram: the four header fields, the bytes after the 8-byte header as
 * payload, and rawSegment, which is header plus payload cut to the length field. equals and
 * hashCode compare and hash both arrays by content, and toString prints their bytes, so instances
 * built from the same bytes are equal.
 */
package com.CalreZa.KLNEKit.TUN.Packet

data class KLUDPDatagram(
    val sourcePort: Int,
    val destinationPort: Int,
    val length: Int,
    val checksum: Int,
    val payload: ByteArray,
    val rawSegment: ByteArray
) {

    // Byte arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KLUDPDatagram) return false
        return sourcePort == other.sourcePort &&
                destinationPort == other.destinationPort &&
                length == other.length &&
                checksum == other.checksum &&
                payload.contentEquals(other.payload) &&
                rawSegment.contentEquals(other.rawSegment)
    }

    /**
     * Combines the fields with the multiply-by-31 scheme and uses contentHashCode for both arrays,
     * so it stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = sourcePort
        result = 31 * result + destinationPort
        result = 31 * result + length
        result = 31 * result + checksum
        result = 31 * result + payload.contentHashCode()
        result = 31 * result + rawSegment.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "KLUDPDatagram(" +
                "sourcePort=$sourcePort," +
                " destinationPort=$destinationPort," +
                " length=$length," +
                " checksum=$checksum," +
                " payload=${payload.contentToString()}," +
                " rawSegment=${rawSegment.contentToString()})"
    }
}
