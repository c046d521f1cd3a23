/*
 * Forwards datagrams by giving each flow its own stream socket, which a subclass builds through
 * newStreamSocket. A flow is keyed by its source, destination and label, and lives in a store that
 * caps the flow count and drops idle flows. internalWrite finds or creates the flow, then either
 * sends at once or holds the datagram until streamDidBecomeReady drains the held ones. Store
 * removal, stream close and disconnect all end in tearDownFlowState, which reports held tags as
 * unsent and force-disconnects the stream.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPResourceBudget
import java.util.concurrent.ConcurrentHashMap

/**
 * Common logic of datagram forwarding over a stream connection.
 *
 * Outbound datagrams are held until a flow's stream is ready; open/close races are
 * handled here for every stream-based adapter.
 */
open class KLStreamUDPAdapter(label: String) : KLBaseUDPAdapter(), KLStreamUDPStreamDelegate, KLTimerDelegate {

    private val label: String
    /**
     * Lets stream callbacks find their flow; entries are added in internalWrite and removed in
     * tearDownFlowState.
     */
    private val flowsByStream = ConcurrentHashMap<KLStreamUDPStreamSocket, KLStreamUDPFlow>()

    @Volatile private var closed = false

    private val flows: KLUDPFlowStore

    init {
        this.label = label
        // Flows idle for 60 seconds are removed, at most 64 are kept, and every store removal goes
        // through handleFlowRemoval so the flow's stream closes with its session.
        this.flows = KLUDPFlowStore(label, KLUDPResourceBudget.sharedBudget()).also {
            it.idleTimeoutSec = STREAM_UDP_FLOW_IDLE_TIMEOUT
            it.maximumSessions = STREAM_UDP_MAXIMUM_FLOWS
            it.onRemoval = ::handleFlowRemoval
        }
        isReady = true
        // Registration drives onSecondPassed, the idle sweep; disconnect unregisters.
        KLTimerManager.register(this)
    }

    private fun flowKey(fromHost: String, fromPort: Int, toHost: String, toPort: Int): KLUDPFlowKey {
        return KLUDPFlowKey(fromHost, fromPort, toHost, toPort, label)
    }

    /**
     * Tags of zero or below are never reported, whether sent or not.
     */
    private fun reportSentTag(tag: Int) {
        if (tag > 0) {
            delegate.didSendUDPTag(tag)
        }
    }

    private fun reportUnsentTag(tag: Int) {
        if (tag > 0) {
            delegate.didNotSendUDPTag(tag)
        }
    }

    private fun send(payload: ByteArray, flow: KLStreamUDPFlow, tag: Int) {
        if (flow.closed) {
            reportUnsentTag(tag)
            return
        }
        val sent = flow.stream.writeDatagram(payload, payload.size)
        if (sent) {
            reportSentTag(tag)
        } else {
            reportUnsentTag(tag)
        }
    }

    private fun handleFlowRemoval(session: KLUDPFlowSession, @Suppress("UNUSED_PARAMETER") reason: KLUDPFlowRemovalReason) {
        tearDownFlowState(session.protocolState as? KLStreamUDPFlow)
    }

    /**
     * Runs at most once per flow: the first call sets closed under the lock and later calls return
     * early. Held tags are copied out and reported outside the lock.
     */
    private fun tearDownFlowState(flow: KLStreamUDPFlow?) {
        if (flow == null) return
        val pending = synchronized(flow) {
            if (flow.closed) return
            flow.closed = true
            flow.forwarding = false
            val held = flow.pending.toList()
            flow.pending.clear()
            flow.pendingBytes = 0
            held
        }
        for (item in pending) {
            reportUnsentTag(item.tag)
        }
        // The mapping is removed before forceDisconnect, so a streamDidClose from that stream
        // finds no flow and returns.
        flowsByStream.remove(flow.stream)
        flow.stream.forceDisconnect()
    }

    override fun disconnect() {
        if (closed) return
        closed = true
        KLTimerManager.unregister(this)
        flows.removeAllFlows()
        flowsByStream.clear()
        super.disconnect()
    }

    /** How many flows are live right now. */
    internal val liveFlowCount: Int get() = flows.count

