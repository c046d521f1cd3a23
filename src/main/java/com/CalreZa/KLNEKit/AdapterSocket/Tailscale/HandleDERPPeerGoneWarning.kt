/*
 * DERP peer warning showing at most the first 12 characters of peerHex; shorter keys print whole,
 * followed by state.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class HandleDERPPeerGoneWarning(
    private val region: Int,
    private val peerHex: String,
    val state: String
) : () -> String {
    override fun invoke() = "[Tailscale] DERP relay region=" + region +
            " reports peer=" + peerHex.take(12) + " " + state
}
