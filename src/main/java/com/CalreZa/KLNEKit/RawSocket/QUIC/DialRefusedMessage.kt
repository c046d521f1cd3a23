/*
 * Lazily formats a message saying a dial to the given host and port was refused for lack of
 * network.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

internal class DialRefusedMessage(
    private val host: String,
    private val port: Int,
) : () -> String {
    override fun invoke(): String = "QUIC dial to $host:$port refused: there is no network"
}
