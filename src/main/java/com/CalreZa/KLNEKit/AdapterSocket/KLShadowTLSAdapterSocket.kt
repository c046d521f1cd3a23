/*
 * Connects to a ShadowTLS server, then runs a SOCKS5 handshake through that wrapped stream to
 * reach the session's target host and port before passing traffic through. openSocket swaps the
 * base TCP socket for a KLShadowTLSSocket that reports back to this adapter. startAdapter needs
 * the session stored by openSocket and sends the greeting. The read and write callbacks then drive
 * the handshake on internalStatus until it reaches Forwarding. socks5Buf and socks5GreetingSent
 * carry the partial reply and the current handshake step across reads.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLShadowTLSSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import java.net.InetAddress

class KLShadowTLSAdapterSocket(
    private val serverHost: String,
    private val serverPort: Int,
    private val password: String,
    private val peerName: String,
    private val fingerprint: String,
    private val skipVerify: Boolean = true
) : KLAdapterSocket() {

    /**
     * States move in declaration order: Connecting in openSocket, SOCKS5 in startAdapter,
     * Forwarding after a successful CONNECT reply.
     */
    enum class InternalStatus { Invalid, Connecting, SOCKS5, Forwarding }

    /**
     * Volatile so that a state set in one callback is seen by callers on other threads, for
     * example the write gate.
     */
    @Volatile
    private var internalStatus: InternalStatus = InternalStatus.Invalid

    /**
     * Holds reply bytes not yet consumed, so a reply split over several reads is put back together
     * here.
     */
    private var socks5Buf = byteArrayOf()
    /**
     * True while the two-byte greeting reply is awaited; sendSOCKS5Connect clears it, so later
     * bytes are parsed as the CONNECT reply.
     */
    private var socks5GreetingSent = false

    override fun openSocket(session: KLConnectSession) {
        if (isCancelled()) return
        this.session = session
        this.status = KLSocketStatus.Connecting
        this.internalStatus = InternalStatus.Connecting

        if (socket == null) {
            initInternalSocket()
        }

        // The base socket is wrapped and the wrapper replaces it in socket, so later reads and
        // writes go through ShadowTLS, and its callbacks come back here.
        val baseSocket = this.socket!!
        this.socket = KLShadowTLSSocket(baseSocket, password, peerName, fingerprint, skipVerify).apply {
            this.delegate = this@KLShadowTLSAdapterSocket
        }
        // Connects to the ShadowTLS server, not to the session target; the target is reached later
        // through SOCKS5.
        this.socket!!.connect(serverHost, serverPort, false, peerName, true, emptyList())
    }

    override fun startAdapter() {
        chosen = true
        val sess = this.session
        // A non-blank host and a positive port are required because sendSOCKS5Connect
        // force-unwraps both; otherwise the adapter warns and disconnects.
        if (sess?.host != null && !sess.host!!.isBlank() && (sess.port ?: 0) > 0) {
            internalStatus = InternalStatus.SOCKS5
            socks5GreetingSent = true
            // Version 5, one method offered, method 0 (no authentication).
            val greeting = byteArrayOf(0x05, 0x01, 0x00)
            // The greeting goes below the forwarding gate of this class's own write.
            super.write(greeting, null)
        } else {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "ShadowTLS: Illegal session" }, level)
            }
            disconnect()
        }
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        // didConnect is reported only while still Connecting, so a connect callback in a later
        // state is ignored.
        if (internalStatus == InternalStatus.Connecting) {
            status = KLSocketStatus.Established
            val manager = KLLogManager
            val level = KLLogLevel.Verbose
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "ShadowTLS adapter established." }, level)
            }
            delegate?.didConnect(this)
        }
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        when (internalStatus) {
            InternalStatus.SOCKS5 -> processSOCKS5Response(data)
            // Reads that arrive in Invalid or Connecting are dropped.
            InternalStatus.Forwarding -> delegate?.didRead(data, this)
            else -> {}
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        when (internalStatus) {
            InternalStatus.SOCKS5 -> {
                // During the handshake, each finished write (greeting or CONNECT) triggers a read
                // for the server's reply.
                socket.read()
            }
            InternalStatus.Forwarding -> delegate?.didWrite(null, this)
            else -> {}
        }
    }

    override fun write(data: ByteArray, tag: Int?) {
        // Outside Forwarding, data from callers is dropped without error, so nothing mixes into
        // the handshake.
        if (internalStatus == InternalStatus.Forwarding) {
            super.write(data, tag)
        }
    }

    private fun processSOCKS5Response(newData: ByteArray) {
        socks5Buf = socks5Buf + newData
        val len = socks5Buf.size

        if (socks5GreetingSent) {
            // The greeting reply is two bytes; with fewer, another read is requested and the
            // buffer is kept.
            if (len < 2) {
                socket?.read()
                return
            }
            val ver = socks5Buf[0].toInt()
            val method = socks5Buf[1].toInt()
            // Only version 5 with method 0 is accepted; for example, 05 FF (no acceptable method)
            // disconnects.
            if (ver != 0x05 || method != 0x00) {
                val manager = KLLogManager
                val level = KLLogLevel.Warning
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "ShadowTLS: SOCKS5 greeting rejected" }, level)
                }
                disconnect()
                return
            }
            // Any bytes past the greeting reply stay buffered as the start of the CONNECT reply.
            socks5Buf = socks5Buf.copyOfRange(2, socks5Buf.size)
            sendSOCKS5Connect()
        } else {
            // Ten bytes is the IPv4 reply size, and it covers index 4 read below.
            if (len < 10) {
                socket?.read()
                return
            }

            // Reply length depends on the bound address type.
            val atyp = socks5Buf[3].toInt() and 0xFF
            // Size is 4 header bytes plus address plus 2 port bytes: IPv4 gives 10 and IPv6 gives
            // 22. For a domain with a length byte of 11, the size is 11 + 7 = 18. Other types give
            // 0, which leads to another read below.
            val expectedRespLen = when (atyp) {
                0x01 -> 10
                0x04 -> 22
                0x03 -> if (socks5Buf.size > 4) {
                    (socks5Buf[4].toInt() and 0xFF) + 7
                } else 0
                else -> 0
            }

            if (expectedRespLen > 0 && socks5Buf.size >= expectedRespLen) {
                val rep = socks5Buf[1].toInt()
                if (rep == 0x00) {
                    // Bytes after the reply are already tunnelled data. They are passed on only
                    // after the state becomes Forwarding and the delegate is told the adapter is
                    // ready.
                    val rest = socks5Buf.copyOfRange(expectedRespLen, socks5Buf.size)
                    socks5Buf = byteArrayOf()
                    internalStatus = InternalStatus.Forwarding
                    delegate?.didBecomeReadyToForward(this)
                    if (rest.isNotEmpty()) delegate?.didRead(rest, this)
                } else {
                    val manager = KLLogManager
                    val level = KLLogLevel.Warning
                    if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                        manager.logFromCaller({ "ShadowTLS: SOCKS5 CONNECT failed REP=${rep and 0xFF}" }, level)
                    }
                    disconnect()
                }
            } else {
                socket?.read()
            }
        }
    }

    private fun sendSOCKS5Connect() {
        socks5GreetingSent = false
        // Safe to unwrap only because startAdapter checked host and port before the handshake
        // began.
        val host = session!!.host!!
        val port = session!!.port!!

        val request = socks5ConnectRequest(host, port)
        super.write(request, null)
    }

    private fun socks5ConnectRequest(host: String, port: Int): ByteArray {
        // Only strings that look like IPv4 or IPv6 literals are parsed. A parse failure gives null
        // and falls through to the domain form.
        val isLiteral = host.matches(Regex("^[0-9.]+$")) || host.contains(':')
        val ip = if (isLiteral) runCatching { InetAddress.getByName(host) }.getOrNull() else null
        if (ip != null && ip.address.size == 4) {
            val req = ByteArray(10)
            req[0] = 0x05
            req[1] = 0x01
            req[2] = 0x00
            req[3] = 0x01
            System.arraycopy(ip.address, 0, req, 4, 4)
            // Port is big-endian, so 443 becomes 0x01, 0xBB.
            req[8] = (port shr 8 and 0xFF).toByte()
            req[9] = (port and 0xFF).toByte()
            return req
        } else if (ip != null) {
            val req = ByteArray(22)
            req[0] = 0x05
            req[1] = 0x01
            req[2] = 0x00
            req[3] = 0x04
            System.arraycopy(ip.address, 0, req, 4, 16)
            req[20] = (port shr 8 and 0xFF).toByte()
            req[21] = (port and 0xFF).toByte()
            return req
        } else {
            // Domain form: one length byte and then the name bytes, so "example.com" gives an
            // 18-byte request.
            val hostBytes = host.toByteArray()
            val req = ByteArray(7 + hostBytes.size)
            req[0] = 0x05
            req[1] = 0x01
            req[2] = 0x00
            req[3] = 0x03
            req[4] = hostBytes.size.toByte()
            System.arraycopy(hostBytes, 0, req, 5, hostBytes.size)
            req[5 + hostBytes.size] = (port shr 8 and 0xFF).toByte()
            req[6 + hostBytes.size] = (port and 0xFF).toByte()
            return req
        }
    }
}
