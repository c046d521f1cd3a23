/*
 * Traces an optimistic candidate address that stands down because its factory is already being
 * dialled for the same session.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.Network.KLConnectSession

class KLTunnelOpenAdapterForSessionLambda109LogDeveloper2(
    private val session: KLConnectSession,
    private val applyFactory: KLAdapterFactory
) : () -> String {

    /**
     * A null ipAddress or host prints as null in the text.
     */
    override operator fun invoke(): String =
        "Tunnel optimistic candidate ${session.ipAddress}" +
            " for ${session.host}" +
            " stands down: " +
            "${applyFactory.name} is already being dialled"
}
