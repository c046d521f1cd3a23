/*
 * Builds a developer log message for a TCP dial refused because no network is available.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

internal class KLTCPSocketConnectRefusedLogDeveloper(
    private val host: String,
    private val port: Int,
) : () -> String {
    override fun invoke(): String =
        "TCP dial to $host:$port refused: there is no network"
}
