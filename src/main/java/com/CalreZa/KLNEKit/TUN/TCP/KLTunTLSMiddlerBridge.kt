/*
 * Sets out what a TLS interception bridge for one TUN TCP connection must do. A Factory builds it
 * from Parameters, and the connection then passes it the forward socket, the client and server
 * bytes, and write completions.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Record.KLProxySocketRecord
import com.CalreZa.KLNEKit.SSL.KLTUNTLSMiddler

interface KLTunTLSMiddlerBridge {
    data class Parameters(
        val clientSocket: KLTCPBaseSocket,
        val peerName: String,
        val skipVerify: Boolean,
        val session: KLConnectSession?,
        val record: KLProxySocketRecord,
        val tunnelId: Int?,
        val shouldDump: Boolean,
        val delegate: KLTUNTLSMiddler.KLTUNTLSMiddlerDelegate
    )

    fun interface Factory {
        fun create(parameters: Parameters): KLTunTLSMiddlerBridge
    }

    fun connectForwardSocket(socket: KLSocket)

    fun startInterception()

    fun receiveClientData(data: ByteArray)

    fun receiveServerData(data: ByteArray)

    fun didWriteToClient()

    /**
     * forwardDidWrite and upstreamDidClose do nothing by default, and upstreamDidClose reports
     * false, so an implementation overrides them only if it reacts to those events.
     */
    fun forwardDidWrite() = Unit

    fun upstreamDidClose(): Boolean = false

    fun close()
}
