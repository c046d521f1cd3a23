/*
 * A Runnable that, by kind, either sends a latency probe if the given state is still current or
 * probes DERP latencies.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

class TailscaleRunnable(
    val state: kotlin.jvm.internal.x_2,
    val magicSock: KLTailscaleMagicSock,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> KLTailscaleMagicSock.sendLatencyProbeIfCurrent(state, magicSock)
            else -> KLTailscaleMagicSock.probeDERPLatencies2(state, magicSock)
        }
    }
}
