package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import ki.n_2

internal class HandleDERPPeerGoneWarning(
    private val region: Int,
    private val peerHex: String,
    val state: String
) : () -> String {
    /**
     * The state text is appended unchanged after the peer, separated by one space.
     */
    override fun invoke() = "[Tailscale] DERP relay region=" + region +
            " reports peer=" + n_2.r0(12, peerHex) + " " + state
}
