/*
 * Builds the socket stack for a Shadowsocks stream carried over WebSocket. socketWrapping may put
 * a uTLS socket under the WebSocket, then may wrap the WebSocket in a mux.cool stream, and
 * attaches the caller's delegate to whichever socket ends up outermost. The returned Wrapped holds
 * that socket plus a flag saying whether TLS is still pending for the caller. fromOptions turns
 * transfer options into an instance and returns null when WebSocket is disabled.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLECHConfig
import com.CalreZa.KLNEKit.Network.KLWebSocket
import com.CalreZa.KLNEKit.Network.KLuTLSSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate

/**
 * The WebSocket-over-TLS-or-plain transport for Shadowsocks streams: a [KLWebSocket], optionally
 * on top of [KLuTLSSocket] and optionally wrapped in [KLMuxCoolStreamSocket], built from the
 * config's WebSocket transfer options.
 */
class KLShadowsocksWebSocketTransport(
    path: String?,
    val header: Map<String, String>,
    val tls: Boolean,
    override val peerName: String,
    override val skipVerify: Boolean,
    private val fingerprint: String?,
    private val ech: Boolean,
    private val echConfig: String?,
    private val echPublicName: String?,
    /** mux.cool multiplexing inside the WebSocket stream. */
    val mux: Boolean = true,
) : KLShadowsocksStreamTransport {

    /**
     * Normalises the request path: null or blank becomes "/", and a missing leading slash is
     * added, so "ws" becomes "/ws" while "/ws" stays as is.
     */
    val path: String = path?.takeIf { !it.isBlank() }?.let {
        if (!it.startsWith("/")) "/$it" else it
    } ?: "/"

    override fun socketWrapping(
        socket: KLTCPBaseSocket,
        delegate: KLTCPSocketDelegate,
    ): KLShadowsocksStreamTransport.Wrapped {
        var tunnel = socket
        // pending starts as the tls flag and is cleared only when uTLS wrapping succeeds, so a
        // null result from KLuTLSSocket keeps the plain socket and still reports TLS as pending.
        var pending = tls
        // uTLS wrapping is only used when a fingerprint is configured; otherwise the TLS flag is
        // handed back unchanged in the Wrapped result.
        val effectiveFingerprint = fingerprint?.takeIf { !it.isBlank() }
        if (tls && effectiveFingerprint != null) {
            // ALPN is pinned to http/1.1 because the WebSocket upgrade is an HTTP/1.1 request.
            val wrapped = KLuTLSSocket.socketWrapping(
                socket,
                peerName,
                skipVerify,
                effectiveFingerprint,
                listOf("http/1.1"),
                echConfigFromPolicy(),
                echPublicName?.takeIf { it.isNotEmpty() },
                ech,
            )
            if (wrapped != null) {
                tunnel = wrapped
                pending = false
            }
        }
        // The delegate goes on the outermost socket of the stack.
        val socket = KLWebSocket(tunnel, path, header)
        if (!mux) {
            socket.delegate = delegate
            return KLShadowsocksStreamTransport.Wrapped(socket, pending)
        }
        val multiplexed = KLMuxCoolStreamSocket(socket)
        multiplexed.delegate = delegate
        return KLShadowsocksStreamTransport.Wrapped(multiplexed, pending)
    }

    /**
     * Yields a parsed manual ECH config only when ECH is on and echConfig is non-empty; otherwise,
     * or when base64 parsing fails, it returns null.
     */
    private fun echConfigFromPolicy(): KLECHConfig? {
        if (!ech) return null
        val manual = echConfig?.takeIf { it.isNotEmpty() } ?: return null
        return KLuTLSSocket.echConfigFromBase64(manual) ?: run {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            // The warning is only built when Warning is within the file log level and logging is
            // not switched off for every section.
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller(
                    { "uTLS: manual ech-config could not be parsed for $peerName; falling back to DNS discovery" },
                    level,
                )
            }
            null
        }
    }

    companion object {
        /**
         * Build from a config's WebSocket transfer options, or null when WebSocket is not enabled.
         */
        fun fromOptions(
            options: KLPolicyTransferOptions?,
            defaultName: String?,
        ): KLShadowsocksWebSocketTransport? {
            if (options == null || !options.wsEnable) return null
            return KLShadowsocksWebSocketTransport(
                path = options.wsPath,
                header = options.wsHeader,
                tls = options.tls,
                peerName = options.sni?.takeIf { !it.isBlank() } ?: defaultName ?: "",
                skipVerify = options.skipVerify,
                fingerprint = options.effectiveFingerprint,
                ech = options.ech,
                echConfig = options.echConfig,
                echPublicName = options.echPublicName,
                mux = options.wsMux,
            )
        }
    }
}
