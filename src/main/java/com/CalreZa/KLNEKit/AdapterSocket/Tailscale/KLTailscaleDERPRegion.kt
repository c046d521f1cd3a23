/*
 * Describes one DERP region's nodes and picks one node for relaying and one for STUN probes,
 * rotating the STUN probes by wave number. A region flagged noMeasureNoHome gives no STUN nodes
 * and cannot be a home region.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

class KLTailscaleDERPRegion(
    val regionID: Int,
    val regionCode: String,
    val regionName: String,
    val nodes: List<KLTailscaleDERPNode>,
    val noMeasureNoHome: Boolean = false,
) {
    fun preferredDERPNode(): KLTailscaleDERPNode? =
        nodes.firstOrNull { !it.stunOnly && it.hostName.isNotEmpty() }

    fun preferredSTUNNode(): KLTailscaleDERPNode? =
        stunNodeForWave(0)

    fun eligibleSTUNNodes(): List<KLTailscaleDERPNode> {
        if (noMeasureNoHome) return emptyList()
        val stunCapable = nodes.filter { (it.ipv4?.isNotEmpty() == true || it.ipv6?.isNotEmpty() == true) && it.stunPort >= 0 }
        // STUN-only nodes with an address come first, then relay nodes. If no node has an address,
        // relay nodes with a host name are used instead.
        val primary = stunCapable.filter { it.stunOnly } + stunCapable.filter { !it.stunOnly }
        if (primary.isNotEmpty()) return primary
        return nodes.filter { it.stunPort >= 0 && !it.stunOnly && it.hostName.isNotEmpty() }
    }

    fun stunNodeForWave(wave: Int): KLTailscaleDERPNode? {
        val candidates = eligibleSTUNNodes()
        if (candidates.isEmpty()) return null
        // floorMod keeps negative waves in range: wave -1 with 3 candidates gives index 2.
        val index = Math.floorMod(wave, candidates.size)
        return candidates[index]
    }

    fun selectableAsHome(): Boolean = !noMeasureNoHome && preferredDERPNode() != null
}
