/*
 * Relays local UDP writes through one shared MASQUE connection, giving each source/destination
 * 4-tuple its own request stream that carries a CONNECT-UDP request. Once that stream's response
 * parses as success, payloads go out as QUIC datagrams labelled with the stream id and context 0,
 * and incoming datagrams are matched back to the flow by stream id. Until a flow is ready, its
 * writes wait both in a per-flow queue and in one global arrival-order queue, each capped, and
 * anything dropped is reported through didNotSendUDPTag. All tables are guarded by lock, while
 * connection calls and delegate callbacks happen after the lock is released. A timer removes idle
 * flows, and finishClosed drains everything and notifies the factory delegate at most once.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEConnectParseResult
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEConnection
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEConnectionConfig
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEConnectionDelegate
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEMode
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEProtocol
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEStreamHandler
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager

import java.lang.ref.WeakReference

/**
 * UDP adapter that relays each local 4-tuple flow over its own MASQUE
 * CONNECT-UDP request stream and sends the payloads as QUIC datagrams.
 */
class KLMASQUEUDPAdapter(
    private val config: KLMASQUEConnectionConfig,
    private val token: String?,
    private val factoryDelegate: WeakReference<KLUDPAdapterFactoryDelegate>,
    connectionFactory: (KLMASQUEConnectionConfig) -> KLMASQUEConnection = { KLMASQUEConnection(it) },
) : KLBaseUDPAdapter(), KLMASQUEConnectionDelegate, KLMASQUEStreamHandler, KLTimerDelegate {

    private companion object {
        /**
         * Per-flow queue cap; when a flow already holds 64 waiting datagrams, enqueue drops that
         * flow's oldest one before adding the new one.
         */
        const val MAX_PENDING_PER_FLOW = 64
        /**
         * Cap on pendingInOrder across all flows; at 256 the globally oldest datagram is dropped,
         * whichever flow owns it.
         */
        const val MAX_PENDING_TOTAL = 256
        /**
         * Flow table cap; a write for a new key at 256 flows evicts the flow with the smallest
         * lastActive.
         */
        const val MAX_FLOWS = 256
        /**
         * A flow is removed once the timer's current value minus its lastActive is strictly
         * greater than 60, so a difference of exactly 60 keeps it.
         */
        const val FLOW_IDLE_TIMEOUT_SEC = 60L
    }

    // Built through the injectable factory, which by default constructs a KLMASQUEConnection from
    // config.
    private val connection: KLMASQUEConnection = connectionFactory(config)

    // Equality covers all four fields, so writes with the same source and destination share one
    // flow and one stream.
    private data class FlowKey(
        val fromHost: String,
        val fromPort: Int,
        val toHost: String,
        val toPort: Int,
    )

    private class PendingDatagram(
        val key: FlowKey,
        val data: ByteArray,
        val tag: Int,
    )

    // streamId -1 with opening false means no stream has been requested yet; opening is set before
    // openFlow runs and never cleared, and ready becomes true only after a successful CONNECT
    // response, so no flow is opened twice.
    private class Flow(
        val key: FlowKey,
        var streamId: Long = -1L,
        var opening: Boolean = false,
        var ready: Boolean = false,
        var responseBuffer: ByteArray = ByteArray(0),
        val pending: ArrayDeque<PendingDatagram> = ArrayDeque(),
        var lastActive: Long = 0L,
    )

    private val lock = Any()
    // minByOrNull returns the first minimum in iteration order, so among equally idle flows the
    // earliest inserted is evicted.
    private val flows = LinkedHashMap<FlowKey, Flow>()
    // Reverse index from stream id to flow, filled only when openFlow attaches a stream and
    // cleared in removeFlowLocked.
    private val flowByStreamId = mutableMapOf<Long, FlowKey>()
    // Each waiting datagram is the same object in its flow's deque and here; PendingDatagram is
    // not a data class, so remove matches by identity, and two equal payloads never remove each
    // other.
    private val pendingInOrder = ArrayDeque<PendingDatagram>()

    // Written under lock but read without it in several callbacks.
    @Volatile
    var closed: Boolean = false
        private set

    // Ensures didDisconnect reaches the factory delegate only once, even if finishClosed were
    // reached twice.
    private var factoryDisconnectNotified: Boolean = false

    init {
        // Writes are accepted at once and simply queue until the connection reports it is up.
        isReady = true
        // The delegate is set before connect so the connect callback reaches this adapter.
        connection.delegate = this
        connection.connect()
        KLTimerManager.register(this)
    }

    override fun internalWrite(
        data: ByteArray,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int,
        tag: Int,
    ) {
        // Stream id of a flow evicted for space, closed after the lock is released; -1 means
        // nothing was evicted.
        var didClose = -1L
        // Stays true only when the adapter is already closed, so the caller's tag is reported as
        // not sent.
        var rejected = true
        val displaced = mutableListOf<PendingDatagram>()
        val key = FlowKey(fromHost, fromPort, toHost, toPort)
        val sendAction: SendAction?
        val shouldOpen: Boolean
        synchronized(lock) {
            if (closed) {
                didClose = -1L
                sendAction = null
                shouldOpen = false
            } else {
                rejected = false
                val now = KLTimerManager.getTime().toLong()
                // Evict an existing flow only for a new key when the table is full.
                if (flows.size >= MAX_FLOWS && !flows.containsKey(key)) {
                    // Example: with 256 flows stamped 10, 40 and 70, a write for a new key evicts
                    // the flow stamped 10, closes its stream and reports its waiting datagrams.
                    val oldest = flows.entries.minByOrNull { it.value.lastActive }
                    val oldestKey = oldest?.key
                    if (oldestKey != null) {
                        val removed = removeFlowLocked(oldestKey)
                        didClose = removed.streamId
                        displaced.addAll(removed.pending)
                    }
                }
                val flow = flows.getOrPut(key) { Flow(key, lastActive = now) }
                flow.lastActive = now
                // Fast path for a ready flow; the payload is copied so the caller may reuse its
                // buffer.
                if (flow.ready && flow.streamId >= 0L) {
                    sendAction = SendAction(flow.streamId, data.copyOf(), tag)
                    shouldOpen = false
                } else {
                    displaced.addAll(enqueue(flow, data, tag))
                    // Opens only when connected and no stream exists or is being opened; otherwise
                    // the datagram waits for masqueConnectionDidConnect or the open already under
                    // way.
                    if (connection.isConnected && flow.streamId < 0L && !flow.opening) {
                        flow.opening = true
                        shouldOpen = true
                        sendAction = null
                    } else {
                        shouldOpen = false
                        sendAction = null
                    }
                }
            }
        }
        // Closing, reporting, opening and sending all run outside the lock.
        if (didClose >= 0L) {
            connection.closeStream(didClose)
        }
        for (pending in displaced) {
            reportUnsent(pending)
        }
        if (rejected && tag > 0) {
            delegate.didNotSendUDPTag(tag)
        }
        if (shouldOpen) {
            openFlow(key)
        }
        if (sendAction != null) {
            sendDatagram(sendAction)
        }
    }

    override fun masqueConnectionDidConnect(connection: KLMASQUEConnection) {
        // Callbacks from any connection other than the one owned here are ignored.
        if (connection !== this.connection) {
            return
        }
        // Flows are marked opening under the lock so a concurrent internalWrite cannot open the
        // same flow a second time.
        val keys = synchronized(lock) {
            if (closed) {
                return
            }
            flows.values
                .filter { it.streamId < 0L && !it.opening }
                .map { flow ->
                    flow.opening = true
                    flow.key
                }
        }
        for (key in keys) {
            openFlow(key)
        }
        factoryDelegate.get()?.didConnect(this)
    }

    override fun masqueConnectionDidSendDatagram(connection: KLMASQUEConnection, tag: Int?) {
        if (connection !== this.connection || tag == null || tag <= 0) {
            return
        }
        delegate.didSendUDPTag(tag)
    }

    override fun masqueConnectionDidReceiveDatagram(connection: KLMASQUEConnection, data: ByteArray) {
        if (connection !== this.connection || closed) {
            return
        }

        // Undecodable datagrams, those with a non-zero context id and empty payloads are dropped.
        val decoded = KLMASQUEProtocol.decodeQuicDatagram(data) ?: return
        if (decoded.contextId != 0L || decoded.payload.isEmpty()) {
            return
        }

        val flow = synchronized(lock) {
            // This return leaves the whole method; only flows whose CONNECT has succeeded deliver
            // data, and each delivery refreshes lastActive.
            val key = flowByStreamId[decoded.streamId] ?: return
            flows[key]?.takeIf { it.ready }?.also { it.lastActive = KLTimerManager.getTime().toLong() }
        } ?: return

        // Route by the exact 4-tuple so multiple local clients to the same
        // UDP destination stay isolated.
        delegate.didReceive(
            decoded.payload,
            flow.key.toHost,
            flow.key.toPort,
            flow.key.fromHost,
            flow.key.fromPort,
            this,
        )
    }

    override fun masqueConnectionDidClose(connection: KLMASQUEConnection, e: Exception?) {
        if (connection !== this.connection) {
            return
        }
        finishClosed(e)
    }

    override fun disconnect() {
        // Stops idle sweeps first; finishClosed is idempotent, so a later close callback from the
        // connection does nothing more.
        KLTimerManager.unregister(this)
        connection.disconnect()
        finishClosed(null)
        super.disconnect()
    }

    // True once this adapter closed or the base adapter is terminated.
    override val relayClosed: Boolean get() = closed || isTerminated

    // Stream writes are not tracked; the CONNECT request is written with tag -1.
    override fun masqueStreamDidWrite(streamId: Long, tag: Int?) = Unit

    override fun masqueStreamDidRead(streamId: Long, data: ByteArray) {
        // Stream bytes matter only until the flow is ready; they accumulate as the CONNECT
        // response.
        if (data.isEmpty() || closed) {
            return
        }

        var flushKey: FlowKey? = null
        var addressAdaptFlushStreamId = -1L
        val pending = mutableListOf<PendingDatagram>()
        synchronized(lock) {
            val key = flowByStreamId[streamId] ?: return
            val flow = flows[key] ?: return
            if (flow.ready) {
                return
            }

            // Each chunk creates a new array holding everything received so far.
            flow.responseBuffer = flow.responseBuffer + data
            when (val parsed = KLMASQUEProtocol.parseConnectResponse(flow.responseBuffer, streamId)) {
                KLMASQUEConnectParseResult.Incomplete -> {
                    // An incomplete response above 64 KiB is treated like a failure: the flow is
                    // removed, its stream reset and its datagrams reported.
                    if (flow.responseBuffer.size > 64 * 1024) {
                        flushKey = key
                    }
                }
                is KLMASQUEConnectParseResult.Failure -> flushKey = key
                is KLMASQUEConnectParseResult.Success -> {
                    flow.ready = true
                    flow.responseBuffer = ByteArray(0)
                    addressAdaptFlushStreamId = flow.streamId
                    // Waiting datagrams move out of the flow and, below, out of the global queue,
                    // then are sent after the lock is released, in arrival order.
                    pending.addAll(flow.pending)
                    flow.pending.clear()
                    // Drain only this flow after the response; the global queue
                    // still holds other flows' datagrams.
                    for (queued in pending) {
                        pendingInOrder.remove(queued)
                    }
                }
            }
        }

        val flush = flushKey
        if (flush != null) {
            for (dropped in removeFlow(flush, resetStream = true)) {
                reportUnsent(dropped)
            }
            return
        }

        for (datagram in pending) {
            // Payloads were already copied at enqueue, so they are sent as is.
            sendDatagram(SendAction(addressAdaptFlushStreamId, datagram.data, datagram.tag))
        }
    }

    // The peer closed the stream, so it is not reset again; waiting datagrams are reported as not
    // sent.
    override fun masqueStreamDidClose(streamId: Long, e: Exception?) {
        val flowKey = synchronized(lock) {
            flowByStreamId[streamId]
        } ?: return
        for (datagram in removeFlow(flowKey, resetStream = false)) {
            reportUnsent(datagram)
        }
    }

    override fun onSecondPassed(seconds: Float) {
        // Truncates the timer value to whole seconds before comparing it with each flow's
        // lastActive.
        val now = seconds.toLong()
        val expired = synchronized(lock) {
            if (closed) {
                return
            }
            flows.entries
                .filter { now - it.value.lastActive > FLOW_IDLE_TIMEOUT_SEC }
                .map { it.key }
        }
        for (flowKey in expired) {
            for (datagram in removeFlow(flowKey, resetStream = true)) {
                reportUnsent(datagram)
            }
        }
    }

    // Example: a flow holding 64 with 256 in total first drops its own oldest, leaving 255, so the
    // global cap does not also fire; a flow holding 10 with 256 in total drops the globally oldest
    // instead.
    private fun enqueue(
        flow: Flow,
        data: ByteArray,
        tag: Int,
    ): List<PendingDatagram> {
        val displaced = mutableListOf<PendingDatagram>()

        // Evict this flow's own oldest pending datagram once it hits capacity.
        if (flow.pending.size >= MAX_PENDING_PER_FLOW) {
            val dropped = flow.pending.removeFirst()
            pendingInOrder.remove(dropped)
            displaced.add(dropped)
        }
        // Global FIFO cap: never let unrelated flows grow the queue without bound.
        if (pendingInOrder.size >= MAX_PENDING_TOTAL) {
            val dropped = pendingInOrder.removeFirst()
            // The globally oldest may belong to another flow or to this one, and is removed from
            // that flow's deque as well.
            flows[dropped.key]?.pending?.remove(dropped)
            displaced.add(dropped)
        }
        val pending = PendingDatagram(flow.key, data.copyOf(), tag)
        flow.pending.addLast(pending)
        pendingInOrder.addLast(pending)
        return displaced
    }

    // Closed adapters report every waiting datagram and clear all tables; individual streams are
    // not closed here.
    private fun finishClosed(e: Exception?) {
        val drained = mutableListOf<PendingDatagram>()
        var shouldNotify = false
        synchronized(lock) {
            if (closed) {
                return
            }
            closed = true
            for (flow in flows.values) {
                drained.addAll(flow.pending)
            }
            flows.clear()
            flowByStreamId.clear()
            pendingInOrder.clear()
            if (!factoryDisconnectNotified) {
                factoryDisconnectNotified = true
                shouldNotify = true
            }
        }
        for (datagram in drained) {
            reportUnsent(datagram)
        }
        if (shouldNotify) {
            factoryDelegate.get()?.didDisconnect(this)
        }
    }

    // streamId is -1 when the flow was absent or had no stream attached.
    private data class RemovedFlow(val streamId: Long, val pending: List<PendingDatagram>)

    // Caller must hold lock; returns a snapshot of the flow's waiting datagrams for reporting
    // outside it.
    private fun removeFlowLocked(key: FlowKey): RemovedFlow {
        val flow = flows.remove(key) ?: return RemovedFlow(-1L, emptyList())
        if (flow.streamId >= 0L) {
            flowByStreamId.remove(flow.streamId)
        }
        for (datagram in flow.pending) {
            pendingInOrder.remove(datagram)
        }
        return RemovedFlow(
            streamId = flow.streamId,
            pending = flow.pending.toList(),
        )
    }

    // resetStream is false when the peer already closed the stream or it was never opened.
    private fun removeFlow(key: FlowKey, resetStream: Boolean): List<PendingDatagram> {
        val removed = synchronized(lock) {
            removeFlowLocked(key)
        }
        if (resetStream && removed.streamId >= 0L) {
            connection.closeStream(removed.streamId)
        }
        return removed.pending
    }

    private fun openFlow(flowKey: FlowKey) {
        // A negative id means no stream could be opened, so the flow and its waiting datagrams are
        // dropped.
        val streamId = connection.openRequestStream(this)
        if (streamId < 0L) {
            for (datagram in removeFlow(flowKey, resetStream = false)) {
                reportUnsent(datagram)
            }
            return
        }

        val attached = synchronized(lock) {
            val flow = flows[flowKey] ?: return@synchronized false
            if (closed) {
                false
            } else {
                flow.streamId = streamId
                flowByStreamId[streamId] = flowKey
                true
            }
        }
        // The flow was removed or the adapter closed while the stream was opening, so the new
        // stream is closed right away.
        if (!attached) {
            connection.closeStream(streamId)
            return
        }

        val request = KLMASQUEProtocol.connectRequest(
            flowKey.toHost,
            flowKey.toPort,
            KLMASQUEMode.ConnectUDP,
            token,
            config.host,
            config.port,
        )
        // A failed request write tears the flow down and resets its stream.
        if (!connection.writeData(streamId, request, -1)) {
            for (datagram in removeFlow(flowKey, resetStream = true)) {
                reportUnsent(datagram)
            }
        }
    }

    private fun sendDatagram(action: SendAction) {
        // Encoding exceptions are caught; an encoding or send failure reports the tag if it is
        // positive.
        val encoded = runCatching { KLMASQUEProtocol.quicDatagram(action.streamId, 0L, action.data) }.getOrNull()
        if (encoded == null || !connection.sendDatagram(encoded, action.tag)) {
            if (action.tag > 0) {
                delegate.didNotSendUDPTag(action.tag)
            }
        }
    }

    private fun reportUnsent(datagram: PendingDatagram) {
        // Tags of zero or below are never reported.
        if (datagram.tag > 0) {
            delegate.didNotSendUDPTag(datagram.tag)
        }
    }

    private data class SendAction(val streamId: Long, val data: ByteArray, val tag: Int)
}
