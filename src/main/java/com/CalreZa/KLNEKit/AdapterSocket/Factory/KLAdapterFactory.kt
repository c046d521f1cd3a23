/*
 * Builds the connections for one proxy policy. It hands out TCP adapter sockets and UDP adapters,
 * tracks the policy's server host, measures its latency, and describes chains of policies. The
 * server state is guarded by one lock. `serverHost` records the configured host and derives the
 * domain. `resolveServerAddressThen` looks the domain up and stores the preferred IP back as the
 * host, while the domain stays. The async getters resolve first, then build through the
 * overridable getters, and `prepareAdapterSocket` applies node settings and the upstream-chain
 * checks. Dispatching subclasses override `applyFactory`, and the companion walks follow
 * `applyFactory` and `chainNextForWalk` under hop limits. `afterInit` starts pinging and registers
 * with `PingRefresher`, and `teardown` stops both.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLDirectAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLFailAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLMuxedAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLPooledMuxAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLDirectUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterFactoryDelegate
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLDNSRecordType
import com.CalreZa.KLNEKit.DNS.KLDNSUpstreamRole
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.Ping.KLTcpPing
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStream
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate

import java.net.URI
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The base behaviour is a direct connection: `getAdapterSocket` returns a direct socket and
 * `getUDPAdapter` returns the shared direct UDP adapter. The constructor host is routed through
 * the `serverHost` setter in `init`, so the domain is derived at construction.
 */
open class KLAdapterFactory(serverHost: String? = null) : KLUDPAdapterFactoryDelegate {
    open var allowOtherInterface: Boolean = false

    @Volatile
    internal var chainedByGlobalFront: Boolean = false

    open val chainsOwnTransport: Boolean = false

    /**
     * When set, `pingServiceThen` records -1 without probing the server.
     */
    var clientFingerprintRefused: Boolean = false

    /**
     * A non-blank value replaces the generation number in both the pool endpoint key and the route
     * signature, so factories with equal digests share keys.
     */
    var connectionPoolConfigDigest: String? = null

    @Volatile
    var declaresOwnUpstream: Boolean = false
        internal set

    open var egressInterfaceName: String? = null

    open var fastOpen: Boolean = false

    open var latencyTestURL: String? = null

    /**
     * Holds -1 when the server is unreachable or refused, 0 for chained or relay-reached
     * factories, and otherwise the latency reported by `tcpPingService`.
     */
    @Volatile
    var ping: Float = 0f

    /**
     * Read and cleared by `resumeDeferredPing`, which only pings while this is set.
     */
    @Volatile
    internal var pingDeferred: Boolean = false

    open val rawGenericMuxOptOutReason: String? = null

    /**
     * When set, pings skip probing and report 0, the same as for chained factories.
     */
    @Volatile
    var reachedThroughRelay: Boolean = false

    /**
     * The `System.nanoTime` at which `getUDPAdapterAsync` last started a server lookup, used to
     * throttle lookups to one per interval.
     */
    private var serverDatagramLookupNanos: Long? = null
    /**
     * Holds the configured hostname, or null when the host is empty or an IP. Only the
     * `serverHost` setter writes it, so it survives the resolved IP replacing `serverHostValue`.
     */
    private var serverDomainValue: String? = null
    /**
     * Starts as the configured host, but `serverAddressFromIPs` overwrites it with the preferred
     * resolved IP.
     */
    private var serverHostValue: String? = null

    // Set while a DNS lookup runs behind an already known server IP, so concurrent callers reuse that IP.
    private var serverLookupOut: Boolean = false

    open var serverPort: Int? = null

    var skipCertVerify: Boolean = false
        internal set

    open val supportsGenericConnectionPool: Boolean = false

    @Volatile
    private var tornDown: Boolean = false

    open val transportNeedsUpstreamUDP: Boolean = false

    open val udpChainingSupported: Boolean = false

    /**
     * Clearing UDP here makes `udpAvailable` false and, through `carriesDatagrams`, affects the
     * factory that dispatches to this one.
     */
    var udpRelayDisabled: Boolean = false

    open val udpRelayNeedsUpstreamUDP: Boolean = false

    /**
     * Written through `setUnderlyingProxyResolution` together with the requested name and any
     * error.
     */
    @Volatile
    var underlyingFactory: KLAdapterFactory? = null
        internal set

    @Volatile
    var underlyingProxyError: String? = null
        internal set

    open var usesConnectionPool: Boolean = false

    /**
     * Each instance takes the next value of a shared counter. Without a digest, two factories with
     * the same host, port and name still get different pool keys, for example `g1` and `g2`.
     */
    val connectionPoolGeneration: Long = nextConnectionPoolGeneration.incrementAndGet()

    open var name: String = "Unknown"

    /**
     * A non-blank name alone makes `isChained` true, even before an upstream is resolved.
     */
    @Volatile
    var underlyingProxyName: String = ""

    open val supportsUnderlyingProxy: Boolean = true

    open val supportsRawGenericMux: Boolean = true

    open val protocolUDPAvailable: Boolean = true

