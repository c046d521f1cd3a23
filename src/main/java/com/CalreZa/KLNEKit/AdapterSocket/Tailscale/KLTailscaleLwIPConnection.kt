package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

interface KLTailscaleLwIPConnection {
    val remoteAddressForLwIP: String

    val remotePortForLwIP: Int

    fun lwipDidClose(contextId: Int, connectionId: Int, reason: Int)

    fun lwipDidOpen(contextId: Int, connectionId: Int, localAddress: String, localPort: Int, remoteAddress: String, remotePort: Int, protocol: Int)

    fun lwipDidOutput(packet: ByteArray, length: Int): Int

    fun lwipDidReceive(contextId: Int, connectionId: Int, data: ByteArray)

    fun lwipDidWriteComplete(contextId: Int, connectionId: Int, length: Int)
}
