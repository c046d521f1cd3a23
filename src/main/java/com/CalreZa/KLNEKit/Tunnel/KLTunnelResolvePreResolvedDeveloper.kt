/*
 * Lazily builds the developer line for a session using its pre-resolved IP; the host is printed
 * without bounding.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Network.KLConnectSession

internal class KLTunnelResolvePreResolvedDeveloper(
    private val session: KLConnectSession,
) : () -> String {
    override fun invoke(): String =
        "[RESOLVE] Use pre-resolved IP ${session.ipAddress} for ${session.host}"
}
