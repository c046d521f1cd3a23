/*
 * Ping message holding a 12-byte transaction ID and an optional 32-byte node key, which the
 * encoder appends only when it is non-null.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * Represents a Ping discovery message type 1.
 */
data class KLTailscaleDiscoPing(
    val txID: ByteArray,
    val nodeKey: ByteArray? = null,
) : KLTailscaleDiscoMessage() {
    override val type: Int = 1

    override fun equals(other: Any?): Boolean {
        // Only txID takes part in equality and hash, so pings that differ only in nodeKey compare
        // equal.
        if (other !is KLTailscaleDiscoPing) return false
        return txID.contentEquals(other.txID)
    }

    override fun hashCode(): Int = txID.contentHashCode()

    override fun toString(): String =
        "KLTailscaleDiscoPing(txID=${txID.contentToString()}, nodeKey=${nodeKey.contentToString()})"
}
