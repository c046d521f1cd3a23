/*
 * Result of KLTailscaleDisco.decode: the parsed message paired with the sender's 32-byte disco
 * public key taken from the packet header.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleDiscoDecoded(
    val message: KLTailscaleDiscoMessage,
    val senderDiscoPub: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KLTailscaleDiscoDecoded) return false
        // The key is compared by content, not by reference, so separately copied keys with the
        // same bytes match.
        return message == other.message && senderDiscoPub.contentEquals(other.senderDiscoPub)
    }

    override fun hashCode(): Int {
        var result = message.hashCode()
        result = 31 * result + senderDiscoPub.contentHashCode()
        return result
    }

    override fun toString(): String =
        "KLTailscaleDiscoDecoded(message=$message, senderDiscoPub=${senderDiscoPub.contentToString()})"
}
