/*
 * Represents an adapter that never connects: every operation does nothing and it always reports
 * itself cancelled and disconnected, so callers treat it as finished.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket

open class KLFailAdapterSocket : KLAdapterSocket() {

    override fun disconnect() {}

    override fun initInternalSocket() {}

    override fun isCancelled(): Boolean {
        return true
    }

    override fun isDisconnected(): Boolean {
        return true
    }

    override fun openSocket(session: KLConnectSession) {}

    override fun readData() {}

    override fun startAdapter() {}

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {}

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {}

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {}

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {}

    override fun write(data: ByteArray, tag: Int?) {}

    /**
     * The companion is itself an instance, so the class name serves as one shared failing adapter.
     */
    companion object : KLFailAdapterSocket()
}
