/*
 * Warns that socket cleanup failed, naming the socket and the error's message, which prints as
 * null when absent.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.RawSocket.KLSocket

class KLTunnelDrainSocketCleanupLogWarning1(
    private val socket: KLSocket,
    private val error: Throwable
) : () -> String {

    override operator fun invoke(): String =
        "Tunnel socket cleanup failed for ${socket.name}: ${error.message}"
}
