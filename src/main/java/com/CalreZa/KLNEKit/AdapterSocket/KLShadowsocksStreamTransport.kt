package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate

/**
 * The byte-stream carriers a Shadowsocks relay can be wrapped in.
 */
interface KLShadowsocksStreamTransport {

    val peerName: String

    val skipVerify: Boolean

    /**
     * Wrap fresh TCP to the relay, with the given delegate on the returned socket.
     */
    fun socketWrapping(socket: KLTCPBaseSocket, delegate: KLTCPSocketDelegate): Wrapped

    class Wrapped(
        val socket: KLTCPBaseSocket,

        val platformTLS: Boolean
    )

    companion object {

        /**
         * ShadowTLS wins when it is configured; otherwise the WebSocket
         * transport is tried.
         */
        fun fromOptions(options: KLPolicyTransferOptions?, serverHost: String?): KLShadowsocksStreamTransport? =
            KLShadowsocksShadowTLSTransport.fromOptions(options, serverHost)
                ?: KLShadowsocksWebSocketTransport.fromOptions(options, serverHost)
    }
}
