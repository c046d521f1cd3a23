/*
 * Holds per-flow Shadowsocks 2022 UDP state: the hop session, the outgoing packet counter, both
 * session IDs and the replay window.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022UDPHopSession

internal class KLSS2022UDPSession {
    var hop: KLSS2022UDPHopSession? = null
    var packetID: Long = 0
    var serverSessionID: ByteArray? = null
    var clientSessionID: ByteArray = ByteArray(0)
    val replayWindow = KLSS2022ReplayWindow()
}
