/*
 * Builds VLESS connections from one set of transfer options. getAdapterSocket makes a fresh TCP
 * socket and wraps it in an XTLS-mux socket when the connection pool is in use. getUDPAdapter
 * lazily creates and caches a single UDP adapter, and newUDPAdapterThroughUpstream builds an
 * uncached one that routes through a given upstream factory. The cached adapter and the udpRetired
 * flag are guarded by the instance lock. serverAddressDidChange only clears the cache so it can be
 * rebuilt, while teardown retires it, after which getUDPAdapter returns failing adapters.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLMuxedAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLVLESSAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterFactoryDelegate
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLVLESSUDPAdapter
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Network.KLXHTTPSocket
import com.CalreZa.KLNEKit.RawSocket.Mux.KLXTLSMuxFramer

/**
 * VLESS Adapter 工厂
 *
 * 职责：
 * 1. 持有 VLESS 协议的配置（UUID、TLS 开关、传输层配置）
 * 2. getAdapterSocket() 时创建 KLVLESSAdapterSocket（TCP），按需包装为 mux 套接字
 * 3. 通过 getUDPAdapter() 创建 KLVLESSUDPAdapter（UDP over TCP）
 */
class KLVLESSAdapterFactory(
    private val originalServerHost: String?,
    override var serverPort: Int?,
    private val uuid: String,                            // VLESS 用户 UUID
    private val tranOptions: KLPolicyTransferOptions?,
) : KLAdapterFactory(originalServerHost) {

    /**
     * Starts false and has a private setter; no code in this class assigns it.
     */
    override var supportsRawGenericMux: Boolean = false
        private set

    // 持有的 UDP Adapter
    private var udpAdapter: KLVLESSUDPAdapter? = null

    // teardown 之后不再创建新的 UDP Adapter
    private var udpRetired: Boolean = false

    override val udpChainingSupported: Boolean = true

    /**
     * Pooling needs both mux enabled and connectionPoolMuxAllowed() true. With null options mux
     * defaults to false, so the result is false and the "?: true" fallback never decides it.
     */
    init {
        usesConnectionPool = (tranOptions?.mux ?: false) &&
            (tranOptions?.connectionPoolMuxAllowed() ?: true)
    }

    /**
     * Locking keeps concurrent callers from building two adapters and keeps this method from
     * racing the cache swaps in serverAddressDidChange and teardown.
     */
    @Synchronized
    override fun getUDPAdapter(): KLBaseUDPAdapter {
        if (udpRetired) {
            // 工厂已被 teardown 下线——返回失败适配器，不再创建新的 VLESS UDP Adapter
            return KLFailUDPAdapter(POLICY_TYPE)
        }
        // Once cached, the same adapter is returned until serverAddressDidChange or teardown
        // clears it.
        udpAdapter?.let { return it }

        // A null or blank sni, for example "  ", falls back to originalServerHost.
        val sni = tranOptions?.sni
            ?.takeIf { !it.isBlank() }
            ?: originalServerHost

        // Missing options become false flags, empty strings or collections, host "" and port -1.
        // serverName falls back to the resolved sni and then to "". effectiveFingerprint fills
        // three argument slots.
        val newAdapter = KLVLESSUDPAdapter(
            serverHost ?: "",
            serverPort ?: -1,
            uuid,
            tranOptions?.tls ?: false,
            tranOptions?.xtls ?: false,
            sni,
            tranOptions?.skipVerify ?: false,
            tranOptions?.alpn ?: emptyList(),
            tranOptions?.wsEnable ?: false,
            tranOptions?.wsPath ?: "",
            tranOptions?.wsHeader ?: emptyMap(),
            tranOptions?.flow ?: "",
            tranOptions?.reality ?: false,
            tranOptions?.shortId ?: "",
            tranOptions?.publicKey ?: "",
            tranOptions?.serverName ?: sni ?: "",
            tranOptions?.effectiveFingerprint?.let { it } ?: "",
            tranOptions?.spiderX ?: "",
            tranOptions?.grpcEnable ?: false,
            tranOptions?.grpcServiceName ?: "",
            tranOptions?.grpcMultiMode ?: false,
            tranOptions?.xhttpConfiguration(),
            tranOptions?.effectiveFingerprint?.let { it } ?: "",
            tranOptions?.effectiveFingerprint?.let { it } ?: "",
            tranOptions?.ech ?: false,
            tranOptions?.echConfig ?: "",
            tranOptions?.echPublicName ?: ""
        ).also {
            // The name and underlyingFactory are copied so UDP traffic is labelled like, and
            // chained through, the same proxy as this factory's TCP sockets.
            it.name = name
            it.underlyingProxyFactory = underlyingFactory
        }
        // The cache is set only after construction succeeds, so a throwing constructor leaves
        // nothing cached.
        udpAdapter = newAdapter
        return newAdapter
    }

    // xhttp 传输（非 gRPC）且使用 HTTP/3 时需要上游 UDP
    override val transportNeedsUpstreamUDP: Boolean
        get() = tranOptions != null && tranOptions.xhttpEnable && !tranOptions.grpcEnable &&
            KLXHTTPSocket.speaksHTTP3(tranOptions.tls, tranOptions.reality, tranOptions.alpn)

    /**
     * Each call builds a new adapter with the same arguments as getUDPAdapter. It is not cached,
     * it ignores udpRetired, and it chains through the given upstream instead of
     * underlyingFactory.
     */
    override fun newUDPAdapterThroughUpstream(
        upstream: KLAdapterFactory,
        delegate: KLUDPAdapterFactoryDelegate
    ): KLBaseUDPAdapter {
        val sni = tranOptions?.sni
            ?.takeIf { !it.isBlank() }
            ?: originalServerHost
        return KLVLESSUDPAdapter(
            serverHost ?: "",
            serverPort ?: -1,
            uuid,
            tranOptions?.tls ?: false,
            tranOptions?.xtls ?: false,
            sni,
            tranOptions?.skipVerify ?: false,
            tranOptions?.alpn ?: emptyList(),
            tranOptions?.wsEnable ?: false,
            tranOptions?.wsPath ?: "",
            tranOptions?.wsHeader ?: emptyMap(),
            tranOptions?.flow ?: "",
            tranOptions?.reality ?: false,
            tranOptions?.shortId ?: "",
            tranOptions?.publicKey ?: "",
            tranOptions?.serverName ?: sni ?: "",
            tranOptions?.effectiveFingerprint?.let { it } ?: "",
            tranOptions?.spiderX ?: "",
            tranOptions?.grpcEnable ?: false,
            tranOptions?.grpcServiceName ?: "",
            tranOptions?.grpcMultiMode ?: false,
            tranOptions?.xhttpConfiguration(),
            tranOptions?.effectiveFingerprint?.let { it } ?: "",
            tranOptions?.effectiveFingerprint?.let { it } ?: "",
            tranOptions?.ech ?: false,
            tranOptions?.echConfig ?: "",
            tranOptions?.echPublicName ?: ""
        ).also {
            it.name = name
            it.underlyingProxyFactory = upstream
        }
    }

    /**
     * 服务端地址变更时，丢弃并断开已缓存的 UDP Adapter。
     */
    override fun serverAddressDidChange(previousAddress: String, newAddress: String) {
        // The cached adapter is detached under the lock but disconnected outside it, so disconnect
        // never runs while the factory lock is held; the next getUDPAdapter builds a fresh one.
        val adapter = synchronized(this) {
            val current = udpAdapter
            udpAdapter = null
            current
        }
        adapter?.disconnect()
    }

    override fun teardown() {
        val adapter = synchronized(this) {
            // A second teardown returns here, so disconnect and super.teardown run at most once.
            if (udpRetired) return
            udpRetired = true
            val current = udpAdapter
            udpAdapter = null
            current
        }
        // The old adapter is disconnected before the base class tears down.
        adapter?.disconnect()
        super.teardown()
    }

    /**
     * A new socket is built on every call and never cached; its arguments match the UDP adapters'
     * argument for argument.
     */
    override fun getAdapterSocket(): KLAdapterSocket {
        val sni = tranOptions?.sni
            ?.takeIf { !it.isBlank() }
            ?: originalServerHost

        val socket = KLVLESSAdapterSocket(
            serverHost ?: "",
            serverPort ?: -1,
            uuid,
            tranOptions?.tls ?: false,
            tranOptions?.xtls ?: false,
            sni,
            tranOptions?.skipVerify ?: false,
            tranOptions?.alpn ?: emptyList(),
            tranOptions?.wsEnable ?: false,
            tranOptions?.wsPath ?: "",
            tranOptions?.wsHeader ?: emptyMap(),
            tranOptions?.flow ?: "",
            tranOptions?.reality ?: false,
            tranOptions?.shortId ?: "",
            tranOptions?.publicKey ?: "",
            tranOptions?.serverName ?: sni ?: "",
            tranOptions?.effectiveFingerprint?.let { it } ?: "",
            tranOptions?.spiderX ?: "",
            tranOptions?.grpcEnable ?: false,
            tranOptions?.grpcServiceName ?: "",
            tranOptions?.grpcMultiMode ?: false,
            tranOptions?.xhttpConfiguration(),
            tranOptions?.effectiveFingerprint?.let { it } ?: "",   // realityFingerprint
            tranOptions?.effectiveFingerprint?.let { it } ?: "",      // echConfigFingerprint
            tranOptions?.ech ?: false,
            tranOptions?.echConfig ?: "",
            tranOptions?.echPublicName ?: ""
        ).also { it.name = name }

        return wrapMuxAdapterIfNeeded(socket)
    }

    /**
     * Adds nothing to the base implementation.
     */
    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        super.getAdapterSocketAsync(block)
    }

    // 启用连接池时，将套接字包装为基于 XTLS mux 的复用套接字
    override fun wrapMuxAdapterIfNeeded(adapterSocket: KLAdapterSocket): KLAdapterSocket {
        if (usesConnectionPool) {
            // A socket that is already muxed is returned unchanged, so repeated calls never nest
            // one mux socket inside another.
            if (adapterSocket is KLMuxedAdapterSocket) {
                return adapterSocket
            }
            // Sockets that share connectionPoolEndpointKey() are framed with an XTLS mux framer,
            // and the wrapper takes the inner socket's name.
            return KLMuxedAdapterSocket(
                adapterSocket,
                connectionPoolEndpointKey(),
                KLXTLSMuxFramer(),
                true
            ).also { it.name = adapterSocket.name }
        }
        return adapterSocket
    }

    private companion object {
        /**
         * Passed as the policy type to the failing adapter returned after teardown.
         */
        const val POLICY_TYPE = "VLESS"
    }
}
