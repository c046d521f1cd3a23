/*
 * Callbacks for connection events: connect, close with an optional error, datagram received or
 * sent, active stream count change; empty default bodies let implementers override only some.
 */
package com.CalreZa.KLNEKit.AdapterSocket.MASQUE

interface KLMASQUEConnectionDelegate {
    fun masqueConnectionDidConnect(connection: KLMASQUEConnection) {}

    fun masqueConnectionDidClose(connection: KLMASQUEConnection, error: Exception?) {}

    fun masqueConnectionDidReceiveDatagram(connection: KLMASQUEConnection, data: ByteArray) {}

    fun masqueConnectionDidSendDatagram(connection: KLMASQUEConnection, tag: Int?) {}

    fun masqueConnectionActiveStreamCountDidChange(connection: KLMASQUEConnection, count: Int) {}
}
