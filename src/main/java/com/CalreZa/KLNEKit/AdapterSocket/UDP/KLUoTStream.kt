package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLSessionTransport
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue
import java.io.IOException

/**
 * One forwarded UDP flow carried over UDP-over-TCP.
 *
 * It owns a single stream socket per flow and frames the flow's datagrams
 * onto it with this policy's UoT version:
 * - **v1**: each datagram is framed with its destination.
 * - **other versions**: the stream is opened to the magic address; once it
 *   is ready, a request header carrying the flow's real target is sent,
 *   then the framed datagrams.
 */
class KLUoTStream(
    private val version: Int,
    private val streamSocketBuilder: () -> KLAdapterSocket?,   // builds the underlying stream socket
    private val upstream: KLAdapterFactory?,                    // outer chain hop, if any
    private val policyName: String?,                            // for per-policy diagnostics
    private val fromHost: String,
    private val fromPort: Int,
    private val toHost: String,
    private val toPort: Int
) : KLStreamUDPStreamSocket, KLSocketDelegate {
    private var delegate: KLStreamUDPStreamDelegate? = null

    // The interface is Java: its getters and the delegate setter are written out.
    override fun getFromHost(): String = fromHost
    override fun getFromPort(): Int = fromPort
    override fun getToHost(): String = toHost
    override fun getToPort(): Int = toPort
    override fun getDelegate(): KLStreamUDPStreamDelegate? = delegate
    override fun setDelegate(delegate: KLStreamUDPStreamDelegate?) { this.delegate = delegate }

    private val decoder = KLUoTCodec.Decoder(version)
    private val lock = Any()
    private var adapter: KLAdapterSocket? = null
    private var ready = false                       // request header (if any) already sent
    private var closed = false

    override fun start() {
        val stream = streamSocketBuilder() ?: return fail("the policy could not provide a stream")
        // Chaining a policy-owned stream over an outer policy: configure the
        // real TCP socket the way the TCP chain path configures its adapter.
        if (upstream != null) {
            if (!stream.supportsUnderlyingProxy) return fail("its stream cannot reach the server through " + upstream.name)
            stream.underlyingProxyFactory = upstream
            stream.chainDepth = 0
        }
        stream.name = policyName
        val magic = KLConnectSession()
        magic.transport = KLSessionTransport.TCP
        magic.host = KLUoTCodec.magicAddress(version)
        magic.port = 0
        magic.oriIsIP = false
        // If the flow was closed while the stream was being built, the stream is dropped unopened.
        // The stream is opened under the lock, so a concurrent forceDisconnect runs after it and
        // disconnects it.
        synchronized(lock) {
            if (closed) return
            adapter = stream
            stream.initInternalSocket()
            // The delegate is set before openSocket so that connect, ready and read callbacks from
            // this socket reach this flow.
            stream.delegate = this
            stream.openSocket(magic)
        }
    }

    override fun writeDatagram(data: ByteArray, index: Int): Boolean {
        val a: KLAdapterSocket?
        synchronized(lock) {
            a = if (!closed && ready) adapter else null     // must not write before the request header
        }
        if (a == null) return false
        // If the datagram cannot be encoded, it is dropped and false is returned. The stream stays
        // open for later datagrams.
        val tosend = KLUoTCodec.encodeDatagram(version, data, toHost, toPort) ?: return false
        a.write(tosend, null)
        return true
    }

    override fun forceDisconnect() {
        val a: KLAdapterSocket?
        synchronized(lock) { closed = true; a = adapter; adapter = null }
        a?.delegate = null; a?.disconnect()
    }

    /**
     * Close the flow's single stream with [reason]: detach and disconnect the
     * socket (at most once, guarded by [closed]) and report the terminal state through
     * streamDidClose(this, reason).
     */
    private fun closeWith(reason: Exception?) {
        val socketToClose: KLAdapterSocket?
        synchronized(lock) {
            if (closed) return
            closed = true
            socketToClose = adapter; adapter = null
        }
        // The socket is detached before disconnect so its remaining callbacks no longer reach this
        // flow.
        socketToClose?.delegate = null
        socketToClose?.disconnect()
        delegate?.streamDidClose(this, reason)
    }

    /**
     * Refuse the flow: log a warning, mark the stream closed so no datagram is
     * written any more, and report the failure on the background queue.
     */
    private fun fail(reason: String) {
        val manager = KLLogManager
        val level = KLLogLevel.Warning
        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
            manager.logFromCaller({ "UoT UDP for ${policyName ?: "Shadowsocks"} refuses the flow to $toHost:$toPort: $reason" }, level)
        }
        // The only callers are the early returns in start, before any adapter is stored, so there
        // is no socket to disconnect here.
        synchronized(lock) { closed = true }
        // The close is reported through KLBackgroundQueue rather than directly from start.
        KLBackgroundQueue.dispatch { delegate?.streamDidClose(this, IOException(reason)) }
    }

    override fun recordDataLength(length: Long, isUpload: Boolean) {}

    // ============================================================
    // KLSocketDelegate (driven by the connected underlying socket)
    // ============================================================

    override fun didConnect(socket: KLSocket) {
        (socket as? KLAdapterSocket)?.startAdapter()
    }

    override fun didBecomeReadyToForward(socket: KLSocket) {
        val a: KLAdapterSocket?
        synchronized(lock) { if (closed) return; a = adapter }
        a ?: return
        // Versions other than 1 send the flow's real target in a raw request header
        // before any framed datagram (v1 framed datagrams carry their own address).
        if (version != 1) {
            val header = KLUoTCodec.requestHeader(toHost, toPort)
            // ready is never set on this path, so writeDatagram keeps returning false until the
            // flow is gone.
            if (header == null) { closeWith(IOException("UoT: destination $toHost cannot be written")); return }
            a.write(header, null)
        }
        // ready is set only after the header write, so no framed datagram can precede the header
        // on the stream.
        synchronized(lock) { ready = true }
        delegate?.streamDidBecomeReady(this)
        // Reading starts only once the flow is ready. Each didRead then requests the next read.
        a.readData()
    }

    override fun didRead(data: ByteArray, from: KLSocket) {
        val datagrams: List<ByteArray>
        try {
            // One read may yield no datagram or several.
            datagrams = decoder.append(data)
        } catch (error: IOException) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "UoT UDP for ${policyName ?: "Shadowsocks"}: ${error.message}; closing the flow" }, level)
            }
            // Undecodable stream data ends the whole flow with that error.
            closeWith(error)
            return
        }
        for (item in datagrams) {
            delegate?.streamDidReceiveDatagram(this, item)
        }
        val a: KLAdapterSocket?
        synchronized(lock) { a = if (closed) null else adapter }
        a?.readData()
    }

    override fun didReceive(session: KLConnectSession, socket: KLSocket) {}

    override fun didWrite(data: ByteArray?, socket: KLSocket) {}
    override fun didDisconnect(socket: KLSocket) {
        // The underlying stream dropped while the flow lived: close the flow and
        // report it to the delegate without an error.
        closeWith(null)
    }
}
