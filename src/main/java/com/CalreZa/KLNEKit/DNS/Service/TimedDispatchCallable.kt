/*
 * Dispatches like the untimed callable but also carries a Long timestamp that is handed to every
 * routine. It covers QUIC socket and name handling, HTTP/3 stream data, address-family probe
 * rounds, idle pool eviction and UDP flow upkeep. Field order and helper parameter order differ,
 * so each branch places the timestamp where its helper expects it.
 */
package com.CalreZa.KLNEKit.DNS.Service

import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client
import com.CalreZa.KLNEKit.Network.KLAddressFamilyHealth
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.RawSocket.Mux.KLPooledConnection
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore

import java.util.ArrayList

import kotlin.jvm.internal.u_2

class TimedDispatchCallable(
    val target: Any,
    val timestamp: Long,
    val argument: Any,
    val opcode: Int,
) : di.a_2<Any?> {
    /**
     * Takes the argument before the timestamp and only reorders them into the primary constructor,
     * so both forms produce identical fields.
     */
    constructor(target: Any, argument: Any, timestamp: Long, opcode: Int) : this(target, timestamp, argument, opcode)

    override fun invoke(): Any? {
        // Opcodes from 7 up, and negative ones, reach the last branch and must carry an ArrayList
        // of flow keys.
        return when (opcode) {
            0 -> KLDNSQUICServer.handleQuicSocketAt(target as KLDNSQUICServer, argument as KLQUICSocket, timestamp)
            1 -> KLDNSQUICServer.handleNameAt(target as KLDNSQUICServer, argument as String, timestamp)
            // Here the timestamp precedes the data, unlike opcodes 0, 1 and 3, where it comes
            // last.
            2 -> KLHTTP3Client.handleStreamData(target as KLHTTP3Client, timestamp, argument as ByteArray)
            3 -> KLHTTP3Client.handleQuicSocketAt(target as KLHTTP3Client, argument as KLQUICSocket, timestamp)
            4 -> {
                val ref = target as u_2
                KLAddressFamilyHealth.finishProbeRound(ref, timestamp, argument as di.c_2<*, *>)
            }

            5 -> {
                val entry = target as KLPooledConnection
                val expectedKey = argument as String
                KLConnectionPoolManager.evictIdleConnectionIfUnchanged(entry, timestamp, expectedKey)
            }
            6 -> KLUDPFlowStore.handleSessionAt(target as KLUDPFlowStore, argument as KLUDPFlowSession, timestamp)
            else -> KLUDPFlowStore.handleFlowKeysAt(target as KLUDPFlowStore, timestamp, argument as ArrayList<KLUDPFlowKey>)
        }
    }
}
