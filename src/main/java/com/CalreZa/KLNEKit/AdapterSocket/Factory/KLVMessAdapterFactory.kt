/*
 * Builds VMess proxy connections: a fresh TCP adapter socket per request and UDP adapters, both
 * configured from the same transfer options with defaults for anything absent. TCP sockets go
 * through an SMUX-framed muxed wrapper when connection pooling is enabled. One UDP adapter is
 * cached and shared under this object's lock. An address change drops and disconnects it so the
 * next request builds a new one. Teardown retires it permanently, after which only failing
 * adapters are returned.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLMuxedAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLVMessAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLStreamUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterFactoryDelegate
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLVMessUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.VMess.KLVMessEncryptMethod
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Network.KLXHTTPSocket
import com.CalreZa.KLNEKit.RawSocket.Mux.KLSMUXFramer

class KLVMessAdapterFactory(
    originalServerHost: String?,
    override var serverPort: Int?,
    private val uuid: String,
    private val method: KLVMessEncryptMethod,
    private val tranOptions: KLPolicyTransferOptions?
) : KLAdapterFactory(originalServerHost) {

    /**
     * Host as given at construction, used as the TLS server name whenever the options carry no
     * non-blank sni.
     */
    private val originalServerHost = originalServerHost

    override val supportsRawGenericMux: Boolean get() = false

    override val udpChainingSupported: Boolean get() = true

    /**
     * False when options are null or xhttp is off; otherwise true only if
     * KLXHTTPSocket.speaksHTTP3 accepts the tls, reality and alpn combination.
     */
    override val transportNeedsUpstreamUDP: Boolean
        get() = tranOptions != null && tranOptions.xhttpEnable &&
                KLXHTTPSocket.speaksHTTP3(
                    tranOptions.tls,
                    tranOptions.reality,
                    tranOptions.alpn
                )

    // Cached UDP adapter; once retired by teardown, only a failing adapter is handed out.
    private var udpAdapter: KLVMessUDPAdapter? = null
    /**
     * Set only by teardown and never cleared here, so retirement is permanent for this factory.
     */
    private var udpRetired = false

    /**
     * The cached adapter is swapped out under the lock but disconnected after it is released, so
     * the monitor is held only for the swap; a later getUDPAdapter call then builds against the
     * new address.
     */
    override fun serverAddressDidChange(previousAddress: String, newAddress: String) {
        val oldUDP: KLStreamUDPAdapter? = synchronized(this) {
            udpAdapter.also { udpAdapter = null }
        }
        oldUDP?.disconnect()
    }

    init {
        // With null options this yields false, so pooling stays off.
        usesConnectionPool = tranOptions?.mux ?: false && (tranOptions?.connectionPoolMuxAllowed() ?: true)
    }

    /**
     * A null serverPort becomes -1 and a null host becomes empty; the built socket is then passed
     * through the mux wrapper.
     */
    override fun getAdapterSocket(): KLAdapterSocket {
        val adapterSocket = KLVMessAdapterSocket(
            serverHost ?: "",
            serverPort ?: -1,
            uuid,
            method,
            tranOptions?.tls ?: false,
            tranOptions?.sni?.takeIf { !it.isBlank() } ?: originalServerHost,
            tranOptions?.skipVerify ?: false,
            tranOptions?.alpn ?: listOf(),
            tranOptions?.wsEnable ?: false,
            tranOptions?.wsPath ?: "",
            tranOptions?.wsHeader ?: mapOf(),
            tranOptions?.grpcEnable ?: false,
            tranOptions?.grpcServiceName ?: "",
            tranOptions?.grpcMultiMode ?: false,
            tranOptions?.effectiveFingerprint ?: "",
            tranOptions?.ech ?: false,
            tranOptions?.echConfig ?: "",
            tranOptions?.echPublicName ?: "",
            tranOptions?.xhttpConfiguration(),
            tranOptions?.reality ?: false,
            tranOptions?.serverName ?: "",
            tranOptions?.shortId ?: "",
            tranOptions?.publicKey ?: "",
            tranOptions?.spiderX ?: ""
        )
        adapterSocket.name = name
        return wrapMuxAdapterIfNeeded(adapterSocket)
    }

    /**
     * Adds nothing beyond the base behaviour.
     */
    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        super.getAdapterSocketAsync(block)
    }

    /**
     * Checking retirement, reading the cache and storing a new adapter all happen in one
     * synchronized block, so concurrent callers share a single adapter and none is cached after
     * teardown.
     */
    override fun getUDPAdapter(): KLBaseUDPAdapter? {
        return synchronized(this) {
            if (udpRetired) return@synchronized KLFailUDPAdapter(POLICY_TYPE)
            udpAdapter?.let { return@synchronized it }
            val adapter = buildUDPAdapter(underlyingFactory)
            udpAdapter = adapter
            return@synchronized adapter
        }
    }

    /**
     * Each call builds a new adapter that is never stored in udpAdapter, so address changes and
     * teardown here do not disconnect it.
     */
    override fun newUDPAdapterThroughUpstream(
        underlying: KLAdapterFactory,
        delegate: KLUDPAdapterFactoryDelegate
    ): KLBaseUDPAdapter = buildUDPAdapter(underlying)

    /**
     * The early return exits teardown itself, so a second call skips both the disconnect and
     * super.teardown.
     */
    override fun teardown() {
        val oldUDP: KLStreamUDPAdapter? = synchronized(this) {
            if (udpRetired) return
            udpRetired = true
            udpAdapter.also { udpAdapter = null }
        }
        oldUDP?.disconnect()
        super.teardown()
    }

    /**
     * Uses the same option-to-argument mapping as getAdapterSocket and also records the upstream
     * factory, which may be null.
     */
    private fun buildUDPAdapter(underlying: KLAdapterFactory?): KLVMessUDPAdapter {
        return KLVMessUDPAdapter(
            serverHost ?: "",
            serverPort ?: -1,
            uuid,
            method,
            tranOptions?.tls ?: false,
            tranOptions?.sni?.takeIf { !it.isBlank() } ?: originalServerHost,
            tranOptions?.skipVerify ?: false,
            tranOptions?.alpn ?: listOf(),
            tranOptions?.wsEnable ?: false,
            tranOptions?.wsPath ?: "",
            tranOptions?.wsHeader ?: mapOf(),
            tranOptions?.grpcEnable ?: false,
            tranOptions?.grpcServiceName ?: "",
            tranOptions?.grpcMultiMode ?: false,
            tranOptions?.effectiveFingerprint ?: "",
            tranOptions?.ech ?: false,
            tranOptions?.echConfig ?: "",
            tranOptions?.echPublicName ?: "",
            tranOptions?.xhttpConfiguration(),
            tranOptions?.reality ?: false,
            tranOptions?.serverName ?: "",
            tranOptions?.shortId ?: "",
            tranOptions?.publicKey ?: "",
            tranOptions?.spiderX ?: "",
        ).also {
            it.name = name
            it.underlyingProxyFactory = underlying
        }
    }


    /**
     * An already muxed socket is returned as is to avoid double wrapping; otherwise a new wrapper
     * gets the pool endpoint key, its own SMUX framer and the inner socket's name.
     */
    override fun wrapMuxAdapterIfNeeded(adapterSocket: KLAdapterSocket): KLAdapterSocket {
        return if (usesConnectionPool) {
            if (adapterSocket is KLMuxedAdapterSocket)
                adapterSocket
            else
                KLMuxedAdapterSocket(adapterSocket, connectionPoolEndpointKey(), KLSMUXFramer(), true).also {
                    it.name = adapterSocket.name
                }
        } else adapterSocket
    }

    companion object {
        /**
         * Label given to the failing UDP adapter returned after teardown.
         */
        private const val POLICY_TYPE = "VMess"
    }
}
