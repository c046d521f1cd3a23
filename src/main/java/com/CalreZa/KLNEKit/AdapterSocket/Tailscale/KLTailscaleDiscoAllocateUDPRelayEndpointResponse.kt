/*
 * Disco message with type code 9 that pairs a generation number with a relay endpoint value.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleDiscoAllocateUDPRelayEndpointResponse(
    val generation: Int,
    val endpoint: KLTailscaleDiscoUDPRelayEndpoint,
) : KLTailscaleDiscoMessage() {
    override val type: Int = 9
}
