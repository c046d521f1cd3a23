/*
 * Warning for a peer without a completed handshake; the full peerHex is printed, untruncated.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class NoteHandshakeProgressWarning(
    private val peerHex: String
) : () -> String {
    override fun invoke() = "[Tailscale] peer $peerHex has not completed a handshake in 30s"
}
