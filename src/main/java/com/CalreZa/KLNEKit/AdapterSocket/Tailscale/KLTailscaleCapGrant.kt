/*
 * Pairs a set of capability names with a list of destination prefixes, compared by value.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleCapGrant(
    val capabilities: Set<String>,
    val dstPrefixes: List<KLTailscaleFilterPrefix>
)
