/*
 * Appends every sent byte array, in order, to one growing buffer; close does nothing.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

class InMemoryByteTransport() : KLH2ByteTransport {
    var sent: ByteArray = ByteArray(0)

    override fun close() {
    }

    override fun send(bytes: ByteArray) {
        sent += bytes
    }
}
