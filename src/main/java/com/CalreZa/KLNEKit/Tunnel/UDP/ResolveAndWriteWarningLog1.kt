/*
 * Formats a warning that the datagrams held for lookups have reached the byte budget, so this one
 * is refused.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP

import com.CalreZa.KLNEKit.Manager.KLLogManager

class ResolveAndWriteWarningLog1(
    private val host: String,
    private val write: KLUDPTunnelManager.PendingUDPWrite,
) : () -> String {
    override fun invoke(): String {
        // The message reports the constant cap itself, not a measured total.
        val bufferedBytes = KLUDPTunnelManager.MAX_PENDING_RESOLVE_BYTES
        val redactedHost = KLLogManager.boundedString(host, 253)
        val destinationPort = write.session.port
        return "[RESOLVE] UDP datagrams waiting for lookups hold $bufferedBytes bytes; refusing one to $redactedHost:$destinationPort"
    }
}
