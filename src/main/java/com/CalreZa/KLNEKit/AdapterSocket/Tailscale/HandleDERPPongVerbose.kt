/*
 * Verbose home relay RTT line; toLong truncates, so 12.7 prints as 12.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class HandleDERPPongVerbose(private val rtt: Double) : () -> String {
    override fun invoke() = "[Tailscale] DERP home relay RTT ${rtt.toLong()} ms"
}
