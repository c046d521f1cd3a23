/*
 * Callback contract for the UDP tunnel: implementers must supply didReceive, while fillRelayClient
 * does nothing by default.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP

import com.CalreZa.KLNEKit.Network.KLConnectSession

interface KLUDPTunnelManagerDelegate {
    fun didReceive(data: ByteArray, fromHost: String, fromPort: Int, toHost: String, toPort: Int)
    fun fillRelayClient(relayPort: Int, session: KLConnectSession) {}
}
