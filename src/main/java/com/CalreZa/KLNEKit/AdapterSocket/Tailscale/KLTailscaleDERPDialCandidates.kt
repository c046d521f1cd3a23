/*
 * Builds an ordered, deduplicated list of at most six DERP dial targets from a primary host, two
 * region dialable hosts and the region's nodes. Every target passes through the local add helper,
 * which drops null or blank hosts, blank TLS names, nonpositive ports, repeats of a host and port
 * pair, and anything past the cap. Because the cap drops later additions, the order of the add
 * calls decides priority.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal const val MAX_DERP_DIAL_CANDIDATES = 6

internal fun buildKLTailscaleDERPDialCandidates(
    primaryHost: String,
    regionDialableHost1: String?,
    regionDialableHost2: String?,
    port: Int,
    region: KLTailscaleDERPRegion?,
    insecure: Boolean,
): List<KLTailscaleDERPDialCandidate> {
    val candidates = mutableListOf<KLTailscaleDERPDialCandidate>()

    fun add(host: String?, tlsName: String, candidatePort: Int) {
        if (host.isNullOrBlank() || tlsName.isBlank() || candidatePort <= 0) return
        if (candidates.size >= MAX_DERP_DIAL_CANDIDATES) return
        // Repeats are matched on host and port only, so the first TLS name recorded for a host
        // wins.
        if (candidates.any { it.host == host && it.port == candidatePort }) return
        candidates.add(KLTailscaleDERPDialCandidate(host = host, tlsName = tlsName, port = candidatePort))
    }

    if (regionDialableHost1 != primaryHost) {
        add(regionDialableHost1, primaryHost, port)
    }
    if (regionDialableHost2 != primaryHost) {
        add(regionDialableHost2, primaryHost, port)
    }

    // A node qualifies only if its insecureForTests flag equals the insecure argument; a bare name
    // with no dot or colon passes only for test nodes.
    val eligibleNodes = (region?.nodes ?: emptyList()).filter { node ->
        !node.stunOnly &&
            node.hostName.isNotBlank() &&
            node.hostName != primaryHost &&
            (node.insecureForTests || !node.hostName.isBareDERPHost()) &&
            insecure != node.insecureForTests
    }

    // Node IPs first, then the primary host, then the node host names.
    eligibleNodes.forEach { node ->
        val candidatePort = node.derpPort.takeIf { it > 0 } ?: if (node.insecureForTests) 80 else 443
        // A node with derpPort 0 falls back to 443, or to 80 for a test node.
        add(node.ipv4, node.hostName, candidatePort)
        add(node.ipv6, node.hostName, candidatePort)
    }
    add(primaryHost, primaryHost, port)
    eligibleNodes.forEach { node ->
        val candidatePort = node.derpPort.takeIf { it > 0 } ?: if (node.insecureForTests) 80 else 443
        add(node.hostName, node.hostName, candidatePort)
    }

    return candidates
}

private fun String.isBareDERPHost(): Boolean =
    ':' !in this && '.' !in this
