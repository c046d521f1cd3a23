package com.CalreZa.KLNEKit.RawSocket.TCP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLDirectAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLRejectFamilyAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLFailAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLMuxedAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLPooledMuxAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLRejectAdapterSocket
import com.CalreZa.KLNEKit.Manager.KLLogDeveloper
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogVerbose
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLTrafficManager
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLSessionTransport
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.findFirst

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Outbound TCP socket for one destination, reached through a resolved
 * [KLAdapterFactory].
 *
 * `connect()` resolves the factory for the destination host, asks it for an
 * adapter socket and opens that hop; bytes then flow through the adapter.
 * All state is owned by one serial queue. Writes are handed to the hop one at a
 * time; reads are pull-based and served from a local inbound buffer. Mux-backed
 * hops receive writes in pieces of at most [MUXED_HOP_WRITE_LIMIT] bytes.
 *
 * @property factory The policy the destination is reached through.
 * @property depth How deep this socket is nested in a proxy chain; connects
 *   beyond 16 levels are refused.
 */
class KLPolicyTCPSocket(
    val factory: KLAdapterFactory,
    internal val depth: Int = 1,
) : KLTCPBaseSocket(), KLSocketDelegate {

    /**
     * None means no read is outstanding. Only one read can be pending at a time, and the other
     * kinds say how much of the inbound buffer satisfies it.
     */
    enum class ReadKind { None, Any, ToLength, ToMaxLength, ToData }

    /**
     * A forwarded write. Only one write is in flight on the hop at a time.
     */
    class PendingWrite(
        val data: ByteArray,
        val tag: Int?,
        /** Caller payload length reported when this write completes. */
        val ownerLength: Int = data.size,
        /** Internal chunks are not reported to the delegate. */
        val silent: Boolean = false,
    ) {
        /**
         * Bytes of data already sent as silent chunks. Only the tail after offset is still owed to
         * the hop.
         */
        var offset = 0
    }

    // State is owned by one serial queue. Reads are pull-based, so bytes that
    // arrive before the reader asks stay queued here.
    private val stateQueue = KLSharedSerialQueue("KL.PolicyTCPSocket")

    private var inbound = ByteArray(0)
    private var readKind = ReadKind.None
    private var readLength = 0
    private var readMaxLength = 0
    private var readDelimiter: ByteArray? = null
    private var connectRequested = false
    private val connectedFlag = AtomicBoolean(false)
    @Volatile
    private var closed = false
    private var adapterReadPending = false
    @Volatile
    private var adapter: KLAdapterSocket? = null
    @Volatile
    private var destinationHost = ""
    @Volatile
    private var destinationPort = 0
    /**
     * Bumped for each dial. An adapter delivered for an older value is disconnected instead of
     * adopted.
     */
    private var generation = 0L
    /**
     * Identifies the in-flight write, so a release timer only completes the write it was scheduled
     * for.
     */
    private var writeSerial = 0L
    /**
     * Set on the first didWrite from the hop. From then on no timed release is scheduled.
     */
    private var hopReportsWrites = false
    /**
     * Writes released by the timer whose hop report has not arrived yet. Such a report is dropped.
     */
    private var releasedUnreportedWrites = 0
    private var hopWriteLimit = Int.MAX_VALUE

    override fun read(length: Long?) {
        if (length == null) {
            requestRead(ReadKind.Any, 0, 0, null)
            return
        }
        if (length > 0L) {
            // Lengths above Int.MAX_VALUE are capped. Zero or negative lengths issue no read and
            // produce no callback.
            requestRead(ReadKind.ToLength, length.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), 0, null)
        }
    }

    override fun read(toData: ByteArray) {
        if (toData.isEmpty()) return
        // Copied so the caller can reuse its array without changing the delimiter being searched
        // for.
        requestRead(ReadKind.ToData, 0, 0, toData.copyOf())
    }

    override fun read(toData: ByteArray, maxLength: Int) {
        if (toData.isEmpty()) return
        // A maxLength of zero or less puts no cap on the delimiter search.
        requestRead(ReadKind.ToData, 0, maxLength, toData.copyOf())
    }

    override fun readMaximum(maxLength: Int) {
        if (maxLength <= 0) return
        requestRead(ReadKind.ToMaxLength, 0, maxLength, null)
    }

    override val host: String get() = destinationHost

    override val port: Int get() = destinationPort

    override val isClosed: Boolean get() = closed

    val isConnected: Boolean get() = connectedFlag.get()

    private val queuedWrites = ArrayList<PendingWrite>()
    private var inFlightWrite: PendingWrite? = null
    private var hopClosed = false

    override fun didBecomeReadyToForward(socket: KLSocket) {
        stateQueue.dispatch {
            // Callbacks from a hop that is not the current adapter are ignored.
            if (closed || socket !== adapter) return@dispatch
            // Only the first readiness report tells the delegate that the socket connected.
            if (connectedFlag.get()) return@dispatch
            connectedFlag.set(true)
            delegate?.tcpSocketDidConnect(this)
            // Writes queued before readiness are flushed first. Then bytes that arrived early may
            // satisfy a pending read.
            pumpWritesOnQueue()
            deliverReadIfSatisfiedOnQueue()
        }
    }

    override fun didDisconnect(socket: KLSocket) {
        stateQueue.dispatch {
            if (socket !== adapter || closed || hopClosed) return@dispatch
            hopClosed = true
            // Detached so later callbacks from the dead hop cannot reach this socket.
            adapter?.delegate = null
            queuedWrites.clear()
            inFlightWrite = null
            // A pending read may still be served from buffered bytes before the close is reported.
            deliverReadIfSatisfiedOnQueue()
            finishIfHopClosedOnQueue()
        }
    }

    /**
     * Buffer one hop read, then deliver as much as the outstanding read accepts.
     */
    override fun didRead(data: ByteArray, socket: KLSocket) {
        stateQueue.dispatch {
            if (closed || socket !== adapter) return@dispatch
            // Clearing this lets the delivery step ask the hop for the next read.
            adapterReadPending = false
            if (data.isNotEmpty()) {
                KLTrafficManager.INSTANCE.recordHopRx(data.size.toLong(), adapter?.name)
                inbound = inbound + data
            }
            deliverReadIfSatisfiedOnQueue()
        }
    }

    /** Called by the hop once it has forwarded these bytes. */
    override fun didWrite(data: ByteArray?, socket: KLSocket) {
        stateQueue.dispatch {
            // A late report after a timed release belongs to the released write and is dropped.
            if (closed || socket !== adapter) return@dispatch
            if (releasedUnreportedWrites > 0) {
                hopReportsWrites = true
                releasedUnreportedWrites--
                return@dispatch
            }
            if (inFlightWrite == null) return@dispatch
            hopReportsWrites = true
            completeInFlightWriteOnQueue()
        }
    }

    override fun didConnect(socket: KLSocket) {
        stateQueue.dispatch {
            if (!closed && socket === adapter) {
                // Start the newly connected hop; readiness is reported later
                // through didBecomeReadyToForward.
                adapter?.startAdapter()
            }
        }
    }

    override fun didReceive(session: KLConnectSession, socket: KLSocket) {}

    // Source addresses come from the adapter.
    override val sourceIPAddress: String? get() = adapter?.sourceIPAddress
    override val sourceAddressIsInsideTunnel: Boolean
        get() = adapter?.sourceAddressIsInsideTunnel ?: false

    override fun write(data: ByteArray) {
        write(data, null)
    }

    // Writes are queued on the state queue and handed to the hop one at a time.
    override fun write(data: ByteArray, tag: Int?) {
        if (data.isEmpty()) return
        // Copied so the caller may reuse its buffer. Empty writes are dropped and never produce a
        // didWrite callback.
        val pending = PendingWrite(data.copyOf(), tag)
        stateQueue.dispatch {
            // Writes after close or after the hop disconnected are dropped without any callback.
            if (closed || hopClosed) return@dispatch
            queuedWrites.add(pending)
            pumpWritesOnQueue()
        }
    }

    override fun recordDataLength(length: Long, isTX: Boolean) {}

    private fun requestRead(kind: ReadKind, length: Int, maxLength: Int, delimiter: ByteArray?) {
        stateQueue.dispatch {
            if (closed) return@dispatch
            // A second read is not queued. The caller has to wait for tcpSocketDidRead before
            // asking again.
            if (readKind != ReadKind.None) {
                KLLogDeveloper { "Policy socket read requested while one is pending; ignored" }
                return@dispatch
            }
            readKind = kind
            readLength = length
            readMaxLength = maxLength
            readDelimiter = delimiter
            deliverReadIfSatisfiedOnQueue()
        }
    }

    // ---- connect ----

    override fun connect(host: String, port: Int, useTLS: Boolean, serverName: String?,
                         allowInsecure: Boolean, alpn: List<String>) {
        // This socket carries plain bytes only; TLS has to be layered above it.
        if (useTLS) {
            KLLogWarning {
                "KLPolicyTCPSocket cannot terminate TLS itself; layer KLTLSConnection above it (destination ${KLLogManager.boundedString(host, 253)}:$port)"
            }
            // The failure goes to the delegate through the queue, as other failures do.
            stateQueue.dispatch { failOnQueue(ERROR_ADAPTER_UNAVAILABLE, "TLS must be layered above KLPolicyTCPSocket") }
            return
        }
        stateQueue.dispatch {
            // Only the first connect dials. Later calls are ignored even if they name a different
            // destination.
            if (connectRequested || closed) return@dispatch
            connectRequested = true
            // Recorded before validation, so host and port show the attempted destination even
            // when the dial fails.
            destinationHost = host
            destinationPort = port

            // Validate the port before the factory is asked for an adapter.
            if (!KLNetworkUtils.isPortInRange(port)) {
                KLWarnPort(port)
                failOnQueue(ERROR_ADAPTER_UNAVAILABLE, "port outside 1-65535")
                return@dispatch
            }

            // A depth of 16 is still allowed. Only deeper nesting is refused.
            if (depth > 16) {
                KLLogWarning {
                    "Policy socket for ${factory.name} is nested $depth levels deep; refusing to dial (the proxy chain loops or is too deep)"
                }
                failOnQueue(ERROR_ADAPTER_UNAVAILABLE, "policy proxy chain is cyclic or exceeds the maximum depth")
                return@dispatch
            }

            val policy = factory.applyFactoryForSessionHost(host)

            // Refuse proxy chains that loop back or nest too deep.
            if (!KLAdapterFactory.chainIsBounded(policy)) {
                KLLogWarning {
                    "Policy socket for ${factory.name} via ${policy.name}: the proxy chain loops back or is too deep; refusing to dial"
                }
                failOnQueue(ERROR_ADAPTER_UNAVAILABLE, "policy proxy chain is cyclic or exceeds the maximum depth")
                return@dispatch
            }

            // Prime the resolved policy for this host, then ask it for an adapter.
            policy.prepareForSessionHost(host)
            val currentGeneration = ++generation
            KLLogVerbose {
                "Policy socket dialing ${KLLogManager.boundedString(host, 253)}:$port via ${policy.name}"
            }

            // The adapter may arrive on another thread, so adoption hops back onto the state
            // queue.
            policy.getAdapterSocketAsync { adapterSocket ->
                stateQueue.dispatch {
                    adoptAdapterOnQueue(adapterSocket, currentGeneration, policy)
                }
            }
        }
    }

    private fun KLWarnPort(port: Int) {
        KLLogWarning { "Policy socket for ${factory.name}: port $port is outside 1-65535; refusing to dial" }
    }

    private fun adoptAdapterOnQueue(adapter: KLAdapterSocket, generation: Long, factory: KLAdapterFactory) {
        // Closed, or an older dial, means the adapter is released and never adopted.
        if (closed || generation != this.generation) {
            adapter.delegate = null
            adapter.disconnect()
            return
        }
        // A fail or reject adapter is a verdict, not a hop. It is released and the verdict is
        // turned into an error code.
        if (adapter is KLFailAdapterSocket) {
            adapter.delegate = null
            adapter.disconnect()
            failOnQueue(ERROR_ADAPTER_UNAVAILABLE, "policy could not provide an adapter")
            return
        }
        if (adapter is KLRejectAdapterSocket) {
            adapter.delegate = null
            adapter.disconnect()
            failOnQueue(ERROR_REJECTED, "policy rejects the connection")
            return
        }
        val session = KLConnectSession()
        session.transport = KLSessionTransport.TCP
        session.host = destinationHost
        session.port = destinationPort
        // When the destination is already an IP literal, it doubles as the session address.
        session.oriIsIP = KLUtils.isIP(destinationHost)
        if (session.oriIsIP) {
            session.ipAddress = destinationHost
            session.ipAddressFromDestination = true
        }
        if (factory.prepareAdapterSocket(adapter) is KLFailAdapterSocket) {
            failOnQueue(ERROR_ADAPTER_UNAVAILABLE, "policy transport cannot be chained over its upstream policy")
            return
        }
        adapter.chainDepth = depth
        // Mux-backed hops get writes of at most MUXED_HOP_WRITE_LIMIT bytes. Every other hop takes
        // a whole write.
        hopWriteLimit = if (adapter !is KLMuxedAdapterSocket && adapter !is KLPooledMuxAdapterSocket)
            Int.MAX_VALUE else MUXED_HOP_WRITE_LIMIT
        adapter.initInternalSocket()
        adapter.delegate = this
        // The adapter is stored before openSocket, so callbacks raised during the open pass the
        // identity check.
        this.adapter = adapter
        adapter.openSocket(session)
    }

    override fun close() {
        stateQueue.dispatch {
            if (closed) return@dispatch
            val hop = adapter
            if (hop == null) {
                // Closing before an adapter is adopted reports ERROR_CLOSED. An adapter delivered
                // later is then released, because closed is already set.
                failOnQueue(ERROR_CLOSED, "closed before connect")
                return@dispatch
            }
            // The hop is already gone, so no disconnect callback will come. Report the close now.
            if (hopClosed) { reportCloseOnQueue(); return@dispatch }
            // The hop's disconnect callback completes the close.
            hop.disconnect()
        }
    }

    private fun completeInFlightWriteOnQueue() {
        val pending = inFlightWrite ?: return
        if (closed) return
        inFlightWrite = null
        // Internal chunks are not reported; the last piece reports the owner's length.
        if (!pending.silent) {
            delegate?.tcpSocketDidWrite(this, pending.ownerLength, pending.tag)
        }
        pumpWritesOnQueue()
    }

    /**
     * Deliver the pending read once the inbound buffer satisfies it; otherwise
     * ask the hop for more bytes.
     */
    private fun deliverReadIfSatisfiedOnQueue() {
        val requested = inbound
        val kind = readKind
        if (kind == ReadKind.None) return
        val count = when (kind) {
            ReadKind.None -> 0
            // Any takes the whole buffer, as long as it is not empty.
            ReadKind.Any -> if (requested.size > 0) requested.size else 0
            // For example, with readLength 2 and 5 buffered bytes, 2 are delivered and 3 stay
            // buffered.
            ReadKind.ToLength -> if (requested.size >= readLength) readLength else 0
            ReadKind.ToMaxLength -> when {
                requested.size <= 0 -> 0
                else -> minOf(requested.size, readMaxLength)
            }
            ReadKind.ToData -> {
                val delimiter = readDelimiter ?: ByteArray(0)
                val relative = if (requested.size <= 0 || delimiter.isEmpty()) null
                else requested.findFirst(delimiter)
                if (relative == null) {
                    // No delimiter found yet, and readMaxLength bytes are already buffered:
                    // deliver that many without a delimiter.
                    if (readMaxLength > 0 && requested.size >= readMaxLength) readMaxLength else 0
                } else {
                    val end = relative + delimiter.size
                    // For example, a two-byte delimiter found at index 4 gives end 6. With
                    // readMaxLength 5, only 5 bytes are delivered.
                    if (readMaxLength > 0 && end > readMaxLength) readMaxLength else end
                }
            }
        }
        // Nothing deliverable. Ask the hop for one more read, but only after connect and with no
        // earlier hop read still outstanding.
        if (count <= 0) {
            val currentAdapter = adapter
            // The hop is closed and the read cannot be met, so close is reported and the unread
            // bytes are dropped.
            if (hopClosed) finishIfHopClosedOnQueue()
            else if (connectedFlag.get() && !adapterReadPending && currentAdapter != null) {
                adapterReadPending = true
                currentAdapter.readData()
            }
            return
        }

        val chunk = requested.copyOfRange(0, count)
        inbound = requested.copyOfRange(count, requested.size)
        readKind = ReadKind.None
        readDelimiter = null
        delegate?.tcpSocketDidRead(this, chunk)
        // After the hop closed, close is reported once the buffer is drained. Leftover bytes wait
        // for the next read.
        if (hopClosed) {
            if (inbound.size == 0) finishIfHopClosedOnQueue()
        }
    }

    /**
     * Emit queued writes in order, one in-flight write at a time. If the hop
     * never reports writes, the in-flight write is released after a delay.
     */
    private fun pumpWritesOnQueue() {
        // Nothing is sent before the hop is ready, and never while another write is in flight.
        if (closed || hopClosed || inFlightWrite != null || !connectedFlag.get() ||
            queuedWrites.isEmpty()
        ) {
            return
        }
        // Writes larger than the hop's limit are split: the leading chunk is
        // sent silently and the rest stays queued.
        var pending = queuedWrites.first()
        val limit = hopWriteLimit
        val suffix = pending.data.size - pending.offset
        // For example, 150,000 bytes with a limit of 65,532 go out as two silent chunks of 65,532.
        // The final 18,936 bytes carry the tag and report 150,000.
        if (suffix > limit) {
            val slice = PendingWrite(
                pending.data.copyOfRange(pending.offset, pending.offset + limit),
                null,
                silent = true
            )
            pending.offset += limit
            pending = slice
        } else {
            // The write leaves the queue only when its last piece is sent.
            queuedWrites.removeAt(0)
            if (pending.offset != 0) {
                pending = PendingWrite(
                    pending.data.copyOfRange(pending.offset, pending.data.size),
                    pending.tag,
                    pending.ownerLength
                )
            }
        }
        inFlightWrite = pending
        val serial = ++writeSerial
        KLTrafficManager.INSTANCE.recordHopTx(pending.data.size.toLong(), adapter?.name)
        adapter?.write(pending.data, pending.tag)
        if (!hopReportsWrites) {
            // If the timer cannot be scheduled, the write waits for the hop to report it.
            runCatching {
                scheduler.schedule(
                    Runnable {
                        stateQueue.dispatch {
                            // Release a stuck hop without corrupting accounting for an older write.
                            if (!hopReportsWrites && writeSerial == serial && inFlightWrite != null) {
                                KLLogDeveloper {
                                    "Policy socket via ${factory.name}: the hop has not reported a write; letting it go"
                                }
                                releasedUnreportedWrites++
                                completeInFlightWriteOnQueue()
                            }
                        }
                    },
                    UNREPORTED_WRITE_RELEASE_MILLIS,
                    TimeUnit.MILLISECONDS
                )
            }
        }
    }

    private fun reportCloseOnQueue() {
        if (closed) return
        closed = true
        connectedFlag.set(false)
        adapter?.delegate = null
        inbound = ByteArray(0)
        queuedWrites.clear()
        inFlightWrite = null
        delegate?.tcpSocketDidClose(this, null)
    }

    private fun finishIfHopClosedOnQueue() {
        // Close once nothing is buffered, or once a read is pending that the closed hop can never
        // satisfy.
        if (hopClosed && !closed && (inbound.isEmpty() || readKind != ReadKind.None)) reportCloseOnQueue()
    }

    /**
     * Sets closed first, so every later hop callback and write is ignored.
     */
    private fun failOnQueue(code: Int, message: String) {
        if (closed) return
        closed = true
        connectedFlag.set(false)
        delegate?.tcpSocketDidClose(this, KLPolicyTCPSocketException(code, message))
    }

    // ---- companion: build a transport for a resolved policy factory ----

    companion object {
        /** Error codes carried by [KLPolicyTCPSocketException]. */
        const val ERROR_ADAPTER_UNAVAILABLE = 1
        const val ERROR_REJECTED = 2
        const val ERROR_CLOSED = 3

        /** Largest single write handed to a mux-backed hop. */
        private const val MUXED_HOP_WRITE_LIMIT = 65_532
        /**
         * Delay before an unreported write is treated as sent, so later writes can proceed.
         */
        private const val UNREPORTED_WRITE_RELEASE_MILLIS = 1_000L

        private val scheduler: ScheduledExecutorService = Executors
            .newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "KL.PolicyTCPSocket.timer").apply {
                    // Daemon, so the timer thread never keeps the JVM running.
                    isDaemon = true
                }
            }

        /** Send one DNS query through the named policy and return the raw answer, or null. */
        @JvmStatic
        @JvmOverloads
        fun queryDNSOverPolicy(
            host: String,
            port: Int,
            payload: ByteArray,
            policyName: String?,
            timeoutMillis: Int = 3000
        ): ByteArray? {
            if (host.isEmpty() || port <= 0 || payload.isEmpty()) return null
            // The answer is framed with a two-byte length, so larger payloads cannot be sent.
            if (payload.size > 65535) return null
            val factory = resolveFactoryForDNSPolicy(policyName) ?: return null
            // Blocks the calling thread for up to timeoutMillis. Returns null on timeout, close or
            // any failure.
            return KLPolicyDNSRequest(factory, host, port, payload).execute(timeoutMillis)
        }

        @JvmStatic
        @JvmOverloads
        fun transportSocketWithFactory(factory: KLAdapterFactory, depth: Int = 1): KLTCPBaseSocket =
            KLChainedTCPSocket(factory, depth)

        /**
         * Resolve the `#proxy=` policy name of a DNS upstream; an empty name means
         * direct. Returns null for an unknown name or a REJECT policy.
         */
        private fun resolveFactoryForDNSPolicy(policyName: String?): KLAdapterFactory? {
            val trimmed = policyName?.trim() ?: ""

            val factory: KLAdapterFactory =
                if (trimmed.isEmpty()) KLDirectAdapterFactory
                else KLPolicyManager.definedFactory(trimmed)
                    ?: run {
                        KLLogWarning {
                            "DNS upstream #proxy=$trimmed resolves to no usable outbound; upstream skipped"
                        }
                        return null
                    }

            // If applying the factory throws, the check below falls back to the factory itself.
            val applied = runCatching { factory.applyFactory() }.getOrNull()
            if ((applied ?: factory) is KLRejectFamilyAdapterFactory) {
                KLLogWarning {
                    "DNS upstream #proxy=${trimmed.ifEmpty { "<direct>" }} resolves to a REJECT policy; upstream skipped"
                }
                return null
            }
            return factory
        }
    }

    /**
     * Sends one length-prefixed DNS query over a policy socket and waits for the
     * framed answer.
     */
    class KLPolicyDNSRequest(
        factory: KLAdapterFactory,
        private val host: String,
        private val port: Int,
        private val payload: ByteArray
    ) : KLTCPSocketDelegate {
        /**
         * A fresh socket for each request. It is closed when execute returns.
         */
        private val socket = KLPolicyTCPSocket(factory)
        private val future = CompletableFuture<ByteArray>()
        @Volatile private var awaitingHeader = true

        fun execute(timeoutMilliseconds: Int): ByteArray? {
            // The delegate is set before connect, so the connect callback cannot be missed.
            socket.delegate = this
            try {
                socket.connect(host, port)
                return future.get(
                    timeoutMilliseconds.coerceAtLeast(1).toLong(),
                    TimeUnit.MILLISECONDS
                )
            } catch (_: TimeoutException) {
                return null
            } catch (_: ExecutionException) {
                return null
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return null
            } catch (_: Exception) {
                return null
            } finally {
                // The delegate is cleared before close, so the close callback does not reach a
                // request that has already returned.
                try { socket.delegate = null } catch (_: Throwable) {}
                try { socket.close() } catch (_: Throwable) {}
            }
        }

        override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
            // Frame the query with a two-byte big-endian length, as DNS over TCP does.
            val framed = ByteArray(2 + payload.size)
            // For example, a 300-byte payload gives the prefix bytes 0x01, 0x2C.
            framed[0] = (payload.size ushr 8).toByte()
            framed[1] = (payload.size and 0xFF).toByte()
            System.arraycopy(payload, 0, framed, 2, payload.size)
            socket.write(framed)
            // Read exactly the two-byte answer length first.
            socket.read(2L)
        }
        override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) = Unit
        override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
            if (future.isDone) return
            if (awaitingHeader) {
                if (data.size < 2) {
                    future.completeExceptionally(IllegalStateException("DNS-over-policy header truncated"))
                    return
                }
                // For example, the bytes 0x00, 0x1E announce a 30-byte answer.
                val responseLength = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
                // A zero-length answer is treated as a failure, not as an empty result.
                if (responseLength <= 0) {
                    future.completeExceptionally(IllegalStateException("DNS-over-policy answer carried no payload"))
                    return
                }
                awaitingHeader = false
                // Read exactly the announced answer length.
                socket.read(responseLength.toLong())
            } else {
                // The second read was a ToLength read, so this is exactly the announced answer
                // length.
                future.complete(data)
            }
        }
        /**
         * A close after the answer completed the future is ignored.
         */
        override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
            if (!future.isDone) {
                future.completeExceptionally(
                    error ?: KLPolicyTCPSocketException(
                        ERROR_CLOSED,
                        "policy socket closed before the DNS answer arrived"
                    )
                )
            }
        }
    }
}
