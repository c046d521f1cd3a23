/*
 * Builds TUIC proxy adapters: stream sockets and UDP relays, each running over a QUIC socket that
 * carries the configured certificate fingerprint. One UDP relay is cached in udpAdapter and shared
 * under the factory's lock. When that relay reports it has closed, it is detached, a failure
 * streak is updated through KLUDPRelayBackoff, and no new relay is built until the backoff window
 * ends. Detached relays are always disconnected after the lock is released. Once teardown runs,
 * the factory is retired and every later UDP request gets a failing adapter.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLFailAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLTUICAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLTUICUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterFactoryDelegate
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketProvider
import kotlin.random.Random

class KLTUICAdapterFactory(
    private val originalServerHost: String?,
    serverPort: Int?,
    private val uuid: String,
    private val password: String,
    private val tranOptions: KLPolicyTransferOptions?
) : KLAdapterFactory(originalServerHost) {
    /**
     * The shared relay handed to every getUDPAdapter caller. It is cleared when it closes, when
     * the server address changes, or on teardown.
     */
    private var udpAdapter: KLTUICUDPAdapter? = null
    /**
     * Set when a closed relay is detected. It is cleared only by udpRelayIsHeldOffLocked, once the
     * backoff window has passed.
     */
    private var udpFailed = false
    /**
     * This streak is kept when udpFailed is cleared, so the next failure builds on it.
     */
    private var udpFailStreak = 0
    private var udpFailedAtNanos = 0L
    /**
     * Never reset once set, so after teardown getUDPAdapter keeps returning KLFailUDPAdapter.
     */
    private var udpRetired = false
    /**
     * The build time of the current relay, passed to streakAfterFailure together with the close
     * time.
     */
    private var udpRelayBuiltAtNanos: Long? = null

    override var serverPort: Int? = serverPort

    override val supportsRawGenericMux: Boolean
        get() = false

    override val rawGenericMuxOptOutReason: String
        get() = "TUIC is not multiplexed, as on Apple"

    override val transportNeedsUpstreamUDP: Boolean
        get() = true

    override val udpChainingSupported: Boolean
        get() = true

    init {
        usesConnectionPool = genericConnectionPoolEnabled(tranOptions?.mux == true)
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        if (underlyingProxyError != null) {
            return KLFailAdapterSocket
        }
        // A blank sni such as "  " falls back to originalServerHost, the same as a null sni.
        val sni = tranOptions?.sni?.takeUnless { it.isBlank() } ?: originalServerHost
        // An unset host or port is passed on as "" and -1 rather than failing here.
        val adapterSocket =
                KLTUICAdapterSocket(
                        serverHost ?: "",
                        serverPort ?: -1,
                        uuid,
                        password,
                        sni,
                        tranOptions?.skipVerify == true,
                        tranOptions?.alpn ?: listOf(),
                        ::quicSocketFactory
                )
        adapterSocket.name = name
        // Recomputed on every call, so a later change to the pool setting takes effect here.
        usesConnectionPool = genericConnectionPoolEnabled(tranOptions?.mux == true)
        return wrapMuxAdapterIfNeeded(adapterSocket)
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        super.getAdapterSocketAsync(block)
    }

    override val protocolUDPAvailable: Boolean
        get() = !udpRelayIsHeldOff()

    override fun getUDPAdapter(): KLBaseUDPAdapter {
        // The dead relay is only collected inside the lock. Its disconnect runs at the end of the
        // method, after the lock is released.
        var deadRelay: KLTUICUDPAdapter? = null
        val result =
                synchronized(this) {
                    if (udpRetired) {
                        return@synchronized KLFailUDPAdapter(name)
                    }
                    deadRelay = takeClosedRelayLocked()
                    val adapter = udpAdapter
                    when {
                        adapter != null -> {
                            adapter.name = name
                            adapter
                        }
                        udpRelayIsHeldOffLocked() -> {
                            KLFailUDPAdapter("TUIC", "its UDP relay is held off after a failure")
                                .also { it.name = name }
                        }
                        else -> {
                            // Stamped before the build so that streakAfterFailure can measure how
                            // long this relay lived.
                            udpRelayBuiltAtNanos = KLUDPRelayBackoff.now()
                            buildUDPAdapter(underlyingFactory).also { udpAdapter = it }
                        }
                    }
                }
        deadRelay?.disconnect()
        return result
    }

    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        super.getUDPAdapterAsync(block)
    }

    override fun newUDPAdapterThroughUpstream(
            upstream: KLAdapterFactory,
            delegate: KLUDPAdapterFactoryDelegate
    ): KLBaseUDPAdapter {
        // Relays built through an upstream factory are not cached and do not touch the backoff
        // state.
        return buildUDPAdapter(upstream)
    }

    private fun buildUDPAdapter(upstream: KLAdapterFactory?): KLTUICUDPAdapter {
        val sni = tranOptions?.sni?.takeUnless { it.isBlank() } ?: originalServerHost
        // Each call draws a new value in 1..65534 for the relay. The lambda routes every QUIC
        // socket it creates through upstream.
        return KLTUICUDPAdapter(
                        serverHost ?: "",
                        serverPort ?: -1,
                        uuid,
                        password,
                        sni,
                        tranOptions?.skipVerify == true,
                        tranOptions?.alpn ?: listOf(),
                        Random.nextInt(1, 65535),
                        { quicSocketFactory().apply { setUnderlyingProxy(upstream) } }
                )
                .also {
                    it.name = name
                    it.underlyingProxyFactory = upstream
                }
    }

    private fun takeClosedRelayLocked(): KLTUICUDPAdapter? {
        val adapter = udpAdapter ?: return null
        if (!adapter.relayClosed) return null
        // If the relay did not record when it closed, the detection time is used instead.
        val closedAt = adapter.relayClosedAtNanos ?: KLUDPRelayBackoff.now()
        udpAdapter = null
        udpFailed = true
        udpFailStreak =
                KLUDPRelayBackoff.streakAfterFailure(udpFailStreak, udpRelayBuiltAtNanos, closedAt)
        udpFailedAtNanos = closedAt
        // A first failure is not logged; logging starts from the second failure in a streak.
        if (udpFailStreak > 1) {
            KLUDPRelayBackoff.logFailure(
                    name,
                    udpFailStreak,
                    KLUDPRelayBackoff.retryDelayNanosForStreak(udpFailStreak)
            )
        }
        return adapter
    }

    private fun udpRelayIsHeldOff(): Boolean {
        val (deadRelay, heldOff) =
                synchronized(this) { takeClosedRelayLocked() to udpRelayIsHeldOffLocked() }
        deadRelay?.disconnect()
        return heldOff
    }

    private fun udpRelayIsHeldOffLocked(): Boolean {
        if (!udpFailed) return false
        // Once the window has passed, udpFailed is cleared so the next request builds a relay.
        if (KLUDPRelayBackoff.isHeldOff(udpFailedAtNanos, udpFailStreak, KLUDPRelayBackoff.now())) {
            return true
        }
        udpFailed = false
        return false
    }

    override fun serverAddressDidChange(previousAddress: String, newAddress: String) {
        // An address change drops the relay without counting it as a failure or starting a
        // backoff.
        val adapter = synchronized(this) { udpAdapter.also { udpAdapter = null } }
        adapter?.disconnect()
    }

    override fun teardown() {
        val adapter =
                synchronized(this) {
                    // A repeated teardown returns here, so super.teardown runs only once.
                    if (udpRetired) return
                    udpRetired = true
                    udpAdapter.also { udpAdapter = null }
                }
        adapter?.disconnect()
        super.teardown()
    }

    /**
     * Builds the QUIC stack used by this TUIC proxy.
     */
    fun quicSocketFactory(): KLQUICSocket =
            KLQUICSocketProvider.create().also {
                // A blank fingerprint is passed as null, the same as an unset one.
                it.setCertificateFingerprint(tranOptions?.certFingerprint?.takeUnless { s -> s.isBlank() })
            }
}
