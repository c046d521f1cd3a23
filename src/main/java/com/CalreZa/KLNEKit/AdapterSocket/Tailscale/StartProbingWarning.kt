/*
 * Warning naming the peer and relay tags of a CallMeMaybe that was dropped.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class StartProbingWarning(private val peerTag: String, private val relayTag: String) : () -> String {
    override fun invoke(): String = "[Tailscale] CallMeMaybe dropped peer=$peerTag relay=$relayTag"
}