    override fun internalWrite(data: ByteArray, fromHost: String, fromPort: Int, toHost: String, toPort: Int, tag: Int) {
        if (toHost.isEmpty() || toPort <= 0) {
            reportUnsentTag(tag)
            return
        }

        val key = flowKey(fromHost, fromPort, toHost, toPort)
        // A null session means no flow could be had for this key, so the datagram is refused.
        val session = flows.sessionForKey(key, 0, KLTimerManager.getTime().toLong())
        if (session == null) {
            reportUnsentTag(tag)
            return
        }

        // The first datagram of a session creates its stream. The delegate is set before start so
        // that ready and close callbacks reach this adapter.
        val flow: KLStreamUDPFlow = (session.protocolState as? KLStreamUDPFlow)
            ?: run {
                val stream = newStreamSocket(fromHost, fromPort, toHost, toPort)
                if (stream == null) {
                    // Removes the session so a flow with no stream does not stay in the store.
                    flows.removeSession(session, KLUDPFlowRemovalReason.Explicit)
                    reportUnsentTag(tag)
                    return
                }
                val newFlow = KLStreamUDPFlow(stream)
                session.protocolState = newFlow
                flowsByStream[stream] = newFlow
                stream.delegate = this@KLStreamUDPAdapter
                stream.start()
                newFlow
            }

        // The decision is made under the lock but the send happens outside it. Example: 31 held
        // datagrams totalling 130000 bytes plus a 2000-byte one gives 132000 > 131072, so it is
        // Refused.
        val outcome = synchronized(flow) {
            when {
                flow.closed -> HoldOutcome.Refused
                flow.forwarding -> HoldOutcome.SendNow
                flow.pending.size >= STREAM_UDP_PENDING_COUNT || flow.pendingBytes + data.size > STREAM_UDP_PENDING_BYTES -> HoldOutcome.Refused
                else -> {
                    flow.pending.add(KLStreamUDPPending(payload = data, tag = tag))
                    flow.pendingBytes += data.size
                    HoldOutcome.Held
                }
            }
        }

        when (outcome) {
            HoldOutcome.SendNow -> send(data, flow, tag)
            HoldOutcome.Refused -> reportUnsentTag(tag)
            HoldOutcome.Held -> {}
        }
    }

    /** Build a flow's stream from its local and remote address; null when there is none. */
    open fun newStreamSocket(fromHost: String, fromPort: Int, toHost: String, toPort: Int): KLStreamUDPStreamSocket? {
        return null
    }

    override fun onSecondPassed(second: Float) {
        flows.removeIdleFlowsAsOf(second.toLong())
    }

    /**
     * Drains held datagrams in batches. forwarding is set only when the queue is found empty under
     * the lock, so datagrams held during a batch's sends go out on the next pass, in order.
     */
    override fun streamDidBecomeReady(stream: KLStreamUDPStreamSocket) {
        val flow = flowsByStream[stream] ?: return

        synchronized(flow) {
            if (flow.closed || flow.forwarding) return
        }

        while (true) {
            val batch = synchronized(flow) {
                if (flow.closed) return
                if (flow.pending.isEmpty()) {
                    flow.forwarding = true
                    return
                }
                val batch = flow.pending.toList()
                flow.pending.clear()
                flow.pendingBytes = 0
                batch
            }
            for (item in batch) {
                send(item.payload, flow, item.tag)
            }
        }
    }

    /**
     * If a session still exists it is removed from the store; otherwise the flow is torn down
     * directly.
     */
    override fun streamDidClose(stream: KLStreamUDPStreamSocket, error: Exception?) {
        val flow = flowsByStream[stream] ?: return
        val flowKey = flowKey(stream.fromHost, stream.fromPort, stream.toHost, stream.toPort)
        val session = flows.existingSessionForKey(flowKey)
        if (session != null) {
            flows.removeSession(session, KLUDPFlowRemovalReason.Explicit)
        } else {
            tearDownFlowState(flow)
        }
    }

    /**
     * Empty datagrams are dropped. A received datagram refreshes the session's idle time and is
     * delivered with source and destination swapped: from the remote peer back to the local
     * sender.
     */
    override fun streamDidReceiveDatagram(stream: KLStreamUDPStreamSocket, data: ByteArray) {
        val flow = flowsByStream[stream] ?: return
        if (flow.closed) return
        if (data.isEmpty()) return
        val flowKey = flowKey(stream.fromHost, stream.fromPort, stream.toHost, stream.toPort)
        flows.existingSessionForKey(flowKey)?.let { flows.touchSession(it, KLTimerManager.getTime().toLong()) }
        delegate.didReceive(data, stream.toHost, stream.toPort, stream.fromHost, stream.fromPort, this)
    }

    enum class HoldOutcome {
        Refused,
        SendNow,
        Held
    }

    companion object {
        /** Seconds a flow may stay idle before it is removed. */
        private const val STREAM_UDP_FLOW_IDLE_TIMEOUT = 60L

        private const val STREAM_UDP_MAXIMUM_FLOWS = 64

        /**
         * Per-flow cap on the number of held datagrams.
         */
        const val STREAM_UDP_PENDING_COUNT = 32

        /**
         * Per-flow cap on held payload bytes (128 KiB).
         */
        const val STREAM_UDP_PENDING_BYTES = 131_072
    }
}
