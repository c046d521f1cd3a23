/*
 * Traces that a DIRECT member was chosen for a session that has no address yet, so the host is
 * resolved before the dial.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLDirectAdapterFactory
import com.CalreZa.KLNEKit.Network.KLConnectSession

class KLTunnelOpenAdapterForSessionLambda109LogDeveloper1(
    private val applyFactory: KLAdapterFactory,
    private val session: KLConnectSession
) : () -> String {

    /**
     * The cast throws ClassCastException unless applyFactory is a KLDirectAdapterFactory, so this
     * must only be built for direct factories. A null session.host prints as null.
     */
    override operator fun invoke(): String =
        "[RESOLVE] DIRECT member " +
            (applyFactory as KLDirectAdapterFactory).name +
            " chosen for " +
            session.host +
            " without an address; resolving before the dial"
}
