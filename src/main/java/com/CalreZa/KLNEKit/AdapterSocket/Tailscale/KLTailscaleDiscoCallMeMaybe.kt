/*
 * CallMeMaybe message carrying a list of endpoints. On the wire its body is just those endpoints,
 * 18 bytes each, under type 3.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * Represents a CallMeMaybe discovery message type 3.
 */
data class KLTailscaleDiscoCallMeMaybe(
    val endpoints: List<KLTailscaleDiscoEndpoint>,
) : KLTailscaleDiscoMessage() {
    override val type: Int = 3

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KLTailscaleDiscoCallMeMaybe) return false
        // List equality calls KLTailscaleDiscoEndpoint.equals, so endpoints match by address bytes
        // and port.
        return endpoints == other.endpoints
    }

    override fun hashCode(): Int = endpoints.hashCode()

    override fun toString(): String = "KLTailscaleDiscoCallMeMaybe(endpoints=$endpoints)"
}
