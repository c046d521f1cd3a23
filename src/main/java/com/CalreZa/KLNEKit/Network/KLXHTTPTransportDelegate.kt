/*
 * Callbacks through which a transport reports download status, body and end, upstream readiness
 * and drain, packet completion and failure. Each passes the transport so the receiver can ignore
 * stale ones. Only the upstream drain callback has a default empty body.
 */
package com.CalreZa.KLNEKit.Network

/**
 * Delegate protocol for [KLXHTTPTransport].
 *
 * Implemented by KLXHTTPSocket.
 */
interface KLXHTTPTransportDelegate {
    fun xhttpTransportDownstreamDidReceiveStatus(transport: KLXHTTPTransport, statusCode: Int)
    fun xhttpTransportDownstreamDidReceiveBody(transport: KLXHTTPTransport, data: ByteArray)
    fun xhttpTransportDownstreamDidEnd(transport: KLXHTTPTransport)
    fun xhttpTransportUpstreamDidBecomeReady(transport: KLXHTTPTransport)
    fun xhttpTransportUpstreamDidDrain(transport: KLXHTTPTransport) {}
    fun xhttpTransportDidCompleteUploadPacket(transport: KLXHTTPTransport)
    fun xhttpTransportDidFailWithError(transport: KLXHTTPTransport, error: Exception?)
}
