/*
 * Lazily builds the close-timeout warning, reading id, host, port, status, close reason and
 * tracked socket count at invoke time.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class KLTunnelForceFinalizedWarning(
    private val tunnel: KLTunnel,
) : () -> String {
    override fun invoke(): String {
        val id = tunnel.record.id
        // host 使用有界摘要
        val host = KLLogManager.boundedString(tunnel.record.host, 253)
        // A null port prints as 0.
        return "Tunnel force finalized after close timeout id=$id host=$host:${tunnel.record.port ?: 0}" +
            " status=${tunnel.record.status} reason=${tunnel.record.closeReason}" +
            " trackedSockets=${tunnel.trackedSocketCount()}"
    }
}
