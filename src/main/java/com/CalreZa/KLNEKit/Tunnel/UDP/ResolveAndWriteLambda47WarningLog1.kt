/*
 * Formats a warning that the queue of UDP datagrams waiting for resolution is full and its oldest
 * datagram is dropped.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP

class ResolveAndWriteLambda47WarningLog1(
    private val host: String,
    private val write: KLUDPTunnelManager.PendingUDPWrite,
) : () -> String {
    override fun invoke(): String =
        "[RESOLVE] UDP pending queue full for $host:${write.session.port}; dropping oldest datagram"
}
