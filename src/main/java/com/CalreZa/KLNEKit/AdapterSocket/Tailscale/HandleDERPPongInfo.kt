/*
 * RTT jump message; toLong truncates both values toward zero, so 41.9 ms prints as 41 ms.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class HandleDERPPongInfo(
    private val rtt: Double,
    private val previous: Double
) : () -> String {
    override fun invoke() =
        "[Tailscale] DERP home relay RTT jumped to ${rtt.toLong()} ms (was ${previous.toLong()} ms)"
}
