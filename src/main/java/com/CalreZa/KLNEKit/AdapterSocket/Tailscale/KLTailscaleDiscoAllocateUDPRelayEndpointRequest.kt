/*
 * Disco message with type code 8 that carries a list of client disco byte arrays and a generation
 * number.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleDiscoAllocateUDPRelayEndpointRequest(
    val clientDisco: List<ByteArray>,
    val generation: Int,
) : KLTailscaleDiscoMessage() {
    override val type: Int = 8
}
