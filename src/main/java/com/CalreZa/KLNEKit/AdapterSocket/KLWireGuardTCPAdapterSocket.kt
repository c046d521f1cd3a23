/*
 * Adapts a TCP socket that runs inside a WireGuard tunnel to the KLAdapterSocket interface. The
 * adapter owns one KLWireGuardTCPSocket and registers itself as that socket's delegate. Each event
 * from the socket is passed on to the adapter's own delegate with the adapter as the source, and
 * read and write byte counts are recorded along the way. openSocket checks the destination against
 * allowedDestinations and starts the tunnel if it is not running; only then does it connect.
 * Inbound tunnel packets go straight to the TCP socket, and startAdapter signals readiness only
 * after didConnect has marked the adapter Established.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardAllowedDestinations
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardTCPSocket
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardTunnel
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus

/**
 * A wrapper for tunnel socket over WireGuard using lwIP virtual stack.
 *
 * Uses lwIP to create a TCP stack for Packet Tunnel
 * and uses KLWireGuardTCPSocket to connect to remote.
 */
open class KLWireGuardTCPAdapterSocket(
    private val tunnel: KLWireGuardTunnel,
    private val address: String = "10.0.0.2",
    private val mtu: Int = 1420,
    factory: ((KLWireGuardTunnel, String, Int) -> KLWireGuardTCPSocket?)? = null,
    private val ipv6Address: String? = null,
) : KLAdapterSocket(), KLSocketDelegate {

    /**
     * When a factory is given, it receives tunnel, address and mtu but not ipv6Address; only the
     * default construction passes ipv6Address through.
     */
    private val tcpSocket: KLWireGuardTCPSocket =
        factory?.invoke(tunnel, address, mtu)
            ?: KLWireGuardTCPSocket(tunnel, address, ipv6Address, mtu)

    /**
     * openSocket checks each connection target against this, so assign it before openSocket to
     * restrict destinations.
     */
    var allowedDestinations: KLWireGuardAllowedDestinations =
        KLWireGuardAllowedDestinations.compile(null)

    /**
     * Registering as delegate routes every TCP socket event through the relays below, and the base
     * socket stays null because all I/O goes through tcpSocket.
     */
    init {
        tcpSocket.delegate = this
        socket = null
    }

    open fun canReceivePacketFromTunnel(packet: ByteArray): Boolean =
        tcpSocket.canReceivePacketFromTunnel(packet)

    /** Memory statistics of the underlying TCP socket. */
    fun debugTCPMemoryStats(): Map<String, Long> = tcpSocket.debugTCPMemoryStats()

    // KLSocketDelegate
    override fun didBecomeReadyToForward(socket: KLSocket) {
        delegate?.didBecomeReadyToForward(this)
    }

    override fun didConnect(socket: KLSocket) {
        status = KLSocketStatus.Established
        delegate?.didConnect(this)
    }

    override fun didDisconnect(socket: KLSocket) {
        status = KLSocketStatus.Closed
        delegate?.didDisconnect(this)
    }

    override fun didRead(data: ByteArray, from: KLSocket) {
        // Reads are counted with isWrite false before the data is forwarded.
        delegate?.recordDataLength(data.size.toLong(), false)
        delegate?.didRead(data, this)
    }

    override fun didReceive(session: KLConnectSession, from: KLSocket) {
        delegate?.didReceive(session, this)
    }

    override fun didWrite(data: ByteArray?, socket: KLSocket) {
        // A write reported with null data is recorded as 0 bytes.
        delegate?.recordDataLength(data?.size?.toLong() ?: 0L, true)
        delegate?.didWrite(data, this)
    }

    override fun disconnect() {
        // Status becomes Disconnecting here and changes to Closed only when tcpSocket reports
        // didDisconnect.
        if (isCancelled()) return
        status = KLSocketStatus.Disconnecting
        tcpSocket.disconnect()
        super.disconnect()
    }

    override val sourceAddressIsInsideTunnel: Boolean
        get() = true

    override val sourceIPAddress: String?
        get() = tcpSocket.sourceIPAddress

    override val supportsUnderlyingProxy: Boolean
        get() = false

    override fun initInternalSocket() {
        socket = null
    }

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)

        if (isCancelled()) return

        // An empty ipAddress falls back to host, so ipAddress "" with host "example.org" targets
        // "example.org".
        val target = session.ipAddress?.takeIf { it.isNotEmpty() } ?: session.host
        if (!allowedDestinations.carries(target)) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "WireGuard peer does not carry ${KLLogManager.redactedString(target, 64)} (allowed-ips); the connection was refused"
                }, level)
            }
            status = KLSocketStatus.Closed
            delegate?.didDisconnect(this)
            return
        }

        // The tunnel is started lazily, and the second check turns a failed start into the same
        // Closed-plus-didDisconnect refusal as an allowed-ips rejection.
        if (!tunnel.isRunning()) {
            tunnel.start()
        }

        // Verify that the tunnel actually started
        if (!tunnel.isRunning()) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "WireGuard TCP adapter failed to start tunnel before TCP connect."
                }, level)
            }
            status = KLSocketStatus.Closed
            delegate?.didDisconnect(this)
            return
        }

        // Name and session are copied onto tcpSocket before the connect so its callbacks and logs
        // carry them.
        tcpSocket.name = name
        tcpSocket.session = session

        // With no target or no port, the method returns without changing status or notifying the
        // delegate.
        val host = target ?: return
        val port = session.port ?: return
        tcpSocket.connectTo(host, port)
    }

    override fun readData() {
        if (isCancelled()) return
        tcpSocket.readData()
    }

    open fun receivePacketFromTunnel(packet: ByteArray) {
        tcpSocket.receivePacketFromTunnel(packet)
    }

    override fun recordDataLength(length: Long, isWrite: Boolean) {
        delegate?.recordDataLength(length, isWrite)
    }

    override fun startAdapter() {
        // Established is set only by didConnect, so a call that arrives before the TCP handshake
        // completes is logged and dropped.
        if (status != KLSocketStatus.Established) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "WireGuard TCP adapter start ignored before lwIP TCP connection established."
                }, level)
            }
            return
        }
        // chosen is set only on the path that also reports readiness to the delegate.
        chosen = true
        val level = KLLogLevel.Verbose
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "WireGuard TCP adapter socket ready." }, level)
        }
        delegate?.didBecomeReadyToForward(this)
    }

    override fun write(data: ByteArray, tag: Int?) {
        // After cancellation, writes are dropped silently and never reach tcpSocket.
        if (isCancelled()) return
        tcpSocket.write(data, tag)
    }
}
