/*
 * Reports the confirmed IPv6 endpoint together with sock.stunHost6, read at invoke time.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class HandleSTUNResponseV6Info(val ep6: String, val sock: KLTailscaleMagicSock) : () -> String {
    override fun invoke() = "[Tailscale] STUN IPv6 reachability confirmed: $ep6 via ${sock.stunHost6}"
}
