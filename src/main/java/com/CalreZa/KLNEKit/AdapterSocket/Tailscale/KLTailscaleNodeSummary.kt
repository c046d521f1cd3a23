/*
 * Immutable per-node record of identity, addresses, online state, last-seen value and exit-node
 * offer.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleNodeSummary(
    val nodeID: Long,
    val name: String,
    val hostName: String,
    val addresses: List<String>,
    val online: Boolean,
    val lastSeen: Long,
    val offersExitNode: Boolean,
)
