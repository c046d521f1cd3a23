/*
 * Callbacks through which the allocator sends encoded requests and reports stored endpoints.
 * Returning true from sendDiscoPayload marks the generation pending.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

interface KLTailscaleRelayAllocatorDelegate {
    fun sendDiscoPayload(
        allocator: KLTailscaleRelayAllocator,
        payload: ByteArray,
        candidate: KLTailscaleRelayCandidate
    ): Boolean

    fun didAllocateEndpoint(
        allocator: KLTailscaleRelayAllocator,
        endpoint: KLTailscaleDiscoUDPRelayEndpoint,
        peerNodeKeyHex: String
    ) {}
}
