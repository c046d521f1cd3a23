package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSocks5AdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSocks5UDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterFactoryDelegate
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import java.lang.ref.WeakReference

/**
 * A SOCKS5 upstream carrying TCP and, through its own UDP relay, UDP.
 */
class KLSocks5AdapterFactory(
    originalServerHost: String?,
    override var serverPort: Int?,

    val username: String?,
    val password: String?,
    val tranOptions: KLPolicyTransferOptions?
) : KLAdapterFactory(originalServerHost) {

    private val originalServerHost: String? = originalServerHost
    private val peerName: String?
        get() = tranOptions?.sni?.takeIf { it.isNotBlank() } ?: originalServerHost

    init {
        usesConnectionPool = genericConnectionPoolEnabled(tranOptions?.mux == true)
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        usesConnectionPool = genericConnectionPoolEnabled(tranOptions?.mux == true)
        val socket = KLSocks5AdapterSocket(
            host = serverHost ?: "",
            port = serverPort ?: -1,
            username = username,
            password = password,
            enabledTLS = tranOptions?.tls == true,
            peerName = peerName,
            skipVerify = tranOptions?.skipVerify == true,
            alpn = emptyList()
        )
        socket.name = name
        return wrapMuxAdapterIfNeeded(socket)
    }

    override val protocolUDPAvailable: Boolean
        get() = !udpRelayIsHeldOff()

    private var udpAdapter: KLBaseUDPAdapter? = null
    /** Set by didDisconnect when the UDP relay dies; while [KLUDPRelayBackoff] holds it off,
     * getUDPAdapter hands out a fail adapter instead of building a new relay. */
    private var udpFail = false
    /** Consecutive relay failures and when the last one happened; they drive the backoff. */
    private var udpFailStreak = 0
    private var udpFailedAtNanos = 0L
    /** When the current relay was built; null until one is. */
    private var udpRelayBuiltAtNanos: Long? = null
    /** Set by [teardown]: no new relay is built afterwards.
     * Guarded by `this` like the rest of the mutable cache. */
    private var udpRetired = false
    override val udpChainingSupported: Boolean = true
    override val udpRelayNeedsUpstreamUDP: Boolean = true

    override fun serverAddressDidChange(previousAddress: String, newAddress: String) {
        val relay = synchronized(this) {
            udpAdapter.also { udpAdapter = null }
        }
        relay?.disconnect()
    }

    private fun udpRelayIsHeldOff(): Boolean = synchronized(this) {
        udpFail && if (KLUDPRelayBackoff.isHeldOff(
                udpFailedAtNanos, udpFailStreak, KLUDPRelayBackoff.now()
            )
        ) {
            true
        } else {
            udpFail = false  // held off long enough: allow a new relay
            false
        }
    }

    @Synchronized
    override fun getUDPAdapter(): KLBaseUDPAdapter {
        if (udpRetired) return KLFailUDPAdapter(name)
        // A held-off relay gets a fail adapter for this request only; a new relay is built
        // once the hold-off expires.
        if (udpRelayIsHeldOff()) {
            return KLFailUDPAdapter("SOCKS5", "its UDP relay is held off after a failure").also {
                it.name = endpointName
            }
        }
        if (udpAdapter == null) {
            udpRelayBuiltAtNanos = KLUDPRelayBackoff.now()
            udpAdapter = buildUDPAdapter(underlyingFactory, this)
        }
        return udpAdapter as KLBaseUDPAdapter
    }

    /**
     * Builds the UDP relay, shared by direct and chained UDP.
     */
    private fun buildUDPAdapter(
        factory: KLAdapterFactory?,
        delegate: KLUDPAdapterFactoryDelegate
    ): KLSocks5UDPAdapter =
        KLSocks5UDPAdapter(
            host = serverHost ?: "",
            port = serverPort ?: -1,
            username = username,
            password = password,
            enableTLS = tranOptions?.tls == true,
            peerName = peerName,
            skipVerify = tranOptions?.skipVerify == true,
            alpn = emptyList(),
            factoryDelegate = WeakReference(delegate),
            upstream = factory
        ).also { it.name = endpointName }

    override fun newUDPAdapterThroughUpstream(
        upstream: KLAdapterFactory,
        upstreamDelegate: KLUDPAdapterFactoryDelegate
    ): KLBaseUDPAdapter? = buildUDPAdapter(upstream, upstreamDelegate)

    override fun didDisconnect(adapter: KLBaseUDPAdapter) {
        super.didDisconnect(adapter)
        synchronized(this) {
            if (adapter === udpAdapter) {
                udpFail = true
                val now = KLUDPRelayBackoff.now()
                udpFailStreak = KLUDPRelayBackoff.streakAfterFailure(
                    udpFailStreak, udpRelayBuiltAtNanos, now
                )
                udpFailedAtNanos = now
                if (udpFailStreak > 1) {
                    KLUDPRelayBackoff.logFailure(
                        name, udpFailStreak,
                        KLUDPRelayBackoff.retryDelayNanosForStreak(udpFailStreak)
                    )
                }
                udpAdapter = null
            }
        }
    }

    /** Retires the UDP relay once, disconnecting the cached one before the base teardown. */
    override fun teardown() {
        val toDisconnect = synchronized(this) {
            if (udpRetired) return
            udpRetired = true
            udpAdapter.also { udpAdapter = null }
        }
        toDisconnect?.disconnect()
        super.teardown()
    }
}
