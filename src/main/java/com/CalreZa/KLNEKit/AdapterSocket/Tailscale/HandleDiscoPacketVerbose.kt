/*
 * Builds the CallMeMaybe receipt line with a 12-character peer key prefix and the endpoint count;
 * msg must be a KLTailscaleDiscoCallMeMaybe, or the cast throws when the text is built.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class HandleDiscoPacketVerbose(
    private val peer: KLTailscaleMagicSock.PeerEntry,
    private val msg: KLTailscaleDiscoMessage
) : () -> String {
    override fun invoke(): String {
        val eps = (msg as KLTailscaleDiscoCallMeMaybe).endpoints
        return "[Tailscale] disco CallMeMaybe received peer=" +
                peer.nodeKeyHex.take(12) +
                " endpoints=" + eps.size
    }
}
