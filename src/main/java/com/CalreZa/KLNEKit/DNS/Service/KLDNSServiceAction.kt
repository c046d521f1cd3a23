/*
 * Defers one of seven calls as a no-argument function. The calls span the QUIC DNS server, the
 * HTTP/3 client, address-family health, the connection pool and the UDP flow store. kind selects
 * the call, and owner, request and the Long are cast to that call's types when invoke runs.
 */
package com.CalreZa.KLNEKit.DNS.Service

import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client
import com.CalreZa.KLNEKit.Network.KLAddressFamilyHealth
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.RawSocket.Mux.KLPooledConnection
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore

@Suppress("UNCHECKED_CAST")
internal class KLDNSServiceAction(private val owner: Any?, private val timeout: Long, private val request: Any?, private val kind: Int) : () -> Any? {
	/**
	 * Accepts request before the Long and reorders them into the primary slots. The differing
	 * parameter types let both signatures coexist.
	 */
	constructor(owner: Any?, request: Any?, timeout: Long, kind: Int) : this(owner, timeout, request, kind)
	override fun invoke(): Any? {
		// Any kind outside 0 to 5 runs expireIdleFlows.
		when (kind) {
		    0 -> return KLDNSQUICServer.closeSocketStream(owner as KLDNSQUICServer, request as KLQUICSocket, timeout)
		    1 -> return KLDNSQUICServer.runReconnectIfCurrent(owner as KLDNSQUICServer, request as String, timeout)
		    2 -> return KLHTTP3Client.writeBodyStep(owner as KLHTTP3Client, timeout, request as ByteArray)
		    3 -> return KLAddressFamilyHealth.finishProbeRound(owner as kotlin.jvm.internal.u_2, timeout, request as (Any?) -> Unit)
		    4 -> return KLConnectionPoolManager.evictIdleConnectionIfCurrent(owner as KLPooledConnection, timeout, request as String)
		    5 -> return KLUDPFlowStore.touchSessionIfCurrent(owner as KLUDPFlowStore, request as KLUDPFlowSession, timeout)
		    else -> return KLUDPFlowStore.expireIdleFlows(owner as KLUDPFlowStore, timeout, request as ArrayList<KLUDPFlowSession>)
		}
	}
}
