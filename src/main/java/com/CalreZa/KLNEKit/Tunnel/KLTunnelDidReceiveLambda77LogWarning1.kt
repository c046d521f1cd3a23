/*
 * Warns that a session is refused because proxy mode has no proxy policy to use for it.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Network.KLConnectSession

class KLTunnelDidReceiveLambda77LogWarning1(
    private val session: KLConnectSession
) : () -> String {

    /**
     * A null host becomes an empty string before bounding, and a null port prints as 0.
     */
    override operator fun invoke(): String =
        "Proxy mode with no proxy policy to use for " +
            KLLogManager.boundedString(session.host ?: "", 253) +
            ":" +
            (session.port ?: 0) +
            "; connection refused"
}
