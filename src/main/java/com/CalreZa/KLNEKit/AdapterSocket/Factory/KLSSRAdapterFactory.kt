/*
 * Creates SSR stream adapter sockets and a UDP relay for one server. Each stream request builds a
 * new socket from the stored settings, attaches any stream transport, and wraps the socket for mux
 * when that option is on. The UDP relay is built lazily and shared, and all UDP state is guarded
 * by this object's monitor. When the cached relay disconnects, a failure streak and time are
 * recorded. Until the backoff passes, UDP requests get failing adapters and protocolUDPAvailable
 * is false.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLMuxedAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSSRAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLShadowsocksShadowTLSWarnings
import com.CalreZa.KLNEKit.AdapterSocket.KLShadowsocksStreamTransport
import com.CalreZa.KLNEKit.AdapterSocket.ShadowsocksR.KLSSRProcessor
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSSRUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterFactoryDelegate
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.RawSocket.Mux.KLSurgeMuxFramer
import java.lang.ref.WeakReference

class KLSSRAdapterFactory(
    private val originalServerHost: String?,
    public override var serverPort: Int?,
    private val method: String,
    private val password: String,
    private val protocol: String,
    private val protocolParam: String,
    private val obfs: String,
    private val obfsParam: String,
    private val tranOptions: KLPolicyTransferOptions? = null
) : KLAdapterFactory(originalServerHost) {

    override val supportsRawGenericMux: Boolean
        get() = false

    /**
     * The cached relay shared by getUDPAdapter callers; it is cleared on its own disconnect, on a
     * server address change and on teardown.
     */
    private var udpAdapter: KLBaseUDPAdapter? = null
    private var udpRetired = false
    private var udpFail = false
    private var udpFailStreak = 0
    private var udpFailedAtNanos = 0L
    /**
     * The time the current relay was built, passed to the backoff as the baseline when the relay
     * later fails.
     */
    private var udpRelayBuiltAtNanos: Long? = null

    override val protocolUDPAvailable: Boolean
        get() = !udpRelayIsHeldOff()

    init {
        // The mux option turns on connection pooling, which wrapMuxAdapterIfNeeded checks; without
        // options there is no pooling.
        usesConnectionPool = tranOptions?.mux ?: false
    }

    private val shadowTLS = KLShadowsocksShadowTLSWarnings(tranOptions, originalServerHost)

    /**
     * Once the backoff window has passed, udpFail is cleared so later calls skip the check, but
     * the streak is kept. The monitor is reentrant, so calls from the synchronized getUDPAdapter
     * do not block.
     */
    private fun udpRelayIsHeldOff(): Boolean = synchronized(this) {
        if (!udpFail) {
            return@synchronized false
        }
        if (KLUDPRelayBackoff.isHeldOff(udpFailedAtNanos, udpFailStreak, KLUDPRelayBackoff.now())) {
            return@synchronized true
        }
        udpFail = false
        false
    }

    override val udpChainingSupported: Boolean
        get() = true

    override val udpRelayNeedsUpstreamUDP: Boolean
        get() = true

    override fun didDisconnect(adapter: KLBaseUDPAdapter) {
        super.didDisconnect(adapter)
        synchronized(this) {
            // Only the cached relay counts: relays built through an upstream, or ones already
            // dropped, never add to the streak.
            if (adapter !== udpAdapter) return
            udpFail = true
            val now = KLUDPRelayBackoff.now()
            udpFailStreak = KLUDPRelayBackoff.streakAfterFailure(
                failureStreak = udpFailStreak,
                lastFailureNanosOrNull = udpRelayBuiltAtNanos,
                now = now,
            )
            udpFailedAtNanos = now
            // A single failure is not logged; from the second failure in a row on, the failure
            // count and its retry delay are logged.
            if (udpFailStreak > 1) {
                KLUDPRelayBackoff.logFailure(
                    policyName = name,
                    failures = udpFailStreak,
                    delayNanos = KLUDPRelayBackoff.retryDelayNanosForStreak(udpFailStreak),
                )
            }
            // Clearing the cache makes the first call after the hold-off build a fresh relay.
            udpAdapter = null
        }
    }

    override fun newUDPAdapterThroughUpstream(
        upstreamFactory: KLAdapterFactory,
        delegate: KLUDPAdapterFactoryDelegate,
    ): KLBaseUDPAdapter? {
        // Returns null when this method, protocol and obfs combination has no UDP support. The
        // relay built here is not cached, so its disconnects leave the backoff state alone.
        if (!KLSSRUDPAdapter.isSupported(method, protocol, obfs)) return null

        return KLSSRUDPAdapter(
            host = serverHost ?: "",
            port = serverPort ?: -1,
            method = method.lowercase(),
            password = password,
            protocol = protocol,
            protocolParam = protocolParam,
            factoryDelegate = WeakReference(delegate ?: this),
        ).apply {
            name = endpointName
            underlyingProxyFactory = upstreamFactory
        }
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        val streamTransport = KLShadowsocksStreamTransport.fromOptions(tranOptions, originalServerHost)
        shadowTLS.sayOnFirstUse(name)
        // simple-obfs is dropped when a stream transport takes over the obfuscation
        val stripObfs = streamTransport != null && KLSSRProcessor.isSimpleObfs(obfs)
        val adapter = KLSSRAdapterSocket(
            serverHost ?: "",
            serverPort ?: -1,
            method,
            password,
            protocol,
            protocolParam,
            if (stripObfs) "" else obfs,
            if (stripObfs) "" else obfsParam,
        )
        adapter.streamTransport = streamTransport
        adapter.name = name
        return wrapMuxAdapterIfNeeded(adapter)
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        super.getAdapterSocketAsync(block)
    }

    override fun teardown() {
        // Returns at once when already retired, so a repeated teardown disconnects nothing and
        // skips the base teardown.
        var adapterToDisconnect: KLBaseUDPAdapter? = null
        synchronized(this) {
            if (udpRetired) return
            udpRetired = true
            adapterToDisconnect = udpAdapter
            udpAdapter = null
        }
        // Disconnect runs after the cache is cleared and the lock is released, so a resulting
        // didDisconnect finds no match and records no failure.
        adapterToDisconnect?.disconnect()
        super.teardown()
    }

    @Synchronized
    override fun getUDPAdapter(): KLBaseUDPAdapter {
        // Checks run in this order: retired, unsupported combination, held off, then the cached or
        // a newly built relay.
        if (udpRetired) return KLFailUDPAdapter(name)
        if (!KLSSRUDPAdapter.isSupported(method, protocol, obfs)) {
            val adapter: KLBaseUDPAdapter = KLFailUDPAdapter("SSR")
            adapter.name = endpointName
            return adapter
        }
        if (udpRelayIsHeldOff()) {
            val adapter: KLBaseUDPAdapter = KLFailUDPAdapter("SSR", "its UDP relay is held off after a failure")
            adapter.name = endpointName
            return adapter
        }
        if (udpAdapter == null) {
            udpRelayBuiltAtNanos = KLUDPRelayBackoff.now()
            udpAdapter = KLSSRUDPAdapter(
                host = serverHost ?: "",
                port = serverPort ?: -1,
                method = method.lowercase(),
                password = password,
                protocol = protocol,
                protocolParam = protocolParam,
                factoryDelegate = WeakReference(this),
            ).apply {
                name = endpointName
                underlyingProxyFactory = underlyingFactory
            }
        }
        return udpAdapter!!
    }

    /**
     * Drops the cached relay so the next getUDPAdapter builds one for the new address. The old
     * relay is disconnected outside the lock and, no longer cached, adds no failure.
     */
    override fun serverAddressDidChange(previousAddress: String, newAddress: String) {
        var old: KLBaseUDPAdapter? = null
        synchronized(this) {
            old = udpAdapter
            udpAdapter = null
        }
        old?.disconnect()
    }

    override fun wrapMuxAdapterIfNeeded(adapterSocket: KLAdapterSocket): KLAdapterSocket =
        if (!usesConnectionPool) adapterSocket else {
            (adapterSocket as? KLMuxedAdapterSocket) ?: KLMuxedAdapterSocket(
                adapterSocket,
                connectionPoolEndpointKey(),
                KLSurgeMuxFramer(),
                true,
            ).also { it.name = adapterSocket.name }
        }

    companion object {
        /**
         * Lets callers check a method, protocol and obfs combination without building a factory.
         */
        fun isSupported(method: String, protocol: String, obfs: String): Boolean =
            KLSSRProcessor.isSupported(method, protocol, obfs)
    }
}
