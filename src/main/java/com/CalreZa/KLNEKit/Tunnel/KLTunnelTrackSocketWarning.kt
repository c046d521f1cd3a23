/*
 * Lazily builds the warning for a socket rejected after cleanup admission ran out.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.RawSocket.KLSocket

internal class KLTunnelTrackSocketWarning(
    private val socket: KLSocket,
) : () -> String {
    override fun invoke(): String =
        "Tunnel cleanup admission exhausted; rejecting socket=${socket.name}"
}
