/*
 * Outcome of a probe: the node summaries it returned, or the error that stopped it.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

sealed interface KLTailscaleProbeResult {
    data class Success(val nodes: List<KLTailscaleNodeSummary>) : KLTailscaleProbeResult
    data class Failure(val error: Throwable) : KLTailscaleProbeResult
}
