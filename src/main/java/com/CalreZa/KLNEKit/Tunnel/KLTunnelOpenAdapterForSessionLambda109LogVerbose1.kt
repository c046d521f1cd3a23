/*
 * Traces the attempt to use a factory for a session.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.Network.KLConnectSession

class KLTunnelOpenAdapterForSessionLambda109LogVerbose1(
    private val applyFactory: KLAdapterFactory,
    private val session: KLConnectSession
) : () -> String {

    /**
     * Shows the session's ipAddress when present and its host otherwise, so an unresolved session
     * still names its target.
     */
    override operator fun invoke(): String =
        "Tunnel try factory name ${applyFactory.name} for ${session.ipAddress ?: session.host}"
}
