package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

interface KLTailscaleLwIPConnection {
    val remoteAddressForLwIP: String

    val remotePortForLwIP: Int

    fun lwipDidClose(connId: Int, generation: Int, reason: Int)

    fun lwipDidOpen(connId: Int, generation: Int, localAddress: String, localPort: Int, remoteAddress: String, remotePort: Int, ipVersion: Int)

    fun lwipDidOutput(packet: ByteArray, localPort: Int): Int

    fun lwipDidReceive(connId: Int, generation: Int, data: ByteArray)

    fun lwipDidWriteComplete(connId: Int, generation: Int, length: Int)
}
