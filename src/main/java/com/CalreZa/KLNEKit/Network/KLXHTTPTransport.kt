package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket

/**
 * The carrier of one XHTTP session (HTTP/1.1, HTTP/2 or HTTP/3): a downstream response and an
 * upstream body or upload packets. A transport that keeps no upstream bytes back reports 0, and
 * pausing or consuming the downstream does nothing unless it overrides them.
 */
interface KLXHTTPTransport {
    var delegate: KLXHTTPTransportDelegate?

    val addressSocket: KLTCPBaseSocket?

    val bufferedUpstreamBytes: Int
        get() = 0

    fun setDownstreamPaused(paused: Boolean) {}

    fun downstreamDidConsumeBytes(byteCount: Int) {}

    fun start(
        host: String,
        port: Int,
        downloadHost: String?,
        downloadPort: Int,
        tls: Boolean,
        serverName: String?,
        allowInsecure: Boolean,
        fingerprint: String?,
        reality: Boolean,
        realityShortId: String?,
        realityPublicKey: String?,
        realitySNI: String?,
        realitySpiderX: String?,
        tfo: Boolean,
        downstreamRequest: KLXHTTPRequest,
    )

    fun openUpstreamWithRequest(request: KLXHTTPRequest?)

    fun writeUpstreamBody(data: ByteArray)

    fun finishUpstreamBody()

    fun sendUploadPacket(request: KLXHTTPRequest)

    fun close()

    fun forceClose()
}
