/*
 * Callbacks a QUIC socket makes on its delegate: connection established, stream reads, stream
 * writes with the caller's tag passed back, datagrams, stream close or write stop, and connection
 * close. Four callbacks are required; the other four default to doing nothing.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

interface KLQUICSocketDelegate {
    fun quicSocketDidConnect(socket: KLQUICSocket)
    fun quicSocketDidRead(socket: KLQUICSocket, streamId: Long, data: ByteArray)
    fun quicSocketDidWrite(socket: KLQUICSocket, streamId: Long, tag: Int?)
    fun quicSocketDidReceiveDatagram(socket: KLQUICSocket, data: ByteArray) {}
    fun quicSocketDidSendDatagram(socket: KLQUICSocket, tag: Int?) {}
    fun quicSocketDidCloseStream(socket: KLQUICSocket, streamId: Long, error: Exception?) {}
    fun quicSocketDidStopStreamWrite(socket: KLQUICSocket, streamId: Long, error: Exception?) {}
    fun quicSocketDidClose(socket: KLQUICSocket, error: Exception?)
}
