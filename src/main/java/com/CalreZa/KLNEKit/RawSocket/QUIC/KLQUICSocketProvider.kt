/*
 * Builds QUIC sockets through a replaceable factory; reset restores the default KLKwikQUICSocket
 * factory.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

object KLQUICSocketProvider {
    var factory: () -> KLQUICSocket = { KLKwikQUICSocket() }

    fun create(): KLQUICSocket {
        return (this.factory)()
    }

    fun reset() {
        this.factory = { KLKwikQUICSocket() }
    }
}
