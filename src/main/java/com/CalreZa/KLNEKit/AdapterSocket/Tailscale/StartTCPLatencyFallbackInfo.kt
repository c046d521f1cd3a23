/*
 * Fallback info line; only the size of candidates is used, so their element type never matters.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class StartTCPLatencyFallbackInfo(private val candidates: List<*>) : () -> String {
    override fun invoke(): String = "[Tailscale] DERP TCP latency fallback probing ${candidates.size} regions (UDP blocked)"
}