    /**
     * Guards `serverHostValue`, `serverDomainValue`, `serverLookupOut` and
     * `serverDatagramLookupNanos`, which change together.
     */
    private val serverHostLock = Any()

    // Bumped on every ping round so that late results of an older round are dropped.
    private val pingSequence = AtomicLong()

    /**
     * Includes the upstream route signature, so that pooled connections through different upstream
     * chains never share a key.
     */
    open fun connectionPoolEndpointKey(session: KLConnectSession? = null): String {
        return this.connectionPoolEndpointKey(session, upstreamRouteSignature)
    }

    /**
     * The domain is preferred over `serverHost` (which may have become an IP), so a resolution
     * does not change the key. With host `a.example`, port 443, name `P`, no digest and generation
     * 7, the key is `a.example:443:P:g7`. With route signature `g3` it becomes
     * `a.example:443:P:g7|via:g3`. Missing values fall back to the session's host and port, then
     * to "" and 0.
     */
    fun connectionPoolEndpointKey(session: KLConnectSession?, routeSignature: String?): String {
        val host = serverDomain ?: serverHost ?: session?.host ?: ""
        val port = serverPort ?: session?.port ?: 0
        val version = connectionPoolConfigDigest?.takeIf { !it.isBlank() }?.let { "d$it" }
            ?: "g$connectionPoolGeneration"
        val base = "$host:$port:$name:$version"
        return if (!routeSignature.isNullOrEmpty()) "$base|via:$routeSignature" else base
    }

    private fun serverAddressFromIPs(ips: List<String>?): String? {
        KLServerInfoRedactor.registerHosts(ips)
        val preferred: String? = if (!ips.isNullOrEmpty()) {
            KLNetworkUtils.preferredServerIPFromIPs(ips) ?: ips.first()
        } else {
            null
        }
        // The change is captured inside the lock but reported after it, so
        // `serverAddressDidChange` overrides run without holding `serverHostLock`.
        var change: Pair<String, String>? = null
        val address = synchronized(serverHostLock) {
            if (!preferred.isNullOrEmpty()) {
                val previous = serverHostValue
                if (previous != null && previous != preferred && KLUtils.isIP(previous) &&
                    (ips == null || !ips.contains(previous))
                ) {
                    change = Pair(previous, preferred)
                }
                serverHostValue = preferred
                preferred
            } else if (KLUtils.isIP(serverHostValue)) {
                serverHostValue
            } else {
                preferred
            }
        }
        change?.let { serverAddressDidChange(it.first, it.second) }
        return address
    }

    /**
     * Call after the factory is configured. It schedules a first ping, and registers for
     * re-pinging on network changes only when a non-blank host exists. Both steps are skipped once
     * the factory is torn down.
     */
    open fun afterInit() {
        if (KLRunManager.pingSupport && !tornDown) {
            pingScheduler.ping(this)
        }
        if (KLRunManager.pingSupport && !tornDown) {
            val host = serverHost
            if (host != null && !host.isBlank()) {
                PingRefresher.add(this)
            }
        }
    }

    /**
     * Dispatching subclasses return the factory they currently delegate to. Every walk here treats
     * a self-return, a null result or a thrown exception as having reached the leaf.
     */
    open fun applyFactory(): KLAdapterFactory {
        return this
    }

    open fun applyFactoryForSessionHost(host: String?): KLAdapterFactory {
        return this.applyFactory()
    }

    open fun childFactories(): List<KLAdapterFactory> {
        return emptyList()
    }

    /**
     * Delegate callback from a UDP adapter: closes the adapter that reported the disconnect.
     */
    override fun didDisconnect(adapter: KLBaseUDPAdapter) {
        adapter.disconnect()
    }

    /**
     * Example: with pooling on, `supportsGenericConnectionPool` false and `supportsRawGenericMux`
     * true, the result is true.
     */
    fun genericConnectionPoolEnabled(poolingEnabled: Boolean): Boolean {
        return poolingEnabled && (supportsGenericConnectionPool || supportsRawGenericMux)
    }

    /**
     * Returns an unprepared socket. Callers wanting node settings and chain checks applied go
     * through `getAdapterSocketAsync` or `prepareAdapterSocket`.
     */
    open fun getAdapterSocket(): KLAdapterSocket {
        return KLDirectAdapterSocket().apply {
            name = "DIRECT"
        }
    }

