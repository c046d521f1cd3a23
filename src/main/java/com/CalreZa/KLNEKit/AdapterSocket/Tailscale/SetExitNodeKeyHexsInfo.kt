/*
 * Exit-node pre-warm info, printing the key's first 12 characters and the peer's homeDERP value.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class SetExitNodeKeyHexsInfo(val hex: String, private val current: KLTailscaleMagicSock.PeerEntry) : () -> String {
    override fun invoke(): String = "[Tailscale] pre-warming exit node ${hex.take(12)} (homeDERP=${current.homeDERP})"
}
