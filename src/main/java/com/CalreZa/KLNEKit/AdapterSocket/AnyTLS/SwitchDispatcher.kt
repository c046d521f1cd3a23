/*
 * Bundles an integer, a target object and a kind code into one no-argument callback; calling it
 * picks an action by kind, casts the target to the type that action expects and passes the integer
 * through, returning whatever the action returns.
 */
package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.KLHTTPSAdapterSocket
import com.CalreZa.KLNEKit.Network.KLH2ConnectSocket
import com.CalreZa.KLNEKit.Network.KLHTTP2LinkUser
import com.CalreZa.KLNEKit.Network.KLXHTTPH2Link
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import kotlin.jvm.internal.u_2
import transport.TransportCallback

// Shared callback that runs one of several captured actions, chosen by kind,
// on its captured target and integer argument.
class SwitchDispatcher(
    val argument: Int,
    val target: Any,
    val kind: Int,
) : () -> Any {
    /**
     * A target whose type does not match its kind makes the cast throw ClassCastException; any
     * kind outside 0 through 5, negatives included, takes the else branch.
     */
    override fun invoke(): Any = when (kind) {
        0 -> KLAnyTLSStream.runReadDataToLength(target as KLAnyTLSStream, argument)
        1 -> KLHTTPSAdapterSocket.transportSocket(target as KLAdapterFactory, argument)
        2 -> KLH2ConnectSocket.runReadMaximum(target as KLH2ConnectSocket, argument)
        3 -> KLXHTTPH2Link.deliverStreamOpen(target as KLHTTP2LinkUser, argument)
        4 -> KLTunnelManager.closeTunnelById(target as u_2, argument)
        5 -> KLUDPFlowStore.sessionAtLocalPort(target as KLUDPFlowStore, argument)
        else -> {
            (target as TransportCallback).accept(argument)
            // The result of accept is discarded, and Unit is returned so that this branch, like
            // every other, still yields a non-null Any.
            Unit
        }
    }
}
