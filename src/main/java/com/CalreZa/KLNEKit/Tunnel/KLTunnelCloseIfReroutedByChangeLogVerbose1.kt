/*
 * Reports that a change of the user rules routes the tunnel's host elsewhere. The host is read
 * from the tunnel record at invoke time and shortened through boundedString with a limit of 253.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLTunnelCloseIfReroutedByChangeLogVerbose1(
    private val tunnel: KLTunnel,
    private val target: String
) : () -> String {

    override operator fun invoke(): String =
        "Tunnel self-close: a change of the user rules routes " +
            KLLogManager.boundedString(tunnel.record.host, 253) +
            " to " + target
}
