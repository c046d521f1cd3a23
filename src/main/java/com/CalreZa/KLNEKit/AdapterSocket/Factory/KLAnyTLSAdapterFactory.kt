/*
 * Creates TCP sockets and a UDP relay for an AnyTLS outbound, all carried over one client that is
 * built at construction from the password and per-policy transfer options. A TCP request returns a
 * new adapter socket bound to that client, possibly wrapped for mux, or a failing socket once the
 * upstream proxy reports an error. UDP requests share one cached relay, guarded by the factory's
 * monitor. When that relay disconnects, a failure streak is updated, and past the tolerated
 * replacements every request gets a failing adapter until the backoff window expires. Teardown
 * retires the relay for good, while an address change only drops it.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSClient
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSTLSOptions
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLAnyTLSAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLFailAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLAnyTLSUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterFactoryDelegate
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import java.lang.ref.WeakReference

/**
 * AnyTLS. Owns one [KLAnyTLSClient]; TCP sockets and the UDP relay are carried over sessions
 * of that client.
 */
class KLAnyTLSAdapterFactory(
    originalServerHost: kotlin.String?,
    serverPort: kotlin.Int?,
    private val password: kotlin.String,
    /** Per-policy transfer options (SNI, ALPN, skip-verify, padding, ECH). null = defaults. */
    private val tranOptions: KLPolicyTransferOptions?,
) : KLAdapterFactory(originalServerHost) {

    override var serverPort: kotlin.Int? = serverPort

    /** True while the UDP relay is held off after repeated failures. */
    private fun udpRelayIsHeldOff(): kotlin.Boolean = synchronized(this) {
        if (udpFailed) {
            // The streak is shifted by the tolerated replacements. For example, udpFailCount 7
            // asks about backoff step 2, the same step that was logged when the failure was
            // recorded.
            if (KLUDPRelayBackoff.isHeldOff(udpFailedAtNanos, udpFailCount - UDP_RELAY_IMMEDIATE_REPLACEMENTS,
                    KLUDPRelayBackoff.now())
            ) {
                true
            } else {
                // Expiry clears only the flag and keeps udpFailCount, so streakAfterFailure still
                // sees the earlier streak on the next disconnect.
                udpFailed = false
                false
            }
        } else {
            false
        }
    }

    /** True unless the AnyTLS UDP relay is held off after failures. */
    override val protocolUDPAvailable: kotlin.Boolean
        get() = !udpRelayIsHeldOff()

    /** Builds a UDP relay on a client session reached through [factory]. */
    private fun buildUDPAdapter(factory: KLAdapterFactory?, delegate: KLUDPAdapterFactoryDelegate): KLAnyTLSUDPAdapter {
        // The delegate is held weakly, so the relay does not keep it alive. The session is reached
        // through the factory that was passed in: underlyingFactory for the cached relay, or an
        // upstream factory for chained relays.
        val adapter = KLAnyTLSUDPAdapter(
            client.getSession(serverHost ?: "", serverPort ?: -1, factory),
            WeakReference(delegate),
        )
        adapter.name = name
        adapter.underlyingProxyFactory = factory
        return adapter
    }

    /**
     * The relay handed out by getUDPAdapter. Only this instance's disconnects count toward the
     * failure streak.
     */
    private var udpAdapter: KLAnyTLSUDPAdapter? = null

    /**
     * Failure streak of the UDP relay. It survives disconnects and is updated by
     * [KLUDPRelayBackoff.streakAfterFailure].
     */
    private var udpFailCount = 0
    /**
     * Start of the current hold-off, read by udpRelayIsHeldOff.
     */
    private var udpFailedAtNanos: Long = 0
    private var udpFailed = false
    /**
     * Build time of the cached relay, passed to streakAfterFailure when it disconnects.
     */
    private var udpRelayBuiltAtNanos: Long? = null
    /**
     * Set once by teardown; after that, no relay is ever built again.
     */
    private var udpRetired = false

    override fun didDisconnect(adapter: KLBaseUDPAdapter) {
        super.didDisconnect(adapter)
        synchronized(this) {
            // Relays from newUDPAdapterThroughUpstream are never cached, so their disconnects
            // leave the streak alone.
            if (adapter === udpAdapter) {
                udpAdapter = null
                val now = KLUDPRelayBackoff.now()
                udpFailCount = KLUDPRelayBackoff.streakAfterFailure(udpFailCount, udpRelayBuiltAtNanos, now)
                // With the constant at 5, streaks 1 to 5 only drop the relay, and a streak of 6
                // starts the hold-off at backoff step 1.
                if (udpFailCount > UDP_RELAY_IMMEDIATE_REPLACEMENTS) {
                    udpFailed = true
                    udpFailedAtNanos = now
                    KLUDPRelayBackoff.logFailure(name, udpFailCount,
                        KLUDPRelayBackoff.retryDelayNanosForStreak(udpFailCount - UDP_RELAY_IMMEDIATE_REPLACEMENTS)
                    )
                }
            }
        }
    }

    override val udpChainingSupported: kotlin.Boolean = true
    override val rawGenericMuxOptOutReason: kotlin.String = "AnyTLS is not multiplexed, as on Apple"

    internal val client: KLAnyTLSClient
    private val originalServerHost: kotlin.String?
    private val peerName: kotlin.String?
    private val alpn: kotlin.collections.List<kotlin.String>

    init {
        // Absent options fall back to defaults; a blank SNI falls back to the server host.
        this.originalServerHost = originalServerHost
        peerName = tranOptions?.sni?.takeIf { !it.isBlank() } ?: originalServerHost
        alpn = tranOptions?.alpn ?: emptyList()
        client = KLAnyTLSClient(
            password,
            peerName,
            tranOptions?.skipVerify ?: false,
            alpn,
            tranOptions?.paddingStopCount ?: -1,
            tranOptions?.paddingScheme ?: emptyList(),
            // TCP socket factory for the client's connections
            { KLTCPSocket() },
            tlsOptions = KLAnyTLSTLSOptions(
                tranOptions?.effectiveFingerprint ?: "",
                tranOptions?.ech ?: false,
                tranOptions?.echConfig ?: "",
                tranOptions?.echPublicName ?: "",
            ),
        )
        // Computed here for the first time and again in getAdapterSocket.
        usesConnectionPool = genericConnectionPoolEnabled(tranOptions?.mux == true)
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        // Once the underlying proxy has failed, every TCP request gets the failing socket instead
        // of a connection attempt.
        underlyingProxyError?.let { return KLFailAdapterSocket }
        val socket = KLAnyTLSAdapterSocket(
            host = serverHost ?: "",
            port = serverPort ?: -1,
            password = password,
            peerName = peerName,
            skipVerify = tranOptions?.skipVerify ?: false,
            alpn = alpn,
            paddingScheme = tranOptions?.paddingScheme ?: emptyList(),
            paddingStopCount = tranOptions?.paddingStopCount ?: -1,
            client = client,
        )
        socket.name = name
        // Refresh the connection-pool classification after building the socket.
        usesConnectionPool = genericConnectionPoolEnabled(tranOptions?.mux == true)
        // The result may be a mux wrapper around the socket rather than the socket itself.
        return wrapMuxAdapterIfNeeded(socket)
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) = super.getAdapterSocketAsync(block)

    override fun getUDPAdapter(): KLBaseUDPAdapter? {
        return synchronized(this) {
            // After teardown, a failing adapter is returned before the backoff check, so
            // retirement outranks hold-off.
            if (udpRetired) return KLFailUDPAdapter(name)
            // The monitor is reentrant, so this nested synchronized check runs while the lock is
            // already held.
            if (udpRelayIsHeldOff()) {
                return KLFailUDPAdapter("AnyTLS",
                    "its UDP relay is held off after a failure"
                ).also { it.name = name }
            }
            udpAdapter?.let { return it }
            // Stamped before the build so that a later disconnect of this relay can report its
            // build time.
            udpRelayBuiltAtNanos = KLUDPRelayBackoff.now()
            buildUDPAdapter(underlyingFactory, this).also { udpAdapter = it }
        }
    }

    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) = super.getUDPAdapterAsync(block)

    /**
     * Chained relays are built fresh on every call and are neither cached nor tracked for backoff.
     */
    override fun newUDPAdapterThroughUpstream(factory: KLAdapterFactory, delegate: KLUDPAdapterFactoryDelegate): KLBaseUDPAdapter {
        return buildUDPAdapter(factory, delegate)
    }

    /**
     * An address change drops the current UDP relay; the next request builds a new one.
     */
    override fun serverAddressDidChange(previousAddress: kotlin.String, newAddress: kotlin.String) {
        // Detaching the relay under the lock means didDisconnect no longer matches it, so dropping
        // it here adds nothing to the failure streak.
        val stale = synchronized(this) {
            val adapter = udpAdapter
            udpAdapter = null
            adapter
        }
        // Disconnecting outside the lock keeps the monitor free while the relay shuts down.
        stale?.disconnect()
    }

    override fun teardown() {
        // Retire the UDP relay only once; later calls do nothing.
        val adapter = synchronized(this) {
            // This return leaves teardown itself, so a repeated call also skips super.teardown.
            if (udpRetired) return
            udpRetired = true
            val current = udpAdapter
            udpAdapter = null
            current
        }
        adapter?.disconnect()
        super.teardown()
    }

    private companion object {
        /** Relay failures tolerated before the UDP relay backoff begins. */
        const val UDP_RELAY_IMMEDIATE_REPLACEMENTS = 5
    }

    override val supportsRawGenericMux: kotlin.Boolean = false
}
