/*
 * Holds resolved addresses, their minimum TTL in seconds, and a DNS rcode that defaults to 0.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleDNSAnswers(
    val addresses: List<String>,
    val minTTLSeconds: Long,
    val rcode: Int = 0,
)
