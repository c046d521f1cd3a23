package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.net.InetAddress

/**
 * Build the public-endpoint collision report for a parsed [snapshot]: every endpoint literal
 * that is advertised by more than one node.
 *
 * Only globally-routable IPv4 and IPv6 endpoints are considered.
 */
public fun duplicateAdvertisedPublicEndpoints(
    snapshot: KLTailscaleNetmapSnapshot,
): List<KLTailscalePublicEndpointCollision> {
    // Remember only the node that first advertised each globally-routable endpoint literal.
    data class Advertiser(val nodeID: Long, val name: String)

    val firstAdvertisedEndpoint = mutableMapOf<String, Advertiser>()
    val collisions = mutableListOf<KLTailscalePublicEndpointCollision>()
    // Sorting by nodeID then key makes the reported first advertiser independent of map iteration
    // order.
    val peers = snapshot.peers.values
        .sortedWith(compareBy<KLTailscalePeerInfo> { it.nodeID }.thenBy { it.nodeKeyHex })
    for (peer in peers) {
        val label = peer.name.takeIf { it.isNotEmpty() }
            ?: peer.nodeKeyHex.take(8).ifEmpty { "<unknown>" }
        val seenEndpoints = mutableSetOf<String>()
        for (endpoint in peer.endpoints) {
            val host = tailscaleEndpointHost(endpoint) ?: continue
            if (!tailscaleEndpointHostIsGloballyRoutable(host)) continue
            // A node listing the same endpoint twice is counted once, so it never collides with
            // itself.
            if (!seenEndpoints.add(endpoint)) continue
            val first = firstAdvertisedEndpoint[endpoint]
            if (first == null) {
                firstAdvertisedEndpoint[endpoint] = Advertiser(peer.nodeID, label)
            } else if (first.nodeID != peer.nodeID) {
                // Each later advertiser is paired with the first one, so three advertisers give
                // two entries.
                collisions += KLTailscalePublicEndpointCollision(
                    endpoint,
                    first.name,
                    label,
                )
            }
        }
    }
    return collisions
}

private fun tailscaleEndpointHost(endpoint: String): String? {
    if (endpoint.isEmpty()) return null
    if (endpoint.startsWith('[')) {
        val end = endpoint.indexOf(']')
        // At least one character must sit between the brackets; "[::1]:41641" yields "::1".
        return if (end >= 2) endpoint.substring(1, end) else null
    }
    val colon = endpoint.lastIndexOf(':')
    return if (colon <= 0) null else endpoint.substring(0, colon)
}

private fun tailscaleEndpointHostIsGloballyRoutable(host: String): Boolean {
    val ipv4Parts = host.split('.')
    val ipv4 = if (ipv4Parts.size == 4) {
        // Any non-numeric part ends the whole check with false.
        ipv4Parts.map { part -> part.toIntOrNull() ?: return false }
            .takeIf { parts -> parts.all { it in 0..255 } }
    } else null
    if (ipv4 != null) {
        val first = ipv4[0]
        val second = ipv4[1]
        return !(
            first == 0 ||
                first == 10 ||
                first == 127 ||
                (first == 100 && second in 64..127) || // RFC6598 shared address space
                (first == 169 && second == 254) || // link-local/APIPA
                (first == 172 && second in 16..31) ||
                (first == 192 && second == 168) ||
                first >= 224
            )
    }
    // Hostnames stop here, before InetAddress could resolve them by DNS.
    if (':' !in host) return false
    val zone = host.substringBefore('%')
    val bytes = runCatching { InetAddress.getByName(zone).address }.getOrNull()
        ?: return false
    if (bytes.size != 16) return false
    // Global unicast means the top three bits are 001, so the first byte is 0x20 through 0x3f.
    val first = bytes[0].toInt() and 0xff
    // IPv6 global unicast (2000::/3)
    return (first and 0xe0) == 0x20
}

/**
 * Map an auth failure code to the failure report shown to the user. Returns null for codes that
 * should fall through to generic error surfaces.
 */
internal fun tailscaleAuthFailureReportForCode(code: Int): KLTailscaleAuthFailureReport? =
    when (code) {
        31, 33 -> KLTailscaleAuthFailureReport(
            "authKeyRejected",
            "Auth key rejected",
        )
        34 -> KLTailscaleAuthFailureReport(
            "authNodeKeyExpired",
            "Node key expired",
        )
        35 -> KLTailscaleAuthFailureReport(
            "authInteractiveLoginRequired",
            "Interactive login required",
        )
        36 -> KLTailscaleAuthFailureReport(
            "authNotAuthorized",
            "Node not authorized",
        )
        else -> null
    }
