package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * An exit-node issue reported for a target and address family.
 */
public data class KLTailscaleExitNodeDiagnostic(
    val target: String,
    val family: KLTailscaleAddressFamily,
    val issue: KLTailscaleExitNodeIssue,
    val message: String,
)