    /**
     * A recorded chain error always yields the fail socket. An unchained factory with a domain
     * resolves it before building. Everything else builds and prepares immediately. The log-level
     * test runs before `logFromCaller`, so the message lambda is only built when it will be
     * written.
     */
    open fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        val chainError = underlyingProxyError
        if (chainError != null) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Policy $name cannot build its chained TCP transport: $chainError" },
                    level,
                )
            }
            block(KLFailAdapterSocket)
            return
        }
        val domain = serverDomain
        // Chained factories skip the lookup, since their traffic leaves through the upstream
        // rather than to this server directly.
        if (domain != null && !isChained) {
            resolveServerAddressThen { address ->
                val adapterSocket = prepareAdapterSocket(getAdapterSocket())
                // The address can be null when the lookup failed, and it is still recorded
                // alongside the domain.
                if (reportsServerAddressOfUnconnectedAdapter && adapterSocket !is KLFailAdapterSocket) {
                    adapterSocket.serverDomain = domain
                    adapterSocket.serverAddress = address
                    adapterSocket.serverAddressPort = serverPort ?: 0
                }
                block(adapterSocket)
            }
            return
        }
        block(prepareAdapterSocket(getAdapterSocket()))
    }

    /**
     * Combines this factory's effective UDP availability with the relay flag of the factory it
     * dispatches to. If `applyFactory` throws, the factory falls back to itself.
     */
    val carriesDatagrams: Boolean
        get() {
            val factory = runCatching { applyFactory() }.getOrNull() ?: this
            return effectiveUDPAvailable && !factory.udpRelayDisabled
        }

    open val chainNextForWalk: KLAdapterFactory?
        get() = underlyingFactory

    /**
     * Mirrors the refusal cases in `prepareAdapterSocket`, except the transport-capability case,
     * which needs an actual socket to decide.
     */
    val chainRefusesEverything: Boolean
        get() = underlyingProxyError != null ||
            isChained && (underlyingFactory == null || underlyingFactory is KLRejectFamilyAdapterFactory)

    open val choosesMemberPerConnection: Boolean
        get() = false

    /**
     * Recurses into the dispatched factory, one level per call, until a factory dispatches to
     * itself or fails to dispatch.
     */
    open val effectiveConnectionChainingSupported: Boolean
        get() {
            val factory = runCatching { applyFactory() }.getOrNull() ?: this
            if (factory !== this) return factory.effectiveConnectionChainingSupported
            return supportsUnderlyingProxy && !chainsOwnTransport
        }

    open val effectiveUDPAvailable: Boolean
        get() {
            val factory = runCatching { applyFactory() }.getOrNull() ?: this
            if (factory !== this) return factory.effectiveUDPAvailable
            return udpAvailable
        }

    /**
     * The hop bound only stops an endless walk. A cycle simply ends at whichever factory the
     * 4096th hop reaches.
     */
    val endpointFactory: KLAdapterFactory
        get() {
            // Walks dispatching factories down to the one that really serves; bounded against cycles.
            var factory = this
            var hops = 0
            while (hops < 4096) {
                val next = runCatching { factory.applyFactory() }.getOrNull()
                if (next == null || next === factory) break
                hops++
                factory = next
            }
            return factory
        }

    open val endpointName: String
        get() = name

    open val handsOutMemberOfFollowedPolicy: Boolean
        get() = false

    internal val protocolCarriesUDP: Boolean
        get() = protocolUDPAvailable

    open val relayEntryMemberForWalk: KLAdapterFactory?
        get() = null

    open val relayMembersForWalk: List<KLAdapterFactory>
        get() = emptyList()

    open val reportsServerAddressOfUnconnectedAdapter: Boolean
        get() = true

    val serverDomain: String?
        get() = synchronized(serverHostLock) { serverDomainValue }

    var serverHost: String?
        get() = synchronized(serverHostLock) { serverHostValue }
        set(serverHostValue) {
            val domain = if (serverHostValue != null && serverHostValue.isNotEmpty() && !KLUtils.isIP(serverHostValue)) {
                serverHostValue
            } else {
                null
            }
            synchronized(serverHostLock) {
                this.serverHostValue = serverHostValue
                serverDomainValue = domain
            }
        }

    /**
     * This runs after the property initializers above it, so `serverHostLock` already exists when
     * the setter synchronizes on it.
     */
    init {
        this.serverHost = serverHost
    }

    /**
     * The shared instance is renamed on each call, so the name it carries is the one set by the
     * most recent caller.
     */
    open fun getUDPAdapter(): KLBaseUDPAdapter? {
        return KLDirectUDPAdapter.sharedInstance.apply {
            name = this@KLAdapterFactory.endpointName
        }
    }

    /**
     * Lookups are throttled. For example, with a lookup started at t=0 and an IP cached, a call at
     * t=4 s uses that IP directly, while a call at t=12 s starts a new lookup and moves the
     * timestamp. The timestamp is also stamped when no IP is cached yet.
     */
    open fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        if (!udpAvailable) {
            block(null)
            return
        }
        if (serverDomain != null && !isChained) {
            // Skip the lookup when an IP is known and the last datagram lookup is recent enough.
            val now = System.nanoTime()
            val fresh = synchronized(serverHostLock) {
                val lastLookup = serverDatagramLookupNanos
                val recent = KLUtils.isIP(serverHostValue) && lastLookup != null &&
                    now - lastLookup < DATAGRAM_SERVER_LOOKUP_INTERVAL_NANOS
                if (!recent) serverDatagramLookupNanos = now
                recent
            }
            if (fresh) {
                block(getUDPAdapter())
                return
            }
            resolveServerAddressThen {
                block(getUDPAdapter())
            }
            return
        }
        block(getUDPAdapter())
    }

    /**
     * All three conditions must hold, so a chained factory also depends on `udpRidesUpstream`.
     */
    open val udpAvailable: Boolean
        get() = !udpRelayDisabled && protocolUDPAvailable && udpRidesUpstream

    /**
     * Checks run cheapest first. For example, a chained factory with a healthy upstream and UDP
     * chaining support, where neither the transport nor the relay needs upstream UDP, returns true
     * without consulting the upstream.
     */
    val udpRidesUpstream: Boolean
        get() {
            if (!isChained) return true
            if (underlyingProxyError != null) return false
            val upstream = underlyingFactory ?: return false
            if (upstream is KLRejectFamilyAdapterFactory) return false
            if (!udpChainingSupported) return false
            if (!transportNeedsUpstreamUDP && !udpRelayNeedsUpstreamUDP) return true
            // Per-thread depth guard against cyclic or deeply nested chains.
            val depth = udpRideDepth.get()
            if (depth[0] >= POLICY_CHAIN_MAX_NESTING) return false
            depth[0] = depth[0] + 1
            try {
                return upstream.effectiveUDPAvailable
            } finally {
                depth[0]--
            }
        }

    /**
     * Null when no upstream factory is set.
     */
    val upstreamRouteSignature: String?
        get() = routeSignature(underlyingFactory)

    /**
     * A recorded error or a bare requested name counts as chained, so such factories refuse rather
     * than connect directly.
     */
    val isChained: Boolean
        get() = !underlyingProxyName.isBlank() || underlyingFactory != null || underlyingProxyError != null

    val isRetired: Boolean
        get() = tornDown

    internal val isTornDown: Boolean
        get() = tornDown

    /**
     * Wraps one mux stream as a socket tagged with the endpoint key and this policy's name.
     */
    open fun makePooledAdapterSocket(stream: KLMuxStream, endpointKey: String): KLAdapterSocket {
        return KLPooledMuxAdapterSocket(stream, endpointKey, name)
    }

    fun memberFactories(): List<KLAdapterFactory> {
        return childFactories()
    }

    /**
     * Returns null here. Subclasses that can carry UDP through an upstream override it.
     */
    open fun newUDPAdapterThroughUpstream(upstream: KLAdapterFactory, upstreamDelegate: KLUDPAdapterFactoryDelegate): KLBaseUDPAdapter? {
        return null
    }

    /**
     * No-op hook for subclasses.
     */
    open fun noteFlowUse() {
    }

    /**
     * Every branch calls `done` exactly once, including the early returns, provided
     * `tcpPingService` completes once. Only unchained, non-relayed factories with a non-blank host
     * and a positive port are probed, and they are probed at the resolved IP when one is
     * available.
     */
    internal fun pingServiceThen(done: () -> Unit) {
        if (!KLRunManager.pingSupport) {
            done()
            return
        }
        if (tornDown) {
            done()
            return
        }
        // Incremented before the refusal check, so even a refused factory invalidates older rounds
        // still pending. For example, if round 6 starts before round 5 answers, round 5's result
        // is dropped.
        val sequence = pingSequence.incrementAndGet()
        if (clientFingerprintRefused) {
            ping = -1.0f
            done()
            return
        }
        if (!isChained && !reachedThroughRelay) {
            val port = serverPort
            if (port != null) {
                val host = serverHost
                if (host != null && !host.isBlank() && port > 0) {
                    resolveServerAddressThen { address ->
                        val target = address?.takeIf { it.isNotEmpty() } ?: serverHost
                        // The round is rechecked after the lookup, so a superseded round never
                        // starts a probe.
                        if (target != null && !target.isBlank() && !tornDown && pingSequence.get() == sequence) {
                            tcpPingService(target, port, DEFAULT_PING_TIMEOUT_MILLIS) { reachable, latency ->
                                if (!tornDown && pingSequence.get() == sequence) {
                                    ping = if (!reachable) -1.0f else latency
                                }
                                done()
                            }
                            return@resolveServerAddressThen
                        }
                        done()
                    }
                    return
                }
                done()
                return
            }
            done()
            return
        }
        // Chained or relay-reached factories are not measured directly and report 0.
        ping = 0.0f
        done()
    }

    /**
     * Only settings this factory actually enables are copied onto the socket.
     * `nodeSkipsCertVerify` is set only while the socket has none, so a socket-level value wins.
     */
    open fun prepareAdapterSocket(adapterSocket: KLAdapterSocket): KLAdapterSocket {
        if (adapterSocket is KLFailAdapterSocket) {
            return adapterSocket
        }
        if (adapterSocket.nodeSkipsCertVerify == null) {
            adapterSocket.nodeSkipsCertVerify = skipCertVerify
        }
        val interfaceName = egressInterfaceName
        if (interfaceName != null) {
            adapterSocket.egressInterfaceName = interfaceName
        }
        if (allowOtherInterface) {
            adapterSocket.allowOtherInterface = true
        }
        if (fastOpen) {
            adapterSocket.fastOpen = true
        }
        if (isChained) {
            val upstream = underlyingFactory
            // The factory carries the upstream itself when the socket cannot.
            val ownsTransport = !adapterSocket.supportsUnderlyingProxy && chainsOwnTransport && supportsUnderlyingProxy
            // Refusal reasons are tested in this order. For example, an upstream of the reject
            // family that also has an error reports the error text first.
            val refusal: String? = when {
                underlyingProxyError != null -> underlyingProxyError
                upstream == null -> "its underlying-proxy is unresolved"
                upstream is KLRejectFamilyAdapterFactory -> "its underlying-proxy is ${upstream.name}"
                ownsTransport || adapterSocket.supportsUnderlyingProxy -> null
                else -> "its transport cannot ride an upstream policy"
            }
            if (refusal != null) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "Policy $name refuses the connection instead of dialing directly: $refusal" },
                        level,
                    )
                }
                // The socket is detached and closed, and the shared fail socket is returned in its
                // place, so no direct dial happens.
                adapterSocket.delegate = null
                runCatching { adapterSocket.disconnect() }
                return KLFailAdapterSocket
            }
            // When the factory owns the transport, the socket is returned without an upstream
            // attached, because the factory carries it.
            if (!ownsTransport) {
                adapterSocket.underlyingProxyFactory = upstream
                return adapterSocket
            }
        }
        return adapterSocket
    }

    open fun prepareForSessionHost(host: String?) {
    }

    open fun prewarmConnection() {
    }

    /**
     * `use` is called exactly once. With no domain it gets null. With a cached IP and a lookup
     * already out, it gets the cached IP immediately. With a cached IP and no lookup out, it
     * starts a lookup and gets whichever arrives first. With no cached IP, it waits for the
     * lookup, so concurrent callers each start one.
     */
    fun resolveServerAddressThen(use: (String?) -> Unit) {
        val domain = serverDomain
        if (domain.isNullOrEmpty()) {
            use(null)
            return
        }
        var cachedAddress: String? = null
        val lookupOut = synchronized(serverHostLock) {
            val hostValue = serverHostValue
            cachedAddress = if (hostValue != null && KLUtils.isIP(hostValue)) hostValue else null
            val alreadyOut = serverLookupOut
            if (cachedAddress != null && !alreadyOut) {
                serverLookupOut = true
            }
            alreadyOut
        }
        if (cachedAddress != null && lookupOut) {
            use(cachedAddress)
            return
        }
        // Whichever answer comes first (the cached IP or the lookup) is delivered, once.
        val delivered = AtomicBoolean(false)
        // `adopt` is offered the chosen address only after a successful, non-empty answer.
        dnsQuery(domain) { success, _, ips, adopt ->
            val address = serverAddressFromIPs(if (success) ips else null)
            if (success && !address.isNullOrEmpty() && adopt != null) {
                adopt(address)
            }
            // Reaching here with a cached IP means this caller set the flag, so it is the one that
            // clears it.
            if (cachedAddress != null) {
                synchronized(serverHostLock) {
                    serverLookupOut = false
                }
            }
            if (delivered.compareAndSet(false, true)) {
                use(address)
            }
        }
        // Runs right after the query starts. If the query completed synchronously, the
        // compare-and-set fails and the cached IP is not delivered again.
        if (cachedAddress != null && delivered.compareAndSet(false, true)) {
            use(cachedAddress)
        }
    }

    /**
     * Pings only if a ping had been deferred, and clears the flag first, so repeated calls ping at
     * most once per deferral.
     */
    internal fun resumeDeferredPing() {
        if (pingDeferred) {
            pingDeferred = false
            if (KLRunManager.pingSupport && !tornDown) {
                pingScheduler.ping(this)
            }
        }
    }

    /**
     * Called outside `serverHostLock` whenever a stored IP is replaced by one that the new answer
     * does not contain.
     */
    open fun serverAddressDidChange(previousAddress: String, newAddress: String) {
    }

    /**
     * The name, factory and error are stored together. A non-null error both makes the factory
     * chained and makes it refuse connections.
     */
    internal fun setUnderlyingProxyResolution(
        requestedName: String,
        underlyingFactory: KLAdapterFactory?,
        underlyingProxyError: String?,
    ) {
        underlyingProxyName = requestedName
        this.underlyingFactory = underlyingFactory
        this.underlyingProxyError = underlyingProxyError
    }

    /**
     * Returns null, without starting anything, when the URL does not parse.
     */
    open fun startTestTunnelWithHTTPSURL(
        urlString: String?,
        timeout: Double,
        completion: KLAdapterTestTunnelCompletion? = null,
    ): KLAdapterTestTunnel? {
        val tunnel = testTunnelWithHTTPSURL(urlString, timeout, completion) ?: return null
        tunnel.start()
        return tunnel
    }

    /**
     * The flag is set first, so pings still in flight discard their results. A child that throws
     * does not stop the teardown of the rest.
     */
    open fun teardown() {
        tornDown = true
        PingRefresher.remove(this)
        for (child in childFactories()) {
            runCatching { child.teardown() }
        }
    }

    open fun testTunnelWithHTTPSURL(
        urlString: String?,
        timeout: Double,
        completion: KLAdapterTestTunnelCompletion? = null,
    ): KLAdapterTestTunnel? {
        // A null URL becomes "", which is not absolute, so `toURL` throws and the method returns
        // null.
        val url = runCatching { URI(urlString ?: "").toURL() }.getOrNull() ?: return null
        return KLAdapterTestTunnel(this, url, timeout, completion = completion)
    }

    /**
     * Picks per target host through the same path as sessions.
     */
    open fun udpMemberForFlow(targetHost: String?): KLAdapterFactory {
        return applyFactoryForSessionHost(targetHost)
    }

    open fun underlyingProxyResolved() {
    }

    /**
     * Only pooling factories wrap. The key comes from `connectionPoolEndpointKey`, including the
     * upstream route.
     */
    open fun wrapMuxAdapterIfNeeded(adapterSocket: KLAdapterSocket): KLAdapterSocket {
        if (!usesConnectionPool) {
            return adapterSocket
        }

        val endpointKey = connectionPoolEndpointKey()
        return KLMuxedAdapterSocket(adapterSocket, endpointKey)
    }

    companion object {
        /**
         * Ten seconds between datagram-path server lookups.
         */
        private const val DATAGRAM_SERVER_LOOKUP_INTERVAL_NANOS = 10_000_000_000L
        /**
         * Given to `tcpPingService` as its timeout in milliseconds.
         */
        private const val DEFAULT_PING_TIMEOUT_MILLIS = 3000
        const val GENERIC_MUX_SYSTEM_PROPERTY = "klnekit.genericMux.enabled"
        const val GLOBAL_SELECTION_GROUP_NAME = "PROXY"
        const val POLICY_CHAIN_MAX_NESTING = 16
        const val RELAY_MAX_HOPS = 8

        var genericMuxEnabled: Boolean = false

        /**
         * One counter per thread, used by `udpRidesUpstream` to bound recursion through upstream
         * chains.
         */
        private val udpRideDepth: ThreadLocal<IntArray> = ThreadLocal.withInitial { IntArray(1) }

        /**
         * Replaceable lookup hooks, and tests swap them. `resetTestingOverrides` restores the DNS
         * hooks, and `resetPingService` restores `tcpPingService`.
         */
        internal var probeDNSQuery: (String, (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit) -> Unit =
            this::defaultProbeDNSQuery

        internal var tcpPingService: (String, Int, Int, (Boolean, Float) -> Unit) -> Unit = this::defaultTcpPing

        internal var dnsQuery: (String, (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit) -> Unit =
            { host, complete -> KLDNSManager.queryPolicyServer(host, complete) }

        private val nextConnectionPoolGeneration = AtomicLong()

        /**
         * Replaced only through `usePingSchedulerForTesting`, which shuts the old scheduler down.
         */
        @Volatile
        internal var pingScheduler: KLAdapterFactoryPingScheduler = KLAdapterFactoryPingScheduler()
            private set

        private fun defaultProbeDNSQuery(
            host: String,
            completion: (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit,
        ) {
            KLDNSManager.query(host, KLDNSRecordType.All, KLDNSUpstreamRole.Direct, completion)
        }

        /**
         * Each probe runs on its own daemon thread, so it does not keep the process alive. A
         * negative result means unreachable and maps to -1. Otherwise the value is divided by
         * 1000, for example 250 becomes 0.25.
         */
        private fun defaultTcpPing(host: String, port: Int, timeoutMillis: Int, completion: (Boolean, Float) -> Unit) {
            val thread = Thread {
                val latency = KLTcpPing.ping(host, port, timeoutMillis)
                completion(latency >= 0L, if (latency >= 0L) latency / 1000.0f else -1.0f)
            }
            thread.name = "KL.AdapterFactory.TCPPing.$host:$port"
            thread.isDaemon = true
            thread.start()
        }

        @Throws(InterruptedException::class)
        internal fun awaitPingsForTesting(timeoutMillis: Long = 5000L): Boolean {
            return pingScheduler.awaitIdleForTesting(timeoutMillis)
        }

        /**
         * Walks each segment's leaf and any relay entry leaf, collecting them by identity. It is
         * false when a leaf repeats or more than `limit` distinct leaves would be needed. For
         * example, A chained to B chained to A is false. `dispatched[0]` reports whether any
         * dispatch hop was taken.
         */
        @JvmStatic
        fun chainIsBounded(
            factory: KLAdapterFactory,
            limit: Int = POLICY_CHAIN_MAX_NESTING,
            dispatched: BooleanArray? = null,
        ): Boolean {
            val seen = Collections.newSetFromMap(IdentityHashMap<KLAdapterFactory, Boolean>())
            var bounded = true
            val sawDispatch = BooleanArray(1)
            var current: KLAdapterFactory? = factory
            while (current != null) {
                val leaf = currentLeafOf(current, sawDispatch)
                if (!seen.contains(leaf) && seen.size < limit) {
                    seen.add(leaf)
                    val entryMember = leaf.relayEntryMemberForWalk
                    if (entryMember == null) {
                        current = leaf.chainNextForWalk
                        continue
                    }
                    val entryLeaf = currentLeafOf(entryMember, sawDispatch)
                    if (!seen.contains(entryLeaf) && seen.size < limit) {
                        seen.add(entryLeaf)
                        current = entryLeaf.chainNextForWalk
                        continue
                    }
                }
                bounded = false
                break
            }
            if (dispatched != null) {
                dispatched[0] = sawDispatch[0]
            }
            return bounded
        }

        @JvmStatic
        fun chainPath(factory: KLAdapterFactory?): String? {
            // Names the dispatchers passed on the way to a leaf, plus the leaf itself.
            fun hop(start: KLAdapterFactory): Pair<String, KLAdapterFactory> {
                val names = ArrayList<String>()
                var current = start
                var hops = 0
                while (hops < POLICY_CHAIN_MAX_NESTING) {
                    val next = runCatching { current.applyFactory() }.getOrNull()
                    if (next == null || next === current) break
                    if (current.name.isNotEmpty()) {
                        names.add(current.name)
                    }
                    hops++
                    current = next
                }
                val leafName = current.name
                names.add(if (leafName.isEmpty()) "?" else leafName)
                return Pair(names.joinToString("/"), current)
            }

            if (factory != null) {
                val path = ArrayList<String>()
                var current: KLAdapterFactory? = factory
                var hops = 0
                // Builds the path from this policy outwards, then reverses it for display. For
                // example, group G choosing P, with P chained to U, collects ["G/P", "U"] and
                // returns "U → G/P". A single segment returns null.
                while (current != null && hops < POLICY_CHAIN_MAX_NESTING) {
                    hops++
                    val (label, leaf) = hop(current)
                    val members = leaf.relayMembersForWalk
                    // A single relay member counts only when the walk's next link differs from the
                    // plain upstream. The member is shown in place of the leaf.
                    if (members.size == 1 && leaf.chainNextForWalk !== leaf.underlyingFactory) {
                        path.add(hop(members[0]).first)
                        current = leaf.chainNextForWalk
                        continue
                    }
                    // Several relay members are listed in reverse, and the walk continues from the
                    // first member's next link.
                    if (members.size > 1) {
                        val memberHops = members.map { hop(it) }
                        for (memberHop in memberHops.asReversed()) {
                            path.add(memberHop.first)
                        }
                        current = memberHops.first().second.chainNextForWalk
                        continue
                    }
                    path.add(label)
                    current = leaf.chainNextForWalk
                }
                if (path.size >= 2) {
                    return path.asReversed().joinToString(" \u2192 ")
                }
            }
            return null
        }

        /**
         * Follows at most 16 dispatch hops. `dispatched[0]` becomes true once any hop is taken.
         */
        internal fun currentLeafOf(factory: KLAdapterFactory, dispatched: BooleanArray? = null): KLAdapterFactory {
            var current = factory
            var hops = 0
            while (hops < POLICY_CHAIN_MAX_NESTING) {
                val next = runCatching { current.applyFactory() }.getOrNull()
                if (next == null || next === current) break
                if (dispatched != null) {
                    dispatched[0] = true
                }
                hops++
                current = next
            }
            return current
        }

        /**
         * Pre-resolves only for plain direct sockets whose host is a name and whose session has no
         * IP. It picks the first IP ordered for the current network. On failure it logs and dials
         * by name. `openSocket` is called once on every path.
         */
        fun openProbeAdapter(adapter: KLAdapterSocket, session: KLConnectSession) {
            val host = session.host ?: ""
            if (adapter is KLDirectAdapterSocket && adapter.transportSocketFactory == null &&
                host.isNotEmpty() && !KLUtils.isIP(host) && session.ipAddress == null
            ) {
                probeDNSQuery(host) { success, _, ips, _ ->
                    if (success && ips.isNotEmpty()) {
                        session.ipAddress = KLNetworkUtils.orderIPsForCurrentNetwork(ips).first()
                        session.ipAddressFromDestination = false
                    } else {
                        val level = KLLogLevel.Verbose
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller(
                                {
                                    "Probe of ${KLLogManager.boundedString(host, 253)} could not resolve it through the kernel resolver; dialling by name"
                                },
                                level,
                            )
                        }
                    }
                    adapter.openSocket(session)
                }
                return
            }
            adapter.openSocket(session)
        }

        internal fun pingRefreshRegistrationCountForTesting(): Int {
            return PingRefresher.count()
        }

        internal fun resetPingService() {
            tcpPingService = this::defaultTcpPing
            usePingSchedulerForTesting(KLAdapterFactoryPingScheduler())
        }

        internal fun resetTestingOverrides() {
            genericMuxEnabled = false
            dnsQuery = { host, complete -> KLDNSManager.queryPolicyServer(host, complete) }
            probeDNSQuery = this::defaultProbeDNSQuery
        }

        @JvmStatic
        fun routeGroupChoices(factory: KLAdapterFactory?): Map<String, String> {
            // Maps each group name to its current choice. The first occurrence wins, and insertion
            // order follows the walk. For example, G choosing P, with P chained to H choosing Q,
            // yields {G=P, H=Q}.
            val choices = LinkedHashMap<String, String>()

            // Records each group's current choice while walking down to the leaf.
            fun resolve(start: KLAdapterFactory): KLAdapterFactory {
                var current = start
                var hops = 0
                while (hops < POLICY_CHAIN_MAX_NESTING) {
                    val next = runCatching { current.applyFactory() }.getOrNull()
                    if (next == null || next === current) break
                    val groupName = current.name
                    val choiceName = next.name
                    if (groupName.isNotEmpty() && choiceName.isNotEmpty() && !choices.containsKey(groupName)) {
                        choices[groupName] = choiceName
                    }
                    hops++
                    current = next
                }
                return current
            }

            var current: KLAdapterFactory? = factory
            var hops = 0
            while (current != null && hops < POLICY_CHAIN_MAX_NESTING) {
                hops++
                val leaf = resolve(current)
                for (member in leaf.relayMembersForWalk) {
                    resolve(member)
                }
                // When the leaf has no next link, the walk continues from the relay entry member's
                // leaf.
                current = leaf.chainNextForWalk
                    ?: leaf.relayEntryMemberForWalk?.let { resolve(it).chainNextForWalk }
            }
            return choices
        }

        @JvmStatic
        fun routeGroupChoicesThroughMember(group: KLAdapterFactory?, member: KLAdapterFactory?): Map<String, String> {
            // If G follows policy F and F contains member M, both G→F and F→M are recorded.
            // Otherwise G→M is recorded, overriding any walked choice for G.
            val choices = LinkedHashMap(routeGroupChoices(member))
            if (group != null && member != null && group !== member && group.name.isNotEmpty() && member.name.isNotEmpty()) {
                val followed = if (group.handsOutMemberOfFollowedPolicy) {
                    runCatching { group.applyFactory() }.getOrNull()
                } else {
                    null
                }
                if (followed != null && followed !== group && followed !== member && followed.name.isNotEmpty() &&
                    followed.memberFactories().any { it === member }
                ) {
                    choices[group.name] = followed.name
                    choices[followed.name] = member.name
                    return choices
                }
                choices[group.name] = member.name
            }
            return choices
        }

        @JvmStatic
        fun routeSignature(factory: KLAdapterFactory?): String? {
            // Unlike the endpoint key, a digest is used here without the `d` prefix.
            fun identity(leaf: KLAdapterFactory): String {
                return leaf.connectionPoolConfigDigest?.takeIf { !it.isBlank() } ?: "g${leaf.connectionPoolGeneration}"
            }

            if (factory == null) {
                return null
            }
            // One identity per leaf and relay member, joined with ">", for example "g4>g9". At
            // most 16 segments are walked.
            val parts = ArrayList<String>()
            var current: KLAdapterFactory? = factory
            var hops = 0
            while (current != null && hops < POLICY_CHAIN_MAX_NESTING) {
                hops++
                val leaf = currentLeafOf(current)
                parts.add(identity(leaf))
                for (member in leaf.relayMembersForWalk) {
                    parts.add(identity(currentLeafOf(member)))
                }
                current = leaf.chainNextForWalk
                    ?: leaf.relayEntryMemberForWalk?.let { currentLeafOf(it).chainNextForWalk }
            }
            return parts.joinToString(">")
        }

        /**
         * The old scheduler is shut down only when a different one is installed.
         */
        internal fun usePingSchedulerForTesting(scheduler: KLAdapterFactoryPingScheduler) {
            val previous = pingScheduler
            pingScheduler = scheduler
            if (previous !== scheduler) {
                previous.shutdown()
            }
        }

        /**
         * Holds registered factories weakly, so registration does not keep them alive. The
         * notification observer is registered on the first add and stays registered after
         * factories are removed.
         */
        object PingRefresher : KLNotificationDelegate {
            private var observing = false
            private val factories = Collections.newSetFromMap(WeakHashMap<KLAdapterFactory, Boolean>())

            fun add(factory: KLAdapterFactory) {
                synchronized(factories) {
                    factories.add(factory)
                    if (!observing) {
                        observing = true
                        KLNotificationCenter.register("KLPhysicalEgressChangedNotification", this)
                    }
                }
            }

            fun count(): Int {
                return synchronized(factories) {
                    factories.size
                }
            }

            /**
             * Ignores the notification flagged `initial`. The set is copied under the lock, and
             * the scheduler is called outside it.
             */
            override fun receiveNotification(key: String, info: Map<String, Any?>) {
                if (key == "KLPhysicalEgressChangedNotification" &&
                    KLRunManager.pingSupport && info["initial"] != true
                ) {
                    val snapshot = synchronized(factories) {
                        factories.toList()
                    }
                    if (snapshot.isNotEmpty()) {
                        pingScheduler.pingAfterNetworkSettles(snapshot)
                    }
                }
            }

            fun remove(factory: KLAdapterFactory) {
                synchronized(factories) {
                    factories.remove(factory)
                }
            }
        }
    }
}
