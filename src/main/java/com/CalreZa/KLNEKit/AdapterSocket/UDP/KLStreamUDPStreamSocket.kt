package com.CalreZa.KLNEKit.AdapterSocket.UDP

/**
 * One stream that carries a UDP flow's datagrams (UDP over a stream protocol); the flow's
 * addresses are fixed when the stream is built.
 */
interface KLStreamUDPStreamSocket {
    val toHost: String
    val toPort: Int
    val fromHost: String
    val fromPort: Int
    var delegate: KLStreamUDPStreamDelegate?

    fun start()

    /**
     * The length is passed apart from the array; the boolean is the write's result.
     */
    fun writeDatagram(data: ByteArray, length: Int): Boolean

    fun forceDisconnect()
}
