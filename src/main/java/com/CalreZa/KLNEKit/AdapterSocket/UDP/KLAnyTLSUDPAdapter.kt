/*
 * Carries UDP datagrams over an AnyTLS session by giving each source and destination pair its own
 * KLAnyTLSUDPSocket stream, tracked as a flow in a KLUDPFlowStore with a flow cap and an idle
 * timeout. internalWrite finds or creates the flow under flowLock, then writes through its socket.
 * The socket callbacks report write tags, pass inbound datagrams up, and drop a flow when its
 * stream ends. The timer is registered only once the session is connected. Both disconnect paths
 * set sessionClosed, after which every write is reported as unsent.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSSession
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSSessionDelegate
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPResourceBudget

import java.lang.ref.WeakReference

/** 
 Class that transform AnyTLS proxy data into UDP data
 */
class KLAnyTLSUDPAdapter(
    private val session: KLAnyTLSSession,
    private val factoryDelegate: WeakReference<KLUDPAdapterFactoryDelegate?>? = null,
) : KLBaseUDPAdapter(), KLAnyTLSSessionDelegate, KLAnyTLSUDPSocketDelegate, KLTimerDelegate {

    /** 
     Flow-table limits: the maximum number of flows and the idle timeout in seconds.
     */
    private companion object {
        const val KLANYTLSUDP_MAXIMUM_FLOWS: Int = 256
        /**
         * Compared with KLTimerManager time truncated to whole seconds, as used by touchSession
         * and removeIdleFlowsAsOf.
         */
        const val FLOW_IDLE_TIMEOUT_SEC: Long = 60L
    }

    /**
     * Never reset once set, so a closed adapter rejects all later writes.
     */
    private var sessionClosed = false
    private val flowStore: KLUDPFlowStore = KLUDPFlowStore(
        label = "anytls.udp",
        budget = KLUDPResourceBudget.sharedBudget(),
    ).apply {
        idleTimeoutSec = FLOW_IDLE_TIMEOUT_SEC
        maximumSessions = KLANYTLSUDP_MAXIMUM_FLOWS
        // A removed flow reports its pending tags as unsent and closes its stream.
        onRemoval = { flow, _ ->
            (flow.protocolState as? KLAnyTLSUDPSocket)?.let { socket ->
                socket.takePendingWriteTags().forEach { tag ->
                    if (tag > 0) {
                        // Only positive tags are reported, which filters out the -1 that the
                        // socket queues for its header write.
                        this@KLAnyTLSUDPAdapter.delegate.didNotSendUDPTag(tag)
                    }
                }

                // With the delegate cleared and the pending tags already taken, a disconnect
                // callback from the stream reaches nothing and reports no tag twice.
                socket.delegate = null
                socket.disconnect()
            }
        }
    }

    init {
        // A session that is already connected is used at once; otherwise it is started first.
        session.delegate = this

        // Both branches end in connected() and timer registration; the second reaches them later
        // through anyTLSSessionDidConnect.
        if (session.isConnected) {
            connected()
            KLTimerManager.register(this)
        } else {
            session.startSession()
        }
    }

    /**
     * Held only in internalWrite, so that looking up a flow and creating its stream happen as one
     * step for each key.
     */
    private val flowLock = Any()

    /**
     * A tag of zero or below has no caller waiting on it.
     */
    private fun reportUnsentTag(tag: Int) {
        if (tag > 0) {
            delegate.didNotSendUDPTag(tag)
        }
    }

    override fun anyTLSSessionDidConnect(session: KLAnyTLSSession) {
        connected()
        KLTimerManager.register(this)
    }

    /** 
     The AnyTLS session disconnects -> notify the factory.
     */
    override fun anyTLSSessionDidDisconnect(session: KLAnyTLSSession, e: Exception?) {
        KLTimerManager.unregister(this)
        sessionClosed = true
        isReady = true
        factoryDelegate?.get()?.didDisconnect(this)
    }

    /** 
     A single UDP flow stream disconnects -> drop that flow (the next datagram to that target reopens).
     
     */
    override fun anyTLSUDPSocketDidDisconnect(socket: KLAnyTLSUDPSocket) {
        // Built in the same field order as in internalWrite, so it finds the flow that this socket
        // was created for.
        val key = KLUDPFlowKey(
            sourceHost = socket.fromHost,
            sourcePort = socket.fromPort,
            destinationHost = socket.toHost,
            destinationPort = socket.toPort,
        )
        val flow = flowStore.existingSessionForKey(key)
        // The identity check leaves alone a newer socket that has since taken over the same key.
        if (flow != null && flow.protocolState === socket) {
            flowStore.removeSession(flow, KLUDPFlowRemovalReason.Explicit)
        }
    }

    /**
     * The list can include the -1 header marker, so only positive tags are reported.
     */
    override fun anyTLSUDPSocketDidFailTags(socket: KLAnyTLSUDPSocket, tags: List<Int>) {
        tags.forEach { tag ->
            if (tag > 0) {
                delegate.didNotSendUDPTag(tag)
            }
        }
    }

    override fun anyTLSUDPSocketDidRead(socket: KLAnyTLSUDPSocket, data: ByteArray) {
        val key = KLUDPFlowKey(
            sourceHost = socket.fromHost,
            sourcePort = socket.fromPort,
            destinationHost = socket.toHost,
            destinationPort = socket.toPort,
        )
        // Inbound data refreshes the flow's idle time, so a flow that only receives replies is not
        // reaped.
        flowStore.existingSessionForKey(key)?.let { flow ->
            flowStore.touchSession(flow, KLTimerManager.getTime().toLong())
        }
        // The addresses are swapped: the reply comes from the original target and goes to the
        // original sender.
        delegate.didReceive(data, socket.toHost, socket.toPort, socket.fromHost, socket.fromPort, this)
    }

    override fun anyTLSUDPSocketDidWriteTag(socket: KLAnyTLSUDPSocket, tag: Int) {
        if (tag > 0) {
            delegate.didSendUDPTag(tag)
        }
    }

    /** 
     Stops the timer, marks the session closed and removes every flow.
     
     */
    override fun disconnect() {
        // Reaping stops before the flows are removed.
        KLTimerManager.unregister(this)
        sessionClosed = true
        isReady = true
        super.disconnect()
        flowStore.removeAllFlows()
    }

    /** 
     Open (or reuse) a stream per flow and tunnel UDP-over-TCP through AnyTLS.
     
     */
    override fun internalWrite(data: ByteArray, fromHost: String, fromPort: Int, toHost: String, toPort: Int, writeTag: Int) {
        // Once the session is closed, each write goes straight to the unsent report.
        if (sessionClosed) {
            reportUnsentTag(writeTag)
            return
        }

        val key = KLUDPFlowKey(
            sourceHost = fromHost,
            sourcePort = fromPort,
            destinationHost = toHost,
            destinationPort = toPort,
        )
        // A time of 12.9 is stored as 12.
        val nowSec = KLTimerManager.getTime().toLong()

        val socket = synchronized(flowLock) {
            var existing = flowStore.existingSessionForKey(key)
            if (existing != null) {
                flowStore.touchSession(existing, nowSec)
                // A flow whose state is not a socket yields null, which is handled below.
                existing.protocolState as? KLAnyTLSUDPSocket
            } else {
                // A null flow means no new flow can be admitted, so the datagram is dropped.
                val flow = flowStore.sessionForKey(key, 0, nowSec)
                if (flow == null) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "[AnyTLS-UDP] flow budget exhausted, dropping datagram" }, level)
                    }
                    reportUnsentTag(writeTag)
                    return
                }

                // The constructor opens the stream and writes the target header before the socket
                // is stored in the flow, all while flowLock is held.
                KLAnyTLSUDPSocket(
                    stream = session.createNewStream(),
                    fromHost = fromHost,
                    fromPort = fromPort,
                    toHost = toHost,
                    toPort = toPort,
                    delegate = this,
                ).also { proxyProtocol ->
                    flow.protocolState = proxyProtocol
                }
            }
        }

        // This is reached only for an existing flow that carries no socket.
        if (socket == null) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[AnyTLS-UDP] flow has no stream, dropping datagram" }, level)
            }
            reportUnsentTag(writeTag)
            return
        }
        // A false result means the socket was retired after the lookup, for example by removal on
        // another path, so the tag is reported here exactly once.
        if (!socket.writeData(data, writeTag)) {
            val level = KLLogLevel.Developing
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[AnyTLS-UDP] stream retired before the write, reporting the tag" }, level)
            }
            reportUnsentTag(writeTag)
        }
    }

    /** 
     The global timer fires per second -> reap idle flows.
     
     */
    override fun onSecondPassed(currentTime: Float) {
        // Uses the same truncated-seconds clock as touchSession; any flow removed here goes
        // through onRemoval, which reports its pending tags and disconnects its stream.
        flowStore.removeIdleFlowsAsOf(currentTime.toLong())
    }
}
