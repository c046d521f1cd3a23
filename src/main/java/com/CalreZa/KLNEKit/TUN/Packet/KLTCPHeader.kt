/*
 * Holds the fields the TCP parser reads from one segment, with the bytes after the header kept as
 * payload. Ports and window are unsigned 16-bit values, and the sequence and acknowledgement
 * numbers are unsigned 32-bit values kept in Long so they stay non-negative. equals, hashCode and
 * toString are overridden so that two headers with the same payload bytes compare equal and print
 * those bytes.
 */
package com.CalreZa.KLNEKit.TUN.Packet

data class KLTCPHeader(
    val sourcePort: Int,
    val destinationPort: Int,
    val sequenceNumber: Long,
    val acknowledgementNumber: Long,
    val headerLength: Int,
    val flags: Int,
    val windowSize: Int,
    val payload: ByteArray
) {

    // Payload is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KLTCPHeader) return false
        return sourcePort == other.sourcePort &&
                destinationPort == other.destinationPort &&
                sequenceNumber == other.sequenceNumber &&
                acknowledgementNumber == other.acknowledgementNumber &&
                headerLength == other.headerLength &&
                flags == other.flags &&
                windowSize == other.windowSize &&
                payload.contentEquals(other.payload)
    }

    /**
     * Mixes each field with the multiply-by-31 scheme and uses contentHashCode for the payload, so
     * headers that are equal by equals also hash alike.
     */
    override fun hashCode(): Int {
        var result = sourcePort
        result = 31 * result + destinationPort
        result = 31 * result + sequenceNumber.hashCode()
        result = 31 * result + acknowledgementNumber.hashCode()
        result = 31 * result + headerLength
        result = 31 * result + flags
        result = 31 * result + windowSize
        result = 31 * result + payload.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "KLTCPHeader(" +
                "sourcePort=$sourcePort," +
                " destinationPort=$destinationPort," +
                " sequenceNumber=$sequenceNumber," +
                " acknowledgementNumber=$acknowledgementNumber," +
                " headerLength=$headerLength," +
                " flags=$flags," +
                " windowSize=$windowSize," +
                " payload=${payload.contentToString()})"
    }
}
