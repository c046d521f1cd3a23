/*
 * Type 7 message wrapping one relay endpoint, which forms its whole wire body.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * Represents a CallMeMaybeVia discovery message type 7.
 */
data class KLTailscaleDiscoCallMeMaybeVia(
    val endpoint: KLTailscaleDiscoUDPRelayEndpoint,
) : KLTailscaleDiscoMessage() {
    override val type: Int = 7

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KLTailscaleDiscoCallMeMaybeVia) return false
        // Equality and hash delegate entirely to the wrapped endpoint's own equals and hashCode.
        return endpoint == other.endpoint
    }

    override fun hashCode(): Int = endpoint.hashCode()

    override fun toString(): String = "KLTailscaleDiscoCallMeMaybeVia(endpoint=$endpoint)"
}
