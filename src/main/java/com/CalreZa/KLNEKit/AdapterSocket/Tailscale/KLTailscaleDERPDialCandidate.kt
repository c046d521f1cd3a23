/*
 * Holds one dial target: connect host, TLS name, and port.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleDERPDialCandidate(
    val host: String,
    val tlsName: String,
    val port: Int,
)
