package com.CalreZa.KLNEKit.Network

/**
 * The HTTP/2 session under a gRPC socket: bytes from the transport go in with [receiveBytes], and
 * what it has to send is taken with [drainSendBuffer].
 */
interface KLGRPCClientSession {
    var delegate: KLGRPCClientSessionDelegate?

    fun start(authority: String): Boolean

    fun writeData(data: ByteArray): Boolean

    fun receiveBytes(data: ByteArray)

    fun drainSendBuffer(): ByteArray?

    fun close()

    fun forceClose()
}
