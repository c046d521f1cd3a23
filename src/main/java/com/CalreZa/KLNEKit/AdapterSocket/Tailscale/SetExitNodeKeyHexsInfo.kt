package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import ki.n_2

internal class SetExitNodeKeyHexsInfo(val hex: String, private val current: KLTailscaleMagicSock.PeerEntry) : () -> String {
    /**
     * homeDERP is read from the entry at invoke time, not at construction.
     */
    override fun invoke(): String = "[Tailscale] pre-warming exit node ${n_2.r0(12, hex)} (homeDERP=${current.homeDERP})"
}
