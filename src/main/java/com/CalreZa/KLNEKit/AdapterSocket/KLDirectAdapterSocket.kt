/*
 * Connects a plain TCP socket straight to the requested destination and passes reads and write
 * completions to the delegate after the base class has handled them.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLMITMManager
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket

class KLDirectAdapterSocket : KLAdapterSocket() {
    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)

        if (isCancelled()) {
            return
        }

        // The resolved address is preferred, while the original host name travels with the MITM
        // setting and the global certificate-skip flag.
        socket!!.connect(session.ipAddress ?: session.host!!, session.port!!, session.mitm, session.host,
            KLMITMManager.skipServerCertVerify)
    }

    override fun startAdapter() {
        chosen = true
        delegate?.didBecomeReadyToForward(this)
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        super.tcpSocketDidRead(socket, data)
        delegate?.didRead(data, this)
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        super.tcpSocketDidWrite(socket, length, tag)
        delegate?.didWrite(null, this)
    }
}
