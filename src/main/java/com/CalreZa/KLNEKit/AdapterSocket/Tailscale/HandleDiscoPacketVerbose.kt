package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import ki.n_2

internal class HandleDiscoPacketVerbose(
    private val e: KLTailscaleMagicSock.PeerEntry,
    private val msg: KLTailscaleDiscoMessage
) : () -> String {
    override fun invoke(): String {
        // Precondition: msg must be a KLTailscaleDiscoCallMeMaybe, or this cast throws
        // ClassCastException.
        val eps = (msg as KLTailscaleDiscoCallMeMaybe).endpoints
        return "[Tailscale] disco CallMeMaybe received peer=" +
                n_2.r0(12, e.nodeKeyHex) +
                " endpoints=" + eps.size
    }
}
