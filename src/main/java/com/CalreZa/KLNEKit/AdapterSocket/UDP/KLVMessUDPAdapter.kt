/*
 * VMess UDP policy that holds one server's settings for cipher, TLS, WebSocket, gRPC, ECH, XHTTP
 * and REALITY, and builds one KLVMessUDPStream per forwarded flow. newStreamSocket first checks
 * the transport combination. REALITY with WebSocket as the only transport is refused with a
 * warning and a null result. Every other combination goes to newVMessStream. The outer chain hop
 * is read from underlyingProxyFactory each time a stream is built.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.VMess.KLVMessEncryptMethod
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLXHTTPConfig

/**
 * VMess UDP policy: each flow routed here is carried by a
 * [KLVMessUDPStream].
 */
class KLVMessUDPAdapter(
    private val host: String,
    private val port: Int,
    private val uuid: String,
    private val method: KLVMessEncryptMethod,
    private val enableTLS: Boolean,
    private val peerName: String?,
    private val skipVerify: Boolean,
    private val alpn: List<String>,
    private val wsEnable: Boolean,
    private val wsPath: String,
    private val wsHeaders: Map<String, String>,
    // gRPC + uTLS fingerprint (optional), carried into the UDP stream.
    private val grpcEnable: Boolean = false,
    private val grpcServiceName: String = "",
    private val grpcMultiMode: Boolean = false,
    private val tlsFingerprint: String = "",
    private val ech: Boolean = false,
    private val echConfig: String = "",
    private val echPublicName: String = "",
    private val xhttpConfig: KLXHTTPConfig? = null,
    // REALITY credentials (optional). REALITY over WebSocket is not
    // supported; such flows are refused below.
    private val reality: Boolean = false,
    private val realityServerName: String = "",
    private val realityShortId: String = "",
    private val realityPublicKey: String = "",
    private val realitySpiderX: String = ""
) : KLStreamUDPAdapter("vmess-udp") {

    /**
     * The arguments are positional, and several neighbours are Strings, so they must stay in
     * KLVMessUDPStream's constructor order. Only the upstream hop is passed by name.
     */
    private fun newVMessStream(fromHost: String, fromPort: Int, toHost: String, toPort: Int): KLStreamUDPStreamSocket =
        KLVMessUDPStream(
            host, port, uuid, method, enableTLS, peerName, skipVerify, alpn,
            wsEnable, wsPath, wsHeaders,
            grpcEnable, grpcServiceName, grpcMultiMode, tlsFingerprint, ech, echConfig, echPublicName,
            xhttpConfig,
            reality, realityServerName, realityShortId, realityPublicKey, realitySpiderX,
            fromHost, fromPort, toHost, toPort,
            upstream = underlyingProxyFactory)

    override fun newStreamSocket(fromHost: String, fromPort: Int, toHost: String, toPort: Int): KLStreamUDPStreamSocket? {
        // The refusal needs all four conditions. For example, reality=true, wsEnable=true,
        // grpcEnable=false and xhttpConfig=null is refused. With grpcEnable=true, or a non-null
        // xhttpConfig, the same REALITY and WebSocket flags pass this check.
        if (reality && wsEnable && !grpcEnable && xhttpConfig == null) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            // The log call is skipped when Warning ranks above the file log level, or when the log
            // sections mask equals None.
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "VMess policy $name: REALITY does not run over WebSocket; the UDP flow is refused" }, level)
            }
            // The null result is the refusal for this flow, so no stream object is created and no
            // socket is opened for it.
            return null
        }
        // Settings that pass the check are not inspected further here; they go unchanged into the
        // stream.
        return newVMessStream(fromHost, fromPort, toHost, toPort)
    }

    /**
     * LABEL has the same text as the name given to the base constructor, but the two literals are
     * separate, so a change to one does not carry over to the other.
     */
    companion object {
        const val LABEL = "vmess-udp"
    }
}
