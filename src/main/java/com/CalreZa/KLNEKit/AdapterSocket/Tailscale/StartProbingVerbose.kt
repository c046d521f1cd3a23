/*
 * Verbose CallMeMaybe-sent line; only the count of ourEps is printed, not the endpoints
 * themselves.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class StartProbingVerbose(private val peerTag: String, val ourEps: List<String>, private val relayTag: String) : () -> String {
    override fun invoke(): String = "[Tailscale] CallMeMaybe sent peer=$peerTag endpoints=${ourEps.size} relay=$relayTag"
}
