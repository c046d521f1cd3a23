/*
 * Lazily builds the verbose line naming the backup adapter socket the tunnel switches to.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket

internal class KLTunnelPromoteBackupVerbose(
    private val socket: KLAdapterSocket,
) : () -> String {
    override fun invoke(): String = "Tunnel switch to backup adapter ${socket.name}"
}
