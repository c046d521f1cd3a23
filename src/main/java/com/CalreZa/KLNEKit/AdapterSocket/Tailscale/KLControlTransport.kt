package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.io.IOException

interface KLControlTransport {
    fun close()

    val isClosed: Boolean get() = false

    @Throws(IOException::class)
    fun read(): ByteArray

    fun upgrade(host: String, port: Int, useTls: Boolean, path: String, protocol: String, handshakeHeader: String, handshakeB64: String): UpgradeResult

    fun write(data: ByteArray)
}
