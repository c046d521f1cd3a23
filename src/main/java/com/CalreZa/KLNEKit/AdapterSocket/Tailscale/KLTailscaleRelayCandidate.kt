/*
 * Picks the peers in a netmap snapshot that can act as relay targets and keeps each one's node
 * key, disco key and home DERP region. The candidate list is built in one pass over the snapshot's
 * peers.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleRelayCandidate(
    val nodeKeyHex: String,
    val discoKeyHex: String,
    val homeDERPRegion: Int,
) {
    companion object {
        fun candidatesFromSnapshot(snapshot: KLTailscaleNetmapSnapshot): List<KLTailscaleRelayCandidate> {
            // Without a packet filter or our own addresses no peer can be checked, so the result
            // is empty.
            val packetFilter = snapshot.packetFilter ?: return emptyList()
            if (snapshot.selfAddresses.isEmpty()) {
                return emptyList()
            }
            val results = mutableListOf<KLTailscaleRelayCandidate>()
            for (peer in snapshot.peers.values) {
                // Peers below this capability version are skipped.
                if (peer.capVer < KLTailscaleRelayKt.KLTailscaleRelayCapabilityVersion) {
                    continue
                }
                if (peer.nodeKeyHex.isEmpty() || peer.discoKeyHex.isEmpty()) {
                    continue
                }
                if (peer.addresses.isEmpty()) {
                    continue
                }
                // A peer qualifies if the packet filter grants the relay-target capability for any
                // of its addresses paired with any of our addresses.
                val relayable = peer.addresses.any { remote ->
                    snapshot.selfAddresses.any { local ->
                        packetFilter.grantsCapability("tailscale.com/cap/relay-target", remote, local)
                    }
                }
                if (!relayable) {
                    continue
                }
                // A missing home DERP region is stored as 0, and results keep the iteration order
                // of snapshot.peers.
                results.add(
                    KLTailscaleRelayCandidate(
                        nodeKeyHex = peer.nodeKeyHex,
                        discoKeyHex = peer.discoKeyHex,
                        homeDERPRegion = peer.homeDERP ?: 0,
                    ),
                )
            }
            return results
        }
    }
}
