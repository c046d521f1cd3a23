package com.CalreZa.KLNEKit.Communication

import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.Channels
import java.nio.channels.SocketChannel

/** A COM link over a connected socket channel (a Unix domain socket). */
class KLComChannelConnection(private val channel: SocketChannel) : KLComConnection {
    private val input: InputStream = Channels.newInputStream(channel)
    private val output: OutputStream = Channels.newOutputStream(channel)

    override fun inputStream(): InputStream = input

    override fun outputStream(): OutputStream = output

    override fun isClosed(): Boolean = !channel.isOpen

    override fun close() {
        channel.close()
    }
}
