package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardAllowedDestinations
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardTunnel
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLMITMManager
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket

/**
 * A `KLAdapterSocket` implementation backed by a single
 * `KLWireGuardTunnel`. Connections go through the enclosed
 * `KLTCPBaseSocket` once the destination is allowed by the peer.
 */
class KLWireGuardAdapterSocket(
    private val tunnel: KLWireGuardTunnel,
) : KLAdapterSocket() {

    /** Destinations the WireGuard peer carries (allowed-ips). */
    var allowedDestinations: KLWireGuardAllowedDestinations =
        KLWireGuardAllowedDestinations.compile(null)

    /**
     * Decides whether a packet from the tunnel belongs to this adapter.
     * This adapter never takes packets from the tunnel.
     */
    fun canReceivePacketFromTunnel(packet: ByteArray, length: Int? = null): Boolean = false

    /**
     * Called by the tunnel dispatcher when a packet arrives for
     * this adapter. Packets are ignored here.
     */
    fun receivePacketFromTunnel(packet: ByteArray) {
    }

    override fun disconnect() {
        super.disconnect()
    }

    /**
     * Force-closes the underlying TCP socket.
     */
    fun forceDisconnect() {
        // Unlike disconnect, this only closes the socket and does not run super.disconnect().
        socket?.close()
    }

    override fun openSocket(session: KLConnectSession) {
        super.openSocket(session)

        // super.openSocket may have cancelled this adapter; stop before any check, tunnel start or
        // connect.
        if (isCancelled()) return

        // An empty ipAddress counts as absent, so the allowed-ips check falls back to host; with
        // neither present, carries() decides on null.
        val target = session.ipAddress?.takeIf { it.isNotEmpty() } ?: session.host
        // A refused destination ends as Closed and reports didDisconnect without ever connecting,
        // so the delegate sees a normal close.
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

        // The tunnel starts lazily on the first allowed connection.
        if (!tunnel.isRunning()) {
            tunnel.start()
        }

        // The !! operators throw a NullPointerException if socket or port is null, or if both
        // ipAddress and host are null.
        socket!!.connect(target ?: session.ipAddress!!, session.port!!, session.mitm, session.host, KLMITMManager.skipServerCertVerify)
    }

    // MARK: - KLAdapterSocket hooks

    override fun startAdapter() {
        // Calls made before the TCP connection is established are dropped, not queued, so the
        // caller must retry after connecting.
        if (status != KLSocketStatus.Established) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "WireGuard adapter start ignored before TCP connection established." }, level)
            }
            return
        }
        // chosen is set before the delegate hears of readiness.
        chosen = true
        val level = KLLogLevel.Verbose
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "WireGuard adapter socket ready." }, level)
        }
        delegate?.didBecomeReadyToForward(this)
    }

    /**
     * After the underlying KLTCPBaseSocket reads data, forward it
     * up to the adapter's delegate.
     */
    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        super.tcpSocketDidRead(socket, data)
        delegate?.didRead(data, this)
    }

    /**
     * After the underlying KLTCPBaseSocket writes, report the write
     * to the adapter's own delegate.
     */
    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        super.tcpSocketDidWrite(socket, length, tag)
        // Only the fact of a write is reported; the length is not passed on.
        delegate?.didWrite(null, this)
    }
}
