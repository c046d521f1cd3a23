/*
 * Formats the warning for a failed lookup of the host of a pending UDP write, using the port from
 * the write's session.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP

class ResolveAndWriteLambda59WarningLog1(
    private val host: String,
    private val write: KLUDPTunnelManager.PendingUDPWrite,
) : () -> String {
    override fun invoke(): String {
        val destination = host
        val port = write.session.port
        return "[RESOLVE] UDP resolve fail for $destination:$port"
    }
}
