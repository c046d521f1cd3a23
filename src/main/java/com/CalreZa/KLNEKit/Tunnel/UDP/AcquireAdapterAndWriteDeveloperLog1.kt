/*
 * Builds, when invoked, the log text for a UDP datagram refused because no network policy applies,
 * with the record id, the factory's name and the destination.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Network.KLConnectSession

class AcquireAdapterAndWriteDeveloperLog1(
    private val recordId: Int,
    private val carrier: KLAdapterFactory,
    private val destination: String,
    private val session: KLConnectSession,
) : () -> String {
    override fun invoke(): String {
        val policyName = carrier.name
        val destinationLog = KLLogManager.boundedString(destination, 253)
        // A null session port is printed as 0.
        return "UDP($recordId) refused before sending: there is no network policy=$policyName destination=$destinationLog:${session.port ?: 0}"
    }
}
