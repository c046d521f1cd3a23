/*
 * Builds Shadowsocks TCP sockets and UDP adapters for one server, choosing SS-2022 or legacy
 * framing from the method name. TCP requests go through getAdapterSocket, which builds a fresh
 * stream socket and may wrap it for connection pooling. UDP uses one lazily built adapter cached
 * under the instance lock. That adapter is either a UDP-over-TCP tunnel that opens new stream
 * sockets, an SS-2022 adapter or a legacy one. A server address change drops the cache unless
 * UDP-over-TCP is on. teardown retires UDP for good, so later calls get a failing adapter.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLMuxedAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSS2022AdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSSAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLShadowsocksShadowTLSWarnings
import com.CalreZa.KLNEKit.AdapterSocket.KLShadowsocksStreamTransport
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSS2022UDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSSUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLShadowsocksUoTUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterFactoryDelegate
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.RawSocket.Mux.KLSurgeMuxFramer

class KLSSAdapterFactory(
    originalServerHost: String?,
    override var serverPort: Int?,
    val method: String,
    val password: String?,
    val obfs: String = "",
    val obfsHost: String = "",
    private val tranOptions: KLPolicyTransferOptions? = null
) : KLAdapterFactory(originalServerHost) {
    override val supportsRawGenericMux: Boolean = false

    override val udpChainingSupported: Boolean = true

    private val shadowTLS = KLShadowsocksShadowTLSWarnings(tranOptions, originalServerHost)
    private val udpOverTCP = tranOptions?.udpOverTCP ?: false
    /**
     * The version is 2 when there are no options or no effective version.
     */
    private val udpOverTCPVersion = tranOptions?.effectiveUDPOverTCPVersion ?: 2

    init {
        // Pooling follows only the mux option and decides whether wrapMuxAdapterIfNeeded wraps
        // sockets.
        usesConnectionPool = tranOptions?.mux ?: false
    }

    // UDP-over-TCP carries the datagrams inside the proxy's TCP stream.
    override val udpRelayNeedsUpstreamUDP: Boolean
        get() = !udpOverTCP

    /**
     * udpAdapter and udpRetired are read and written only while holding the instance lock.
     */
    private var udpAdapter: KLBaseUDPAdapter? = null
    private var udpRetired = false
    /**
     * Keeps the constructor host, which newStreamSocket hands to the stream transport while the
     * socket dials serverHost.
     */
    private val originalServerHost = originalServerHost

    // Builds one SS socket for the current server: SS-2022 vs legacy framing,
    // optional stream transport, name and first-use warning.
    private fun newStreamSocket(): KLAdapterSocket {
        val transport = KLShadowsocksStreamTransport.fromOptions(tranOptions, originalServerHost)
        shadowTLS.sayOnFirstUse(name)
        val socket: KLAdapterSocket =
            if (method.lowercase().startsWith("2022-blake3-")) {
                // cipher-2022: dedicated adapter.
                KLSS2022AdapterSocket(serverHost ?: "", serverPort ?: -1, method, password).also {
                    it.streamTransport = transport
                }
            } else {
                // When a transport is configured, obfs and obfsHost are not passed, so the
                // transport replaces them.
                if (transport != null) {
                    KLSSAdapterSocket(serverHost ?: "", serverPort ?: -1, method, password).also {
                        it.streamTransport = transport
                    }
                } else {
                    KLSSAdapterSocket(serverHost ?: "", serverPort ?: -1, method, password, obfs, obfsHost)
                }
            }
        socket.name = name
        return socket
    }

    /**
     * Each call builds a new socket, and none is cached.
     */
    override fun getAdapterSocket(): KLAdapterSocket =
        wrapMuxAdapterIfNeeded(newStreamSocket())

    @Synchronized
    override fun getUDPAdapter(): KLBaseUDPAdapter {
        // After teardown a new failing adapter is returned on each call and is never cached.
        if (udpRetired) return KLFailUDPAdapter(name)
        if (udpAdapter == null) {
            // The adapter is built once over underlyingFactory and reused until the address
            // changes or teardown runs.
            udpAdapter = buildUDPAdapter(underlyingFactory)
        }
        return udpAdapter!!
    }

    override fun newUDPAdapterThroughUpstream(
        factory: KLAdapterFactory, delegate: KLUDPAdapterFactoryDelegate
    ): KLBaseUDPAdapter =
        buildUDPAdapter(factory)

    private fun buildUDPAdapter(factory: KLAdapterFactory?): KLBaseUDPAdapter {
        val udp = if (udpOverTCP) {
            KLShadowsocksUoTUDPAdapter(udpOverTCPVersion, {
                // The tunnel calls this for each connection it needs, so every connection is a new
                // unpooled stream socket that carries the egress settings.
                newStreamSocket().also { socket ->
                    egressInterfaceName?.let { socket.egressInterfaceName = it }
                    if (allowOtherInterface) {
                        socket.allowOtherInterface = true
                    }
                }
            }).also {
                it.underlyingProxyFactory = factory
            }
        } else if (method.lowercase().startsWith("2022-blake3-")) {
            // cipher-2022: dedicated UDP adapter.
            KLSS2022UDPAdapter(serverHost ?: "", serverPort ?: -1, method, password, factory)
        } else {
            KLSSUDPAdapter(serverHost ?: "", serverPort ?: -1, method, password).also {
                it.underlyingProxyFactory = factory
            }
        }
        // The UDP adapter is named after endpointName, while stream sockets use name.
        udp.name = endpointName
        return udp
    }

    override fun serverAddressDidChange(previousAddress: String, newAddress: String) {
        // A UDP-over-TCP adapter is kept because each new tunnel connection calls newStreamSocket,
        // which reads serverHost at that moment.
        if (udpOverTCP) return
        // The adapter is detached under the lock and disconnected outside it, and the next
        // getUDPAdapter builds a new one.
        synchronized(this) {
            val old = udpAdapter
            udpAdapter = null
            old
        }?.disconnect()
    }

    override fun teardown() {
        val old = synchronized(this) {
            // A second teardown returns here, so super.teardown runs only once.
            if (udpRetired) return
            udpRetired = true
            val current = udpAdapter
            udpAdapter = null
            current
        }
        old?.disconnect()
        super.teardown()
    }

    override fun wrapMuxAdapterIfNeeded(adapterSocket: KLAdapterSocket): KLAdapterSocket {
        if (usesConnectionPool) {
            // An already muxed socket is returned unchanged so it is not wrapped twice.
            if (adapterSocket is KLMuxedAdapterSocket) return adapterSocket
            val socket = KLMuxedAdapterSocket(adapterSocket, connectionPoolEndpointKey(), KLSurgeMuxFramer(), true)
            socket.name = adapterSocket.name
            return socket
        }
        return adapterSocket
    }
}
