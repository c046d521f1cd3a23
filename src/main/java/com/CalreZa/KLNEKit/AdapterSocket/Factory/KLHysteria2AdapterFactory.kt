/*
 * Builds Hysteria2 TCP adapter sockets and UDP relays over QUIC, with a Salamander packet key and
 * certificate fingerprint applied to every QUIC socket. When mux is on, a standalone socket may
 * hand its finished QUIC connection to adoptConnection, which keeps it as the single pooled
 * connection and registers it with KLConnectionPoolManager. UDP goes through one cached relay: a
 * closed relay is retired, its failure feeds a backoff streak, and a replacement is built outside
 * the lock and then rechecked. One lock guards the pooled connection, the relay, the backoff
 * fields and the torn-down flag, and teardown clears them all once.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.Hysteria2.KLHysteria2PooledConnection
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLFailAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLHysteria2AdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLHysteria2UDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterFactoryDelegate
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStream
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketProvider

class KLHysteria2AdapterFactory(
    private val originalServerHost: String?,
    override var serverPort: Int?,
    private val auth: String,
    private val tranOptions: KLPolicyTransferOptions?
) : KLAdapterFactory(
    originalServerHost
) {
    /**
     * QUIC runs over UDP, so any upstream in front of this factory has to carry UDP.
     */
    override val transportNeedsUpstreamUDP: Boolean
        get() = true

    /**
     * Chained UDP is served by newUDPAdapterThroughUpstream, which builds a relay whose QUIC
     * sockets go through the given upstream.
     */
    override val udpChainingSupported: Boolean get() = true

    /** Salamander obfuscation key: the password's UTF-8 bytes; `null` when obfuscation is off. */
    private val obfsKey: ByteArray? =
        tranOptions?.takeIf { it.obfs.equals("salamander", ignoreCase = true) }
            ?.obfsPassword?.takeIf { it.isNotEmpty() }?.toByteArray()

    /**
     * Guards pooledConnection, udpAdapter, the backoff fields, udpRelayBuiltAtNanos and tornDown;
     * disconnects always happen after the lock is released.
     */
    private val lock = Any()

    init {
        // Pool Hysteria2 QUIC connections when mux is enabled.
        usesConnectionPool = tranOptions?.mux ?: false
        if ((tranOptions?.upMbps ?: 0) > 0) {
            val level = KLLogLevel.Notify
            // Logs only when Notify is within the file log level and at least one log section is
            // enabled.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Hysteria2 `up=` is accepted but not used: this kernel does not run Brutal congestion control" }, level)
            }
        }
    }

    /** Pooled Hysteria2 connection; only set when connection pooling is on. */
    private var pooledConnection: KLHysteria2PooledConnection? = null

    /**
     * The single cached relay; it is null before the first build, after a close is noticed, after
     * an address change and after teardown.
     */
    private var udpAdapter: KLHysteria2UDPAdapter? = null

    /** Failure streak and time of the last relay failure, used for the UDP relay backoff. */
    private var udpFailStreak = 0
    private var udpFailedAtNanos = 0L
    /**
     * Cleared lazily by udpRelayIsHeldOffLocked once the backoff window has passed.
     */
    private var udpFailed = false
    /**
     * Passed to streakAfterFailure so that the relay's lifetime can shape the next streak.
     */
    private var udpRelayBuiltAtNanos: Long? = null
    /**
     * Once true, pooling is refused and getUDPAdapter only hands out fail adapters.
     */
    private var tornDown = false

    /**
     * A null mux yields a standalone socket that dials its own QUIC connection.
     */
    override fun getAdapterSocket(): KLAdapterSocket {
        if (underlyingProxyError != null) return KLFailAdapterSocket
        return makeAdapterSocket(mux = null)
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        super.getAdapterSocketAsync(block)
    }

    /**
     * The endpoint key tags the socket with the pool it belongs to.
     */
    override fun makePooledAdapterSocket(stream: KLMuxStream, endpointKey: String): KLAdapterSocket =
        makeAdapterSocket(stream).also { it.poolEndpointKey = endpointKey }

    private fun makeAdapterSocket(mux: KLMuxStream?): KLHysteria2AdapterSocket {
        // A blank or missing SNI falls back to the configured host, so the name stays fixed even
        // when serverHost changes.
        val hostName = tranOptions?.sni?.takeUnless { it.isBlank() } ?: originalServerHost
        val socket = KLHysteria2AdapterSocket(
            host = serverHost ?: "",
            port = serverPort ?: -1,
            auth = auth,
            peerName = hostName,
            skipVerify = tranOptions?.skipVerify ?: false,
            alpn = tranOptions?.alpn ?: emptyList(),
            upMbps = tranOptions?.upMbps ?: 0,
            downMbps = tranOptions?.downMbps ?: 0,
            poolStream = mux,
            quicSocketFactory = ::quicSocketFactory
        )
        socket.name = name
        // Only standalone sockets offer their connection for adoption; a socket already riding a
        // pooled stream must not.
        if (usesConnectionPool && mux == null) {
            socket.connectionAdoptionHandler = ::adoptConnection
        }
        return socket
    }

    private fun adoptConnection(
        socket: KLQUICSocket,
        delegate: KLQUICSocketDelegate,
        connectedAt: Long
    ): KLHysteria2PooledConnection? {
        // A connection reached through a different upstream chain is not adopted; for example, a
        // delegate with no underlying factory gives "" and matches only when
        // upstreamRouteSignature is null or empty.
        val routeSignature = (delegate as? KLAdapterSocket)?.underlyingProxyFactory
            ?.let { KLAdapterFactory.routeSignature(it) }.orEmpty()
        if (routeSignature != upstreamRouteSignature.orEmpty()) return null
        val connection = synchronized(lock) {
            if (tornDown || !usesConnectionPool || !socket.isHandshakeCompleted) return null
            // An available pooled connection means the call declines; an unavailable one is
            // replaced.
            pooledConnection?.takeIf { it.isAvailable }?.let { return null }
            KLHysteria2PooledConnection.adoptConnectedSocket(
                socket,
                connectionPoolEndpointKey(),
                KLConnectionPoolManager.maxStreamsPerConnection,
                auth,
                delegate,
                connectedAt
            )
                .also {
                    it.downMbps = tranOptions?.downMbps ?: 0
                    // The close handler clears the field when this connection ends.
                    it.closeHandler = ::pooledConnectionDidClose
                    pooledConnection = it
                }
        }
        // Registration runs outside the lock; on failure the close handler is unhooked first, the
        // field is cleared only if it still holds this connection, and the socket gets its own
        // delegate back.
        if (!KLConnectionPoolManager.tryRegisterPooledConnection(connection)) {
            connection.closeHandler = null
            synchronized(lock) { if (pooledConnection === connection) pooledConnection = null }
            connection.restorePreviousDelegate()
            return null
        }
        return connection
    }

    private fun pooledConnectionDidClose(connection: KLHysteria2PooledConnection) {
        // The identity check keeps a late close of an older connection from clearing a newer one.
        synchronized(lock) { if (pooledConnection === connection) pooledConnection = null }
    }

    /** Creates a QUIC socket with the obfuscation key and certificate fingerprint applied. */
    private fun quicSocketFactory(): KLQUICSocket {
        // Each call returns a new socket; a null key turns the packet layer off, and a blank
        // fingerprint is passed as null.
        val providerSocket = KLQUICSocketProvider.create()
        providerSocket.setPacketObfuscationKey(obfsKey)
        providerSocket.setCertificateFingerprint(tranOptions?.certFingerprint?.takeIf { it.isNotBlank() })
        return providerSocket
    }

    override fun serverAddressDidChange(previousAddress: String, newAddress: String) {
        // The Hysteria2 server address changed — drop the cached relay so the next request
        // dials the new address.
        val adapter = synchronized(lock) { udpAdapter.also { udpAdapter = null } }
        // The old relay is disconnected outside the lock.
        adapter?.disconnect()
    }

    /** Whether a recently failed relay is still in its backoff window. */
    private fun udpRelayIsHeldOff(): Boolean {
        // Also retires a closed relay, so merely reading protocolUDPAvailable can start a backoff.
        val (closed, heldOff) = synchronized(lock) {
            takeClosedRelayLocked() to udpRelayIsHeldOffLocked()
        }
        closed?.disconnect()
        return heldOff
    }

    /**
     * Caller must hold lock.
     */
    private fun udpRelayIsHeldOffLocked(): Boolean {
        if (!udpFailed) return false
        return if (KLUDPRelayBackoff.isHeldOff(udpFailedAtNanos, udpFailStreak, KLUDPRelayBackoff.now())) {
            true
        } else {
            udpFailed = false
            false
        }
    }

    /** UDP is reported unavailable while the relay is in backoff. */
    override val protocolUDPAvailable: Boolean get() = !udpRelayIsHeldOff()

    /**
     * Runs in three steps: under the lock, return the cached relay or a fail adapter; otherwise
     * build outside the lock; then recheck under the lock before installing.
     */
    override fun getUDPAdapter(): KLBaseUDPAdapter {
        val (closed, cached) = synchronized(lock) {
            val closed = takeClosedRelayLocked()
            // A live relay wins; without one, null means go and build, and a torn-down or held-off
            // factory gets a fail adapter.
            val cached: KLBaseUDPAdapter? = udpAdapter?.also { it.name = name }
                ?: if (!tornDown && !udpRelayIsHeldOffLocked()) null else failUDPAdapter()
            closed to cached
        }
        closed?.disconnect()
        cached?.let { return it }
        // Taken before building, so the relay's lifetime is counted from the start of the build.
        val builtAtNanos = KLUDPRelayBackoff.now()
        val fresh = buildUDPAdapter(underlyingFactory)
        val (adapter, displaced) = synchronized(lock) {
            // A teardown during the build leaves nothing to install; fresh is disconnected below
            // and a fail adapter is returned.
            if (tornDown) return@synchronized null to null
            val puntClosed = takeClosedRelayLocked()
            // The relay may have closed or been replaced while the new one was built
            // outside the lock.
            udpAdapter?.let { return@synchronized it to puntClosed }
            // Retiring a closed relay just now may have started a backoff, and fresh is then
            // dropped.
            if (udpRelayIsHeldOffLocked()) return@synchronized null to puntClosed
            udpAdapter = fresh
            udpRelayBuiltAtNanos = builtAtNanos
            fresh to puntClosed
        }
        displaced?.disconnect()
        // Fresh is disconnected whenever it was not installed: another thread won the race,
        // teardown ran, or a backoff began.
        if (adapter !== fresh) fresh.disconnect()
        adapter?.let { return it }
        return failUDPAdapter()
    }

    private fun failUDPAdapter(): KLFailUDPAdapter {
        val adapter = KLFailUDPAdapter("Hysteria2")
        adapter.name = name
        return adapter
    }

    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        super.getUDPAdapterAsync(block)
    }

    /**
     * The relay is neither cached nor put under backoff, and the delegate is not used.
     */
    override fun newUDPAdapterThroughUpstream(
        upstream: KLAdapterFactory,
        upstreamDelegate: KLUDPAdapterFactoryDelegate
    ): KLBaseUDPAdapter = buildUDPAdapter(upstream)

    /** Builds a UDP relay whose QUIC sockets go through `upstream`. */
    private fun buildUDPAdapter(upstream: KLAdapterFactory?): KLHysteria2UDPAdapter {
        val hostName = tranOptions?.sni?.takeUnless { it.isBlank() } ?: originalServerHost
        val relay = KLHysteria2UDPAdapter(
            serverHost ?: "", serverPort ?: -1, auth, hostName,
            tranOptions?.skipVerify ?: false, tranOptions?.alpn ?: emptyList(),
            tranOptions?.upMbps ?: 0, tranOptions?.downMbps ?: 0,
            quicSocketFactory = {
                val quicSocket = quicSocketFactory()
                quicSocket.setUnderlyingProxy(upstream)
                quicSocket
            }
        )
        relay.name = name
        relay.underlyingProxyFactory = upstream
        return relay
    }

    /** Clears a relay that has closed, records the failure for backoff, and hands it back
     *  for the caller to disconnect outside the lock. */
    private fun takeClosedRelayLocked(): KLHysteria2UDPAdapter? {
        val adapter = udpAdapter ?: return null
        if (!adapter.relayClosed) return null
        // Falls back to the current time when the relay never recorded when it closed.
        val closedAt = adapter.relayClosedAtNanos ?: KLUDPRelayBackoff.now()
        udpAdapter = null
        udpFailed = true
        udpFailStreak = KLUDPRelayBackoff.streakAfterFailure(udpFailStreak, udpRelayBuiltAtNanos, closedAt)
        udpFailedAtNanos = closedAt
        // A single failure is not logged; logging starts from a streak of two.
        if (udpFailStreak > 1) KLUDPRelayBackoff.logFailure(name, udpFailStreak, KLUDPRelayBackoff.retryDelayNanosForStreak(udpFailStreak))
        return adapter
    }

    /**
     * Sockets are returned unchanged, since pooling goes through the adopted QUIC connection
     * instead of a wrapper.
     */
    override fun wrapMuxAdapterIfNeeded(adapterSocket: KLAdapterSocket): KLAdapterSocket = adapterSocket

    override fun teardown() {
        // Only the first call does any work; pooledConnection is cleared before forceDisconnect,
        // so its close handler finds nothing left to clear.
        val (udp, pooled) = synchronized(lock) {
            if (tornDown) return
            tornDown = true
            val udp = udpAdapter
            val pooled = pooledConnection
            udpAdapter = null
            pooledConnection = null
            udp to pooled
        }
        udp?.disconnect()
        pooled?.forceDisconnect()
        super.teardown()
    }
}
