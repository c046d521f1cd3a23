/*
 * Produces the message for sending a UDP datagram directly because the chosen policy has no UDP
 * relay.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP

import com.CalreZa.KLNEKit.Network.KLConnectSession

import kotlin.jvm.internal.Ref

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory

class AcquireAdapterAndWriteInfoLog2(
    private val session: KLConnectSession,
    private val factory: Ref.ObjectRef<KLAdapterFactory>,
) : () -> String {
    override fun invoke(): String {
        val destination = session.host
        val port = session.port
        // The ref is read at invocation, so any reassignment made before then is what gets logged.
        val policyName = factory.element.name
        return "UDP to $destination:$port: policy $policyName has no UDP relay, " +
                "sending direct per udp-policy-not-supported-behaviour."
    }
}
