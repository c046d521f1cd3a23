/*
 * Layers TLS over an already connected raw socket; autoClose is true, so closing the SSLSocket
 * also closes the raw socket.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

import java.net.Socket
import javax.net.ssl.SSLSocket

internal fun KLTCPSocket.createTlsSocket(
    skipVerify: Boolean,
    raw: Socket,
    tlsPeerName: String,
    port: Int,
): SSLSocket =
    sslSocketFactory(skipVerify).createSocket(
        raw,
        tlsPeerName,
        port,
        true,
    ) as SSLSocket
