/*
 * Pong message echoing a ping's 12-byte transaction ID and reporting the source address and port.
 * srcIPv4 renders that address as dotted text when it is in IPv4-mapped form.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * Represents a Pong discovery message type 2.
 */
data class KLTailscaleDiscoPong(
    val txID: ByteArray,
    val srcIP: ByteArray,
    val srcPort: Int,
) : KLTailscaleDiscoMessage() {
    override val type: Int = 2

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KLTailscaleDiscoPong) return false
        // All three fields count, with the byte arrays compared by content.
        return txID.contentEquals(other.txID) &&
                srcIP.contentEquals(other.srcIP) &&
                srcPort == other.srcPort
    }

    override fun hashCode(): Int {
        var result = txID.contentHashCode()
        result = 31 * result + srcIP.contentHashCode()
        result = 31 * result + srcPort.hashCode()
        return result
    }

    // Returns the dotted IPv4 address if srcIP is an IPv4-mapped IPv6 address (::ffff:a.b.c.d), else null.
    fun srcIPv4(): String? {
        val b = srcIP
        if (b.size != 16) return null
        // Bytes 0 to 9 must be zero and bytes 10 and 11 must be 0xFF, the ::ffff: prefix
        // writeAddrPort creates for 4-byte addresses.
        for (i in 0..9) {
            if (b[i] != 0.toByte()) return null
        }
        if (b[10] != 0xFF.toByte() || b[11] != 0xFF.toByte()) return null
        // toUByte keeps bytes above 127 positive, so a stored 0xC0 prints as 192, not -64.
        return "${b[12].toUByte()}.${b[13].toUByte()}.${b[14].toUByte()}.${b[15].toUByte()}"
    }

    override fun toString(): String =
        "KLTailscaleDiscoPong(txID=${txID.contentToString()}, srcIP=${srcIP.contentToString()}, srcPort=$srcPort)"
}
