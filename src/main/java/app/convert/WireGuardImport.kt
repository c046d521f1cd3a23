package app.convert

/**
 * The node name of a WireGuard import and the networks routed to it: the node's AllowedIPs as
 * CIDRs, the same list that shapes the generated rules, or null when the node takes all traffic.
 */
data class WireGuardImport(val nodeName: String, val routedNetworks: List<String>?)
