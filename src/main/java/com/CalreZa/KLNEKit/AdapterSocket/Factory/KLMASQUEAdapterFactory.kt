/*
 * Builds MASQUE TCP adapter sockets and keeps one cached UDP relay adapter per factory, with an
 * optional single pooled TCP connection. getAdapterSocket makes a fresh socket each call; with
 * pooling on, the socket offers its connection back through an adoption handler that checks the
 * upstream route and then calls adoptConnection. The cached relay lives under lock and is rebuilt
 * when closed. Relay failures feed a streak-based pause during which getUDPAdapter returns failing
 * adapters. teardown marks the factory dead and disconnects the cached relay and the pooled
 * connection outside the lock.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLFailAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLMASQUEAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEConnection
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEConnectionConfig
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEMode
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEPooledConnection
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLMASQUEUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterFactoryDelegate
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStream
import java.lang.ref.WeakReference

/**
 * MASQUE adapter factory. UDP relay adapters are built with the upstream factory of the routing
 * chain, so their connections are dialed through that upstream.
 */
class KLMASQUEAdapterFactory(
    private val originalServerHost: String?,
    override var serverPort: Int?,
    private val token: String?,
    private val mode: KLMASQUEMode,
    private val options: KLPolicyTransferOptions?,
    private val clockNanos: () -> Long = { System.nanoTime() },
    private val connectionFactory: (KLMASQUEConnectionConfig) -> KLMASQUEConnection = { KLMASQUEConnection(it) },
) : KLAdapterFactory(originalServerHost) {
    override val transportNeedsUpstreamUDP: Boolean = true
    override val udpChainingSupported: Boolean = true
    override val protocolUDPAvailable: Boolean = true
    override val reportsServerAddressOfUnconnectedAdapter get() = false

    // Guards udpAdapter, tornDown, pooledConnection and the backoff fields; disconnect calls on
    // adapters or connections taken from them are made after the lock is released.
    private val lock = Any()
    private var udpAdapter: KLMASQUEUDPAdapter? = null
    private var tornDown = false

    private var pooledConnection: KLMASQUEPooledConnection? = null
    // Passed with the failure time to streakAfterFailure, so the backoff helper can see how long
    // the relay lived before failing.
    private var udpRelayBuiltAtNanos: Long? = null
    private var udpFailStreak = 0
    private var lastUDPFailureNanos: Long? = null

    init {
        // With no options, pooling is off, so no adoption handler is set and adoptConnection
        // always returns false.
        usesConnectionPool = options?.mux ?: false
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        if (underlyingProxyError != null) return KLFailAdapterSocket
        val socket = makeAdapterSocket(stream = null)
        if (usesConnectionPool) {
            // A missing factory or route signature compares as "", so two direct routes match; the
            // handler yields true only when adoptConnection registers the connection.
            socket.connectionAdoptionHandler = { connection, connectedAt ->
                // Only adopt connections that were dialed over the same upstream route.
                val streamRoute = socket.underlyingProxyFactory?.let { KLAdapterFactory.routeSignature(it) } ?: ""
                streamRoute == (upstreamRouteSignature ?: "") && adoptConnection(connection, connectedAt)
            }
        }
        return socket
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        super.getAdapterSocketAsync(block)
    }

    override fun getUDPAdapter(): KLBaseUDPAdapter {
        // A closed relay is taken out under the lock but disconnected after it is released.
        var staleAdapter: KLBaseUDPAdapter? = null
        val adapter = synchronized(lock) {
            if (tornDown) return@synchronized failUDPAdapter()
            udpAdapter?.let { existing ->
                if (!existing.relayClosed) {
                    existing.name = name
                    return@synchronized existing
                }
                staleAdapter = existing
                udpAdapter = null
                udpRelayFailedLocked()
            }
            val lastFail = lastUDPFailureNanos
            // The pause is at least 2s: a failure at t=10s and a call at t=11s gives 1s < 2s, so a
            // failing adapter; a call at t=13s rebuilds if the streak delay is under 2s.
            if (lastFail != null && (clockNanos() - lastFail) < udpRebuildPauseNanos()) {
                failUDPAdapter()
            } else {
                // Recorded before building, so a relay that fails at once counts its lifetime from
                // here.
                udpRelayBuiltAtNanos = clockNanos()
                val fresh = buildUDPAdapter(underlyingFactory, this)
                // A relay that is already closed after construction counts as a failure and is not
                // cached.
                if (fresh.relayClosed) {
                    udpRelayFailedLocked()
                    failUDPAdapter()
                } else {
                    udpAdapter = fresh
                    fresh
                }
            }
        }
        staleAdapter?.disconnect()
        return adapter
    }

    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        super.getUDPAdapterAsync(block)
    }

    // Relays built for a chain use the given upstream and delegate; they are not cached and do not
    // touch the backoff state.
    override fun newUDPAdapterThroughUpstream(
        upstream: KLAdapterFactory,
        delegate: KLUDPAdapterFactoryDelegate,
    ): KLBaseUDPAdapter = buildUDPAdapter(upstream, delegate)

    // No mux wrapping here; pooled traffic goes through the adoption handler and
    // makePooledAdapterSocket.
    override fun wrapMuxAdapterIfNeeded(adapterSocket: KLAdapterSocket): KLAdapterSocket = adapterSocket

    override fun serverAddressDidChange(previousAddress: String, newAddress: String) {
        // Drop the UDP relay so the next request rebuilds it against the current serverHost.
        val staleAdapter: KLMASQUEUDPAdapter?
        synchronized(lock) {
            staleAdapter = udpAdapter
            udpAdapter = null
        }
        // udpAdapter is already null, so didDisconnect for this relay finds no match and the drop
        // is not counted as a failure.
        staleAdapter?.disconnect()
    }

    override fun didConnect(adapter: KLBaseUDPAdapter) {
        synchronized(lock) {
            // Identity check: only the cached relay resets the streak.
            if (adapter === udpAdapter) udpFailStreak = 0
        }
    }

    override fun didDisconnect(adapter: KLBaseUDPAdapter) {
        super.didDisconnect(adapter)
        synchronized(lock) {
            // Adapters already cleared by serverAddressDidChange or teardown, or never cached
            // here, are ignored.
            if (adapter !== udpAdapter) return
            udpAdapter = null
            if (!tornDown) udpRelayFailedLocked()
        }
    }

    override fun teardown() {
        val staleAdapter: KLMASQUEUDPAdapter?
        val stalePooled: KLMASQUEPooledConnection?
        synchronized(lock) {
            // A second call returns early, so cleanup runs once.
            if (tornDown) return
            tornDown = true
            staleAdapter = udpAdapter
            stalePooled = pooledConnection
            udpAdapter = null
            pooledConnection = null
        }
        staleAdapter?.disconnect()
        stalePooled?.forceDisconnect()
        super.teardown()
    }

    internal fun pooledConnectionDidClose(connection: KLMASQUEPooledConnection) {
        synchronized(lock) {
            if (pooledConnection === connection) pooledConnection = null
        }
    }

    // Fails if torn down, pooling is off, the connection is not connected, or an available pooled
    // connection already exists; otherwise publishes a wrapper, then registers it with the pool
    // manager outside the lock and undoes the publish if registration is refused.
    private fun adoptConnection(connection: KLMASQUEConnection, connectedAt: Long): Boolean {
        val previousDelegate = connection.delegate
        val newPooled: KLMASQUEPooledConnection
        val sharedConnection = KLConnectionPoolManager
        synchronized(lock) {
            if (tornDown || !usesConnectionPool || !connection.isConnected) return false
            // A pooled connection that is no longer available is replaced by the new one.
            pooledConnection?.takeIf { it.isAvailable }?.let { return false }
            // Always TCP mode; an unset port becomes -1 and an unset host "".
            newPooled = KLMASQUEPooledConnection(
                connectionPoolEndpointKey(),
                connection,
                token,
                serverHost ?: "",
                serverPort ?: -1,
                KLMASQUEMode.TCP,
                sharedConnection.maxStreamsPerConnection,
                connectedAt,
            )
            newPooled.closeHandler = { pooledConnectionDidClose(it) }
            pooledConnection = newPooled
        }
        if (sharedConnection.tryRegisterPooledConnection(newPooled)) return true
        newPooled.closeHandler = null
        synchronized(lock) { if (pooledConnection === newPooled) pooledConnection = null }
        // Only when the delegate is the rejected wrapper is the delegate seen before adoption put
        // back.
        if (connection.delegate === newPooled) connection.delegate = previousDelegate
        return false
    }

    private fun makeAdapterSocket(stream: KLMuxStream?): KLMASQUEAdapterSocket {
        val socket = KLMASQUEAdapterSocket(
            config = connectionConfig(),
            token = token,
            mode = KLMASQUEMode.TCP,
            poolStream = stream,
            connectionFactory = connectionFactory,
        )
        socket.name = name
        return socket
    }

    // endpointKey is not used; the socket is built around the given stream.
    override fun makePooledAdapterSocket(stream: KLMuxStream, endpointKey: String): KLAdapterSocket =
        makeAdapterSocket(stream)

    private fun buildUDPAdapter(underlying: KLAdapterFactory?, delegate: KLUDPAdapterFactoryDelegate): KLMASQUEUDPAdapter {
        // The delegate is held weakly, and the upstream goes both into the config copy and onto
        // the adapter itself.
        val adapter = KLMASQUEUDPAdapter(
            config = connectionConfig().copy(underlyingProxyFactory = underlying),
            token = token,
            factoryDelegate = WeakReference(delegate),
            connectionFactory = connectionFactory,
        )
        adapter.name = name
        adapter.underlyingProxyFactory = underlying
        return adapter
    }

    // Each call makes a new failing adapter labeled "MASQUE" and named after this factory.
    private fun failUDPAdapter(): KLFailUDPAdapter =
        KLFailUDPAdapter("MASQUE").also { it.name = name }

    // Blank SNI falls back to the original host, empty ALPN to "h3", and a blank fingerprint
    // becomes null.
    private fun connectionConfig(): KLMASQUEConnectionConfig =
        KLMASQUEConnectionConfig(
            host = serverHost ?: "",
            port = serverPort ?: -1,
            // Without a configured SNI, fall back to the original server host.
            peerName = options?.sni?.takeIf { it.isNotBlank() } ?: originalServerHost ?: "",
            skipVerify = options?.skipVerify ?: false,
            alpn = options?.alpn?.takeIf { it.isNotEmpty() } ?: listOf("h3"),
            certificateFingerprint = options?.certFingerprint?.takeIf { it.isNotBlank() },
        )

    // With a streak delay of 500ms the pause is 2s; with 8s it is 8s.
    private fun udpRebuildPauseNanos(): Long =
        maxOf(2_000_000_000L,
            KLUDPRelayBackoff.retryDelayNanosForStreak(udpFailStreak))

    private fun udpRelayFailedLocked() {
        val nowNanos = clockNanos()
        udpFailStreak = KLUDPRelayBackoff.streakAfterFailure(udpFailStreak, udpRelayBuiltAtNanos, nowNanos)
        lastUDPFailureNanos = nowNanos
        // Logs only from the second counted failure onward.
        if (udpFailStreak > 1) KLUDPRelayBackoff.logFailure(name, udpFailStreak, udpRebuildPauseNanos())
    }
}
