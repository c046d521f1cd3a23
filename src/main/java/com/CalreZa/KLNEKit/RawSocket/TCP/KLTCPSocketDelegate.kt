/*
 * Callbacks a TCP transport uses to report its connect, each write's byte count and optional tag,
 * received data, the read side ending, and the final close with an optional failure.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

interface KLTCPSocketDelegate {
    fun tcpSocketDidConnect(socket: KLTCPBaseSocket)

    fun tcpSocketDidWrite(
        socket: KLTCPBaseSocket,
        bytesWritten: Int,
        tag: Int?,
    )

    fun tcpSocketDidRead(
        socket: KLTCPBaseSocket,
        data: ByteArray,
    )

    /**
     * Defaults to doing nothing, so implementers override it only if they need it.
     */
    fun tcpSocketDidCloseReadStream(socket: KLTCPBaseSocket) = Unit

    fun tcpSocketDidClose(
        socket: KLTCPBaseSocket,
        failure: Exception?,
    )
}
