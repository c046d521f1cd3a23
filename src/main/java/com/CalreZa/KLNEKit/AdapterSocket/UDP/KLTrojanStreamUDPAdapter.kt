/*
 * Stream UDP adapter in which each flow's stream is a KLTrojanUDPStream. It is built from the
 * socket builder, the inherited underlying proxy factory and name, and the flow's four address
 * values.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.KLTrojanAdapterSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket

/**
 * Forwards datagrams over Trojan stream connections.
 *
 * [streamSocketBuilder] builds the socket that each flow's stream connects through.
 */
class KLTrojanStreamUDPAdapter(
    private val streamSocketBuilder: () -> KLTrojanAdapterSocket?
) : KLStreamUDPAdapter(LABEL) {

    companion object {
        const val LABEL = "trojan-stream-udp"
    }

    /**
     * This override never returns null, so internalWrite's no-stream branch is not reached here.
     */
    override fun newStreamSocket(
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int
    ): KLStreamUDPStreamSocket {
        return KLTrojanUDPStream(
            streamSocketBuilder,
            underlyingProxyFactory,
            name,
            fromHost,
            fromPort,
            toHost,
            toPort
        )
    }
}
