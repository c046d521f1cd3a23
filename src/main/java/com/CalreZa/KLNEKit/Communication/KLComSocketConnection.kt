/*
 * Adapts a java.net.Socket to KLComConnection by passing the closed state, both streams and close
 * straight to the socket, so closing the connection also closes its streams.
 */
package com.CalreZa.KLNEKit.Communication

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

public class KLComSocketConnection(
    private val socket: Socket
) : KLComConnection {
    override fun isClosed(): Boolean = socket.isClosed

    override fun inputStream(): InputStream {
        return socket.getInputStream()
    }

    override fun outputStream(): OutputStream {
        return socket.getOutputStream()
    }

    override fun close() {
        socket.close()
    }
}
