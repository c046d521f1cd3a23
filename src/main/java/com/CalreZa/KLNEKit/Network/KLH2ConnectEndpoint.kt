package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import java.util.Base64

/**
 * Settings of one HTTP/2 CONNECT proxy endpoint.
 */
internal class KLH2ConnectEndpoint {

    // identity
    var key: String = ""
        private set
    var baseKey: String = ""
        set(value) {
            // Recompose so that a route suffix already set stays on the key.
            field = value; composeKey()
        }
    var password: String? = null
    var serverHost: String = ""
    var serverPort: Int = 0
    var peerName: String? = null
    var username: String? = null
    var policyName: String? = null

    // TLS
    var tlsProfile: KLH2ConnectTLSProfile = KLH2ConnectTLSProfile.Default
    var offeredALPN: List<String> = listOf("h2", "http/1.1")
    var skipVerify = false

    // performance
    var tfo = false
    var egressInterfaceName: String? = null
    var allowOtherInterface = false
    var maxConnections: Int = DEFAULT_MAX_CONNECTIONS
    var maxStreamsPerConnection: Int = DEFAULT_MAX_STREAMS
    var preDialThreshold: Int = DEFAULT_PRE_DIAL_THRESHOLD
    var h2Only = false
    var http1OnlyWhenSelected = false

    // routing
    /** Folded into [key] so a different route gets its own key. */
    var routeSignature: String? = null
        private set
    /** Opens the transport socket when set. */
    var transportProvider: (() -> KLTCPBaseSocket?)? = null
        private set

    /** Whether an HTTP/1.1 turn of this endpoint is allowed. */
    val mayForceHTTP1: Boolean
        get() = !h2Only && !http1OnlyWhenSelected

    /**
     * The key is baseKey alone without a route signature, else baseKey plus "|via:" and the
     * signature.
     */
    private fun composeKey() {
        val sig = routeSignature
        key = if (sig.isNullOrEmpty()) baseKey
            else "$baseKey|via:$sig"
    }

    /**
     * Non-positive streams fall back to 100. E.g. s=10 with h2Only: 10*4=40<100, so (10+99)/10=10
     * connections and preDialThreshold=10; s=1 gives 100 connections, capped at 64.
     */
    fun applyStreamLimit(streams: Int) {
        val s = if (streams > 0) streams else DEFAULT_MAX_STREAMS
        maxStreamsPerConnection = s
        // The pre-dial threshold never exceeds the per-connection stream limit.
        preDialThreshold = minOf(DEFAULT_PRE_DIAL_THRESHOLD, s)
        // when HTTP/1.1 can't be forced and the default connections don't reach the
        // tunnel capacity, spread the capacity over more connections
        maxConnections = if (!mayForceHTTP1 && s * DEFAULT_MAX_CONNECTIONS < TUNNEL_CAPACITY) {
            (s + TUNNEL_CAPACITY - 1) / s
        } else {
            DEFAULT_MAX_CONNECTIONS
        }.coerceAtMost(CONNECTION_CEILING)
    }

    /**
     * Mono keeps the full offered list; other profiles offer only http/1.1.
     */
    fun http1ALPN(): List<String> = if (tlsProfile == KLH2ConnectTLSProfile.Mono)
        offeredALPN else listOf("http/1.1")

    fun newHTTP1TLSSocket(transport: KLTCPBaseSocket): KLTCPBaseSocket? {
        if (tlsProfile == KLH2ConnectTLSProfile.Mono) {
            return KLuTLSSocket.socketWrapping(
                transport, tlsServerName(), skipVerify,
                "safari", http1ALPN())
        }
        return KLEXTLSSocket(transport, directCopy = false)
    }

    fun newHTTP2TLSSocket(transport: KLTCPBaseSocket): KLTCPBaseSocket? {
        if (tlsProfile == KLH2ConnectTLSProfile.Mono) {
            return KLuTLSSocket.socketWrapping(
                transport, tlsServerName(), skipVerify,
                "safari", offeredALPN)
        }
        return KLEXTLSSocket(transport, directCopy = false)
    }

    fun newTransportSocket(): KLTCPBaseSocket {
        val provider = transportProvider
        // A provided socket is used as is; the egress interface and fast-open settings are not
        // applied to it.
        if (provider != null) provider()?.let { return it }
        val socket = KLTCPSocket()
        socket.egressInterfaceName = egressInterfaceName
        socket.allowOtherInterface = allowOtherInterface
        if (tfo) socket.fastOpen = true
        return socket
    }

    /** `Basic` proxy credentials, or null without a username. */
    fun proxyAuthorization(): String? {
        val u = username
        if (u.isNullOrEmpty()) return null
        // Credentials are "user:password" in UTF-8; a null password gives "user:".
        val token = Base64.getEncoder().encodeToString(
            "$u:${password.orEmpty()}".toByteArray(Charsets.UTF_8))
        return "Basic $token"
    }

    /** Pins this endpoint's tunnel to a route: sockets through [transport],
     *  buckets under their own key. */
    fun routeThrough(signature: String?, transport: (() -> KLTCPBaseSocket?)?) {
        routeSignature = signature
        transportProvider = transport
        // Recompute the key so tunnels on the new route get separate buckets.
        composeKey()
    }

    /** TLS server name: [peerName] when set, else [serverHost]. */
    fun tlsServerName(): String = peerName?.takeIf { it.isNotEmpty() } ?: serverHost

    internal companion object {
        const val DEFAULT_MAX_CONNECTIONS = 4
        const val DEFAULT_MAX_STREAMS = 100
        const val DEFAULT_PRE_DIAL_THRESHOLD = 20

        private const val TUNNEL_CAPACITY = 100
        private const val CONNECTION_CEILING = 64

        /**
         * The host goes through ipFormat before ":port" is appended.
         */
        fun authority(host: String, port: Int): String =
            "${KLNetworkUtils.ipFormat(host)}:$port"
    }
}
