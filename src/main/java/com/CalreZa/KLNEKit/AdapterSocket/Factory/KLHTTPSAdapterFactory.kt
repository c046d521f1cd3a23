/*
 * Builds HTTPS proxy adapter sockets from transfer options. It chooses between a plain CONNECT
 * socket, with TLS if the options ask for it, and an HTTP/2 CONNECT mode that uses
 * KLH2ConnectPool. http2Connect and monoProfile are fixed at construction. usesConnectionPool is
 * computed again on each getAdapterSocket call and stays off in HTTP/2 CONNECT mode. In that mode
 * the socket carries an endpoint description, and prewarmConnection builds the same description to
 * open pool connections ahead of use.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLHTTPSAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Network.KLH2ConnectEndpoint
import com.CalreZa.KLNEKit.Network.KLH2ConnectPool
import com.CalreZa.KLNEKit.Network.KLH2ConnectTLSProfile
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket

class KLHTTPSAdapterFactory(
    private val originalServerHost: String?,
    serverPort: Int?,
    val username: String?,
    val password: String?,
    val tranOptions: KLPolicyTransferOptions?,
) : KLAdapterFactory(originalServerHost) {
    override var serverPort: Int? = serverPort
    override val protocolUDPAvailable: Boolean = false

    /**
     * True only when TLS is on and the options request HTTP/2 CONNECT, so tranOptions is non-null
     * whenever this is true.
     */
    private val http2Connect: Boolean =
        tranOptions?.tls == true && tranOptions.usesHTTP2Connect()
    private val monoProfile: Boolean =
        http2Connect && (tranOptions?.monoHTTP2TLSProfile ?: false)

    init {
        usesConnectionPool = genericConnectionPoolEnabled(tranOptions?.mux ?: false) && !http2Connect
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        usesConnectionPool = genericConnectionPoolEnabled(tranOptions?.mux ?: false) && !http2Connect
        val tls = tranOptions?.tls ?: false
        // In HTTP/2 CONNECT mode the socket gets an empty ALPN list, and the endpoint's
        // offeredALPN is set instead. Otherwise the options' ALPN is used only with TLS.
        val h2 = if (http2Connect) emptyList()
        else {
            if (tls) tranOptions?.alpn ?: emptyList()
            else emptyList()
        }
        // A missing or blank sni falls back to the original host. For example, an sni of "  "
        // yields originalServerHost.
        val sni = tranOptions?.let {
            it.sni?.takeUnless { s -> s.isBlank() } ?: originalServerHost
        } ?: originalServerHost
        val socket = KLHTTPSAdapterSocket(
            serverHost ?: "",
            serverPort ?: -1,
            username,
            password,
            tls,
            sni,
            tranOptions?.skipVerify ?: false,
            h2,
        )
        socket.name = name
        if (http2Connect) {
            socket.http2Endpoint = http2Endpoint()
        }
        return wrapMuxAdapterIfNeeded(socket)
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        super.getAdapterSocketAsync(block)
    }

    private fun http2Endpoint(): KLH2ConnectEndpoint {
        // The !! holds because callers reach this only when http2Connect is true, which requires
        // non-null options.
        val tranOptions = this.tranOptions!!
        return KLH2ConnectEndpoint().also { endpoint ->
            endpoint.baseKey = "h2c|${connectionPoolEndpointKey(null, null)}"
            endpoint.serverHost = serverHost ?: ""
            endpoint.serverPort = serverPort ?: -1
            endpoint.peerName = tranOptions.sni.takeUnless { it.isBlank() } ?: originalServerHost
            endpoint.skipVerify = tranOptions.skipVerify
            endpoint.tfo = tranOptions.fastOpen
            endpoint.username = username
            endpoint.password = password
            endpoint.offeredALPN = tranOptions.http2ConnectALPN()
            endpoint.h2Only = tranOptions.requiresHTTP2Connect()
            endpoint.tlsProfile = if (monoProfile) KLH2ConnectTLSProfile.Mono else KLH2ConnectTLSProfile.Default
            // The mono profile replaces the ALPN set just above with h2 then http/1.1 and sets
            // http1OnlyWhenSelected.
            if (monoProfile) {
                endpoint.offeredALPN = listOf("h2", "http/1.1")
                endpoint.http1OnlyWhenSelected = true
            }
            endpoint.applyStreamLimit(tranOptions.effectiveMaxStreams())
            endpoint.egressInterfaceName = egressInterfaceName
            endpoint.allowOtherInterface = allowOtherInterface
            endpoint.policyName = name
            val underlying = underlyingFactory
            // Chained policies open the CONNECT transport through the underlying factory.
            endpoint.routeThrough(
                KLAdapterFactory.routeSignature(underlying),
                underlying?.let { factory -> { KLPolicyTCPSocket.transportSocketWithFactory(factory, 1) } },
            )
        }
    }

    /**
     * protocolUDPAvailable is false, so this hands back a failing adapter labelled "HTTP".
     */
    override fun getUDPAdapter(): KLBaseUDPAdapter {
        val adapter = KLFailUDPAdapter("HTTP")
        adapter.name = name
        return adapter
    }

    /**
     * Nothing is prewarmed outside HTTP/2 CONNECT mode, after an underlying proxy error, or for a
     * chained policy whose underlying factory is missing.
     */
    override fun prewarmConnection() {
        if (!http2Connect) return
        if (underlyingProxyError != null) return
        if (isChained && underlyingFactory == null) return
        // Unchained servers given by domain resolve first. Chained policies and servers with no
        // domain prewarm right away.
        if (serverDomain != null && !isChained) {
            // Prewarm only once the domain resolved and the factory is still in use.
            resolveServerAddressThen { address ->
                if (!isRetired && !address.isNullOrEmpty()) {
                    KLH2ConnectPool.prewarm(http2Endpoint())
                }
            }
            return
        }
        KLH2ConnectPool.prewarm(http2Endpoint())
    }
}
