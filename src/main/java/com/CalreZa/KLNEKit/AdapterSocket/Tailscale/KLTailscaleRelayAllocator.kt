/*
 * Asks candidate relays to allocate relay endpoints for peers, and keeps the endpoint accepted for
 * each peer node key. requestAllocationForPeerNodeKeyHex encodes one allocate request per
 * candidate, stamped with a fresh generation, and passes it to the delegate to send. Each sent
 * generation is recorded in pending against the peer. A reply that arrives through
 * handleDiscoPayload or handleAllocateResponse uses up its pending generation, replaces the stored
 * endpoint if it supersedes it, and then notifies the delegate.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleRelayKt.hexToBytes

class KLTailscaleRelayAllocator(
    private val ourDiscoKeyHex: String,
    private val ourDiscoPriv: ByteArray
) {
    var candidates: List<KLTailscaleRelayCandidate> = emptyList()
    var delegate: KLTailscaleRelayAllocatorDelegate? = null

    private var nextGeneration: Int = 1
    /**
     * Maps each generation awaiting a reply to the peer node key hex it was requested for.
     */
    private val pending: MutableMap<Int, String> = mutableMapOf()
    private val endpoints: MutableMap<String, KLTailscaleDiscoUDPRelayEndpoint> = mutableMapOf()

    fun endpointForPeerNodeKeyHex(peerNodeKeyHex: String): KLTailscaleDiscoUDPRelayEndpoint? {
        if (peerNodeKeyHex.isEmpty()) return null
        return endpoints[peerNodeKeyHex]
    }

    fun forgetPeerNodeKeyHex(peerNodeKeyHex: String) {
        if (peerNodeKeyHex.isEmpty()) return
        endpoints.remove(peerNodeKeyHex)
        // Dropping the pending generations makes later replies for this peer return false rather
        // than re-creating an endpoint.
        pending.entries.removeAll { it.value == peerNodeKeyHex }
    }

    fun requestAllocationForPeerNodeKeyHex(peerNodeKeyHex: String, peerDiscoKeyHex: String): Int {
        if (peerNodeKeyHex.isEmpty() || peerDiscoKeyHex.isEmpty()) return 0
        // The list is read once, so a reassignment during sending does not change this pass.
        val candidatesSnapshot = candidates
        val ourHex = hexToBytes(ourDiscoKeyHex) ?: return 0
        val peerHex = hexToBytes(peerDiscoKeyHex) ?: return 0
        var sent = 0
        for (candidate in candidatesSnapshot) {
            // A candidate with an unparseable key is skipped without using up a generation.
            val transportDiscoKey = hexToBytes(candidate.discoKeyHex) ?: continue

            // Never hand out generation 0.
            val generation = nextGeneration
            nextGeneration += 1
            if (nextGeneration == 0) nextGeneration = 1

            val request = KLTailscaleDiscoAllocateUDPRelayEndpointRequest(
                clientDisco = listOf(ourHex, peerHex),
                generation = generation
            )
            val packet = KLTailscaleDisco.encode(request, ourDiscoPriv, transportDiscoKey)
            // A failed send still uses up a generation but is not tracked. With three candidates
            // and a failed second send, the method returns 2, and generations 1 and 3 are left
            // pending.
            if (delegate?.sendDiscoPayload(this, packet, candidate) == true) {
                pending[generation] = peerNodeKeyHex
                sent += 1
            }
        }
        return sent
    }

    fun handleDiscoPayload(payload: ByteArray, senderDiscoKeyHex: String): Boolean {
        val message = KLTailscaleDisco.decodeInnerPayload(payload) ?: return false
        return if (message is KLTailscaleDiscoAllocateUDPRelayEndpointResponse) {
            handleAllocateResponse(message)
        } else {
            false
        }
    }

    fun handleAllocateResponse(response: KLTailscaleDiscoAllocateUDPRelayEndpointResponse): Boolean {
        // An unknown or already-answered generation returns false, so a duplicate reply is
        // ignored.
        val peerNodeKeyHex = pending.remove(response.generation) ?: return false
        val existing = endpoints[peerNodeKeyHex]
        if (existing != null && !endpointSupersedes(response.endpoint, existing)) {
            return true
        }

        endpoints[peerNodeKeyHex] = response.endpoint
        delegate?.didAllocateEndpoint(this, response.endpoint, peerNodeKeyHex)
        return true
    }

    /**
     * A different server disco key always wins. The same server needs a strictly larger lamportID,
     * so an equal ID keeps the current endpoint.
     */
    private fun endpointSupersedes(
        next: KLTailscaleDiscoUDPRelayEndpoint,
        current: KLTailscaleDiscoUDPRelayEndpoint
    ): Boolean {
        if (!next.serverDisco.contentEquals(current.serverDisco)) return true
        return next.lamportID > current.lamportID
    }
}
