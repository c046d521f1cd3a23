package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLTrojanAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLTrojanStreamUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLTrojanUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterFactoryDelegate
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Network.KLXHTTPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import java.lang.ref.WeakReference
import java.security.MessageDigest

class KLTrojanAdapterFactory(
    private val originalServerHost: String?,
    serverPort: Int?,
    password: String,
    private val tranOptions: KLPolicyTransferOptions?,
) : KLAdapterFactory(originalServerHost) {

    override var serverPort: Int? = serverPort
    private val passwordHash: String = sha224(password)
    private var udpAdapter: KLBaseUDPAdapter? = null
    private var udpRetired: Boolean = false
    private var udpFailed: Boolean = false
    private var udpFailStreak = 0
    private var udpFailedAtNanos = 0L
    private var udpRelayBuiltAtNanos: Long? = null

    /**
     * Any one of ws, gRPC or XHTTP sends UDP over the stream carrier. With no options at all, the
     * standalone carrier is used.
     */
    private val udpRidesTransport: Boolean
        get() = tranOptions?.let { it.wsEnable || it.grpcEnable || it.xhttpEnable } ?: false

    override val udpChainingSupported: Boolean
        get() = true

    init {
        // The pool is used only when mux is pooled and the options permit it. With no options, mux
        // counts as false and the permission as true.
        usesConnectionPool = (genericConnectionPoolEnabled(tranOptions?.mux ?: false)
            && (tranOptions?.connectionPoolMuxAllowed() ?: true)
        )
    }

    /**
     * This is true only for XHTTP when its TLS, REALITY and ALPN settings make it speak HTTP/3. It
     * is always false without options.
     */
    override val transportNeedsUpstreamUDP: Boolean
        get() = tranOptions?.let { it.xhttpEnable && KLXHTTPSocket.speaksHTTP3(it.tls, it.reality, it.alpn) } ?: false

    /**
     * Builds the UDP relay for this proxy. When the proxy rides a ws/gRPC/XHTTP transport, UDP is carried
     * over a Trojan stream socket ([KLTrojanStreamUDPAdapter]); otherwise a standalone
     * [KLTrojanUDPAdapter] is built, dialed through [underlying] when one is given.
     */
    private fun buildUDPAdapter(
        underlying: KLAdapterFactory?,
        delegate: KLUDPAdapterFactoryDelegate,
    ): KLBaseUDPAdapter {
        if (udpRidesTransport) {
            // Stream carrier: each stream is opened on a fresh Trojan socket from this factory.
            val stream = KLTrojanStreamUDPAdapter { socketFor(this@KLTrojanAdapterFactory) }
            stream.name = endpointName
            stream.underlyingProxyFactory = underlying
            return stream
        }
        // Standalone carrier: missing options fall back to empty strings, false flags and an empty ALPN list.
        val adapterServerHost = serverHost ?: ""
        // A missing port is passed as -1 and a missing host as "".
        val adapterServerPort = serverPort ?: -1
        // A blank SNI counts as unset. For example, an SNI of "  " falls back to
        // originalServerHost, the host given at construction, not the current serverHost.
        val adapterSNI = tranOptions?.sni?.takeIf { !it.isBlank() } ?: originalServerHost
        val adapterSkipCertCheck = tranOptions?.skipVerify ?: false
        val adapterAlpn = tranOptions?.alpn ?: emptyList()
        val adapterDelegate = WeakReference(delegate)
        // Run UDP through the underlying factory's transport socket when there is one, else a plain TCP socket.
        val socketFactory: () -> KLTCPBaseSocket = if (underlying != null) { { transportSocketFor(underlying) } } else { { newTCPSocket() } }
        val adapterFingerprint = tranOptions?.effectiveFingerprint ?: ""
        val adapterECHEnable = tranOptions?.ech ?: false
        val adapterECHConfig = tranOptions?.echConfig ?: ""
        val adapterECHPublicName = tranOptions?.echPublicName ?: ""
        val adapterRealityEnable = tranOptions?.reality ?: false
        val adapterRealityServerName = tranOptions?.serverName ?: ""
        val adapterRealityShortId = tranOptions?.shortId ?: ""
        val adapterRealityPublicKey = tranOptions?.publicKey ?: ""
        val adapterRealitySpiderX = tranOptions?.spiderX ?: ""
        val adapterFingerPrintVal = tranOptions?.effectiveFingerprint ?: ""
        val adapter = KLTrojanUDPAdapter(
            adapterServerHost, adapterServerPort,
            passwordHash, adapterSNI, adapterSkipCertCheck, adapterAlpn, adapterDelegate, socketFactory,
            adapterFingerprint,
            adapterECHEnable,
            adapterECHConfig, adapterECHPublicName,
            adapterRealityEnable, adapterRealityServerName, adapterRealityShortId, adapterRealityPublicKey, adapterRealitySpiderX, adapterFingerPrintVal,
        )
        adapter.name = endpointName
        adapter.underlyingProxyFactory = underlying
        return adapter
    }

    private fun newTrojanSocket(): KLTrojanAdapterSocket {
        val socket = KLTrojanAdapterSocket(
            host = serverHost ?: "",
            port = serverPort ?: -1,
            passwordHash = passwordHash,
            enableTLS = tranOptions?.tls ?: false,
            peerName = tranOptions?.sni?.takeIf { !it.isBlank() } ?: originalServerHost,
            skipVerify = tranOptions?.skipVerify ?: false,
            alpn = tranOptions?.alpn ?: emptyList(),
            wsEnable = tranOptions?.wsEnable ?: false,
            wsPath = tranOptions?.wsPath ?: "",
            wsHeaders = tranOptions?.wsHeader ?: emptyMap(),
            grpcEnable = tranOptions?.grpcEnable ?: false,
            grpcServiceName = tranOptions?.grpcServiceName ?: "",
            grpcMultiMode = tranOptions?.grpcMultiMode ?: false,
            tlsFingerprint = tranOptions?.effectiveFingerprint ?: "",
            ech = tranOptions?.ech ?: false,
            echConfig = tranOptions?.echConfig ?: "",
            echPublicName = tranOptions?.echPublicName ?: "",
            xhttpConfig = tranOptions?.xhttpConfiguration(),
            reality = tranOptions?.reality ?: false,
            realityServerName = tranOptions?.serverName ?: "",
            realityShortId = tranOptions?.shortId ?: "",
            realityPublicKey = tranOptions?.publicKey ?: "",
            realitySpiderX = tranOptions?.spiderX ?: "",
        )
        socket.name = name // inherit the factory's name
        return socket
    }

    /**
     * True while the post-failure back-off is still in force. Expires lazily: once the delay has passed,
     * the failed flag is cleared on the next check.
     */
    private fun udpRelayIsHeldOff(): Boolean = synchronized(this) {
        if (!udpFailed) return@synchronized false
        // When the delay has passed, only the failed flag is cleared. udpFailStreak is kept, so
        // the next failure's streak is computed from it.
        if (KLUDPRelayBackoff.isHeldOff(udpFailedAtNanos, udpFailStreak, KLUDPRelayBackoff.now())) true else { udpFailed = false; false }
    }

    /** UDP is available unless the relay is held off after a failure. */
    override val protocolUDPAvailable: Boolean get() = !udpRelayIsHeldOff()

    override fun getUDPAdapter(): KLBaseUDPAdapter? {
            synchronized(this) {
                // Once retired, this factory never builds a relay again and hands out a new
                // failing adapter on each call.
                if (udpRetired) return KLFailUDPAdapter(name)
                // A terminated stream adapter is dropped so a fresh one is built.
                (udpAdapter as? KLTrojanStreamUDPAdapter)?.let { if (it.isTerminated) udpAdapter = null }
                if (udpAdapter == null && !udpRelayIsHeldOff()) {
                    // The build time is recorded so that streakAfterFailure can see how long this
                    // relay lived before it failed.
                    udpRelayBuiltAtNanos = KLUDPRelayBackoff.now()
                    udpAdapter = buildUDPAdapter(underlyingFactory, this)
                }
                // The failing adapter is not cached, so the first call after the back-off expires
                // builds a real relay.
                return udpAdapter ?: KLFailUDPAdapter("Trojan", "its UDP relay is held off after a failure").also {
                    it.name = endpointName
                }
            }
        }

    /** Builds a relay through the given upstream factory, defaulting the delegate to this factory. */
    override fun newUDPAdapterThroughUpstream(factory: KLAdapterFactory, delegate: KLUDPAdapterFactoryDelegate): KLBaseUDPAdapter {
        return buildUDPAdapter(factory, delegate)
    }

    /**
     * The server address changed: drop the current relay (under the lock) and disconnect it so the next
     * UDP flow builds a new one.
     */
    override fun serverAddressDidChange(previousAddress: String, newAddress: String) {
        // The field is cleared under the lock before disconnect runs, so if the old relay reports
        // back through didDisconnect, it no longer matches udpAdapter and no back-off is armed.
        val dropped = synchronized(this) { udpAdapter.also { udpAdapter = null } }
        dropped?.disconnect()
    }

    /**
     * The relay just died. Drop it (under the lock) so the next UDP flow rebuilds fresh, and arm the shared
     * back-off so a dead proxy isn't re-dialed right away; repeated failures are logged.
     */
    override fun didDisconnect(adapter: KLBaseUDPAdapter) {
        super.didDisconnect(adapter)
        synchronized(this) {
            // Identity check: a relay already replaced or dropped (for example by
            // serverAddressDidChange or teardown) that disconnects late neither arms the back-off
            // nor clears the current relay.
            if (adapter === udpAdapter) {
                udpFailed = true
                val now = KLUDPRelayBackoff.now()
                // The streak and failure time are set together under the lock, so the hold-off
                // check always reads a matching pair.
                udpFailStreak = KLUDPRelayBackoff.streakAfterFailure(udpFailStreak, udpRelayBuiltAtNanos, now)
                udpFailedAtNanos = now
                // The first failure is not logged. Logging starts from the second consecutive
                // failure.
                if (udpFailStreak > 1) {
                    KLUDPRelayBackoff.logFailure(name, udpFailStreak, KLUDPRelayBackoff.retryDelayNanosForStreak(udpFailStreak))
                }
                udpAdapter = null
            }
        }
    }

    /**
     * Retires UDP for this factory: the current relay is dropped and disconnected, and later requests get a
     * failing adapter instead of a fresh one.
     */
    override fun teardown() {
        val retired = synchronized(this) {
            // This return leaves teardown itself, so a second call skips both the disconnect and
            // super.teardown.
            if (udpRetired) return
            udpRetired = true
            udpAdapter.also { udpAdapter = null }
        }
        // Disconnect runs after the lock is released.
        retired?.disconnect()
        super.teardown()
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        val socket = newTrojanSocket()
        // The pool flag is recomputed on every socket request with the same rule as at
        // construction.
        usesConnectionPool = genericConnectionPoolEnabled(tranOptions?.mux ?: false) && (tranOptions?.connectionPoolMuxAllowed() ?: true)
        return wrapMuxAdapterIfNeeded(socket)
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        super.getAdapterSocketAsync(block)
    }

    companion object {
        private fun sha224(password: String): String {
            val digest = MessageDigest.getInstance("SHA-224").digest(password.toByteArray(Charsets.UTF_8))
            // SHA-224 yields 28 bytes, and each is printed as two lowercase hex digits, so the
            // hash is always 56 characters long.
            return digest.joinToString("") { String.format("%02x", it) }
        }

        private fun socketFor(factory: KLTrojanAdapterFactory): KLTrojanAdapterSocket =
            factory.newTrojanSocket().also { s ->
                factory.egressInterfaceName?.let { s.egressInterfaceName = it }
                if (factory.allowOtherInterface) s.allowOtherInterface = true
            }
        private fun newTCPSocket(): KLTCPBaseSocket = KLTCPSocket()
        /** [underlying]'s transport socket. */
        private fun transportSocketFor(underlying: KLAdapterFactory): KLTCPBaseSocket = KLPolicyTCPSocket.transportSocketWithFactory(underlying)
    }
}
