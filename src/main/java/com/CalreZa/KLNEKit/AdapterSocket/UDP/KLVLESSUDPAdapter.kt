/*
 * VLESS UDP relay policy that holds one server's settings for TLS, XTLS, WebSocket, REALITY, gRPC,
 * XHTTP and ECH, and builds one KLVLESSUDPStream per forwarded flow, handing it all of those
 * settings plus the flow's endpoints. The outer chain hop is read from underlyingProxyFactory each
 * time a stream is built, so a stream gets whichever factory is set at that moment.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.Network.KLXHTTPConfig

/**
 * VLESS UDP relay policy: each flow routed here is carried by a
 * [KLVLESSUDPStream].
 */
class KLVLESSUDPAdapter(
    private val host: String,
    private val port: Int,
    private val uuid: String,
    private val enableTLS: Boolean,
    private val enableXTLS: Boolean,
    private val peerName: String?,
    private val skipVerify: Boolean,
    private val alpn: List<String>,
    private val wsEnable: Boolean,
    private val wsPath: String,
    private val wsHeaders: Map<String, String>,
    private val flow: String,
    private val reality: Boolean = false,
    private val realityShortId: String = "",
    private val realityPublicKey: String = "",
    private val realityServerName: String = "",
    private val realityFingerprint: String = "",
    private val realitySpiderX: String = "",
    private val grpcEnable: Boolean = false,
    private val grpcServiceName: String = "",
    private val grpcMultiMode: Boolean = false,
    private val xhttpConfig: KLXHTTPConfig? = null,
    private val xhttpFingerprint: String = "",
    private val tlsFingerprint: String = "",
    private val ech: Boolean = false,
    private val echConfig: String = "",
    private val echPublicName: String = ""
) : KLStreamUDPAdapter("vless-udp") {

    /**
     * Every flow gets a stream, since this policy refuses no settings combination. The arguments
     * are positional, and many neighbours are Strings or Booleans, so they must stay in the stream
     * constructor's order or values would be swapped without a compile error.
     */
    override fun newStreamSocket(fromHost: String, fromPort: Int, toHost: String, toPort: Int): KLStreamUDPStreamSocket {
        return KLVLESSUDPStream(
            host, port, uuid, enableTLS, enableXTLS, peerName, skipVerify, alpn,
            wsEnable, wsPath, wsHeaders, flow,
            reality, realityShortId, realityPublicKey, realityServerName, realityFingerprint, realitySpiderX,
            grpcEnable, grpcServiceName, grpcMultiMode, xhttpConfig, xhttpFingerprint,
            tlsFingerprint, ech, echConfig, echPublicName,
            fromHost, fromPort, toHost, toPort,
            upstream = underlyingProxyFactory)
    }

    /**
     * LABEL has the same text as the name given to the base constructor, but the two literals are
     * separate, so changing one does not change the other.
     */
    companion object {
        const val LABEL = "vless-udp"
    }
}
