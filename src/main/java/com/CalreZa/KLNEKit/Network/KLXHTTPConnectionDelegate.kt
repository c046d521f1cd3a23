/*
 * Callbacks a KLXHTTPConnection makes while holding its shared lock: connect, response head, body
 * bytes, response completion, write confirmation and failure.
 */
package com.CalreZa.KLNEKit.Network

interface KLXHTTPConnectionDelegate {
    fun xhttpConnectionDidConnect(connection: KLXHTTPConnection)
    fun xhttpConnectionDidReceiveHead(
        connection: KLXHTTPConnection,
        statusCode: Int,
        headers: Map<String, List<String>>
    )
    fun xhttpConnectionDidReceiveBody(connection: KLXHTTPConnection, data: ByteArray)
    /**
     * Empty by default, so implementers need not handle write confirmations.
     */
    fun xhttpConnectionDidDrain(connection: KLXHTTPConnection) {}
    fun xhttpConnectionDidCompleteResponse(connection: KLXHTTPConnection)
    fun xhttpConnectionDidFailWithError(connection: KLXHTTPConnection, error: Exception?)
}
