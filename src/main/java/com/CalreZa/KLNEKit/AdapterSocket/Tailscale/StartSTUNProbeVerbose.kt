/*
 * Verbose failure line for the v6 STUN send; the port is sock.stunPort, read at invoke time.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class StartSTUNProbeVerbose(private val v6Host: String, private val sock: KLTailscaleMagicSock) : () -> String {
    override fun invoke(): String = "[Tailscale] STUN v6 probe send to $v6Host:${sock.stunPort} failed"
}
