/*
 * Connects a native lwIP TCP/IP stack to per-connection proxy sockets. Raw packets enter through
 * inputPacket or inputPacketAsync and are fed to lwIP on the single backend event loop. lwIP's
 * open, data, close and write-complete callbacks create, feed and retire an Entry per connection
 * id, and a generation number rejects callbacks meant for an earlier connection that used the same
 * id. When sniffing is enabled, early client bytes are buffered until a protocol or hostname is
 * detected or a timeout fires, and only then is the tunnel opened. Reply packets go out either
 * directly through a native TUN descriptor or through a FIFO output queue, which the code switches
 * between without reordering.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.TUN.Core.KLTUNRuntimeConfig
import com.CalreZa.KLNEKit.TUN.KLProtocolSniffResult
import com.CalreZa.KLNEKit.TUN.KLProtocolSniffer
import com.CalreZa.KLNEKit.TUN.KLTunDestinationResolver
import com.CalreZa.KLNEKit.TUN.KLTunProxySocket
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNConnectionMetadataResolver
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager
import com.CalreZa.KLNEKit.Utils.KLLwIPEventLoop
import com.CalreZa.KLNEKit.Utils.KLLwIPNative
import com.CalreZa.KLNEKit.Utils.KLLwIPTunNative
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.LwipOutputCallback
import com.CalreZa.KLNEKit.Utils.LwipTCPCloseCallback
import com.CalreZa.KLNEKit.Utils.LwipTCPDataCallback
import com.CalreZa.KLNEKit.Utils.LwipTCPOpenCallback
import com.CalreZa.KLNEKit.Utils.LwipTCPWriteCompleteCallback
import com.sun.jna.Pointer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The default native bridge and default tunnel opener can be replaced through the constructor.
 * packetWriter receives queued reply packets with a TUN address family. opener builds the proxy
 * socket from the connection context, and tunnelOpener hands that socket on once sniffing ends or
 * is skipped.
 */
class KLLwIPTUNBackend(
    private val native: KLLwIPTunNative = KLLwIPNative,
    private val packetWriter: (ByteArray, Int) -> Unit,
    private val config: KLTUNRuntimeConfig = KLTUNRuntimeConfig(),
    private val opener: (KLTUNTCPSocketContext) -> KLTunProxySocket = { context ->
        KLTunProxySocket(KLTUNTCPSocket(context), context)
    },
    private val tunnelOpener: (KLTunProxySocket) -> Unit = {
        KLTunnelManager.openTunnel(it)
    }
) : KLTUNTCPBackend {
    // Records the length and ownership tag of one write that lwIP accepted, so the matching
    // completion callback can pass the same tag back to the socket.
    data class NativeWriteReservation(val length: Int, val tag: Int?)

    // Per-connection state, mutated from backend queue tasks. While sniffing is true, incoming
    // bytes collect in sniffBuffer and the tunnel is not yet open. opened turns true once tunnel
    // opening has been attempted. preAcknowledgedReadBytes counts bytes already acknowledged to
    // lwIP during sniffing. closeRequested is set only after a native close or abort succeeds.
    // lastActivityNanos feeds the idle reaper.
    class Entry(
        val connId: Int,
        val generation: Int,
        val socket: KLTUNTCPSocket,
        val proxySocket: KLTunProxySocket,
        var sniffing: Boolean,
        var opened: Boolean,
        val sniffStartNanos: Long,
        var sniffTimeout: ScheduledFuture<*>? = null,
        var sniffBuffer: ByteArray = ByteArray(0),
        var preAcknowledgedReadBytes: Int = 0,
        var closeRequested: Boolean = false,
        var lastActivityNanos: Long = System.nanoTime()
    ) {
        // Completions are ordered per TCP connection, so a simple FIFO is
        // enough to recover the ownership tag after a successful native enqueue.
        val pendingWrites = ArrayDeque<NativeWriteReservation>()
        /**
         * Sum of the lengths in pendingWrites. It is clamped at zero whenever it is reduced.
         */
        var pendingWriteBytes = 0
        // Admits writes before they are handed to the backend queue.
        val writeSubmissionAdmission = KLTUNWriteSubmissionAdmission()
    }

    // The shared lwIP event loop. started, directOutputEnabled, resumeDirectOutput and entry
    // mutations are handled inside tasks on this queue.
    private val backendQueue = KLLwIPEventLoop

    // This single daemon thread only fires sniff timers. Each timer re-dispatches to the backend
    // queue, so entry state is never touched here.
    private val sniffScheduler = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "KLLwIPTUNBackend.sniff").apply {
            isDaemon = true
        }
    }

    // Both maps are keyed by lwIP connection id. generations holds the current generation for each
    // id, and entryFor compares it against every callback's generation before an entry is used.
    private val entries = ConcurrentHashMap<Int, Entry>()
    private val generations = ConcurrentHashMap<Int, Int>()
    private val stopped = AtomicBoolean(false)
    // One permit per packet waiting in pendingInputPackets, with at most 512 waiting. The drain
    // paths release permits in bulk after feeding a batch.
    private val tcpBackpressure = Semaphore(MAX_PENDING_BACKEND_PACKETS)
    private val tcpBackpressureDrops = AtomicLong(0)
    // Guards pendingInputPackets and pendingInputDrainQueued, which producer threads and backend
    // tasks both touch.
    private val pendingInputLock = Any()
    private var pendingInputPackets = ArrayList<ByteArray>()
    // Null means no direct native output. configureNativeTunFileDescriptor never stores a negative
    // value here.
    private var nativeTunFileDescriptor: Int? = null
    // True while a drain task is scheduled or running, so a burst of async packets schedules only
    // one task.
    private var pendingInputDrainQueued = false

    // Keeps at most one resume task in flight, however often the output queue invokes its
    // callback.
    private val outputResumeQueued = AtomicBoolean(false)
    // directOutputEnabled means lwIP currently writes replies to the descriptor itself.
    // resumeDirectOutput means direct output was paused for the FIFO and should be restored once
    // the queue drains.
    private var directOutputEnabled = false
    private var resumeDirectOutput = false
    // Direct output is on-demand: while the queue has packets the native reply
    // pump stays paused (FIFO), and only once it drains do we re-enable the
    // direct fd. The resume runs on the single lwIP backend queue AFTER any
    // already-submitted FIFO replies, so direct replies can never overtake a
    // queued FIFO reply (which would reorder lwIP protocol state).
    private val outputQueue = KLTUNPacketOutputQueue(
        packetWriter,
        {
            // Each time the queue invokes this callback, a resume is scheduled only when a
            // descriptor exists, the backend is not stopped, nothing is pending and no resume is
            // already queued.
            if (nativeTunFileDescriptor != null && !stopped.get() && outputQueueEmpty() &&
                outputResumeQueued.compareAndSet(false, true)
            ) {
                dispatchAsyncOnBackendQueue {
                    outputResumeQueued.set(false)
                    // The conditions are checked again on the backend queue, because packets may
                    // have been offered after scheduling. If re-enabling the descriptor fails,
                    // directOutputEnabled stays false and replies keep using the queue.
                    if (started && !stopped.get() && resumeDirectOutput && outputQueueEmpty()) {
                        resumeDirectOutput = false
                        directOutputEnabled = native.setTunFileDescriptor(nativeTunFileDescriptor) == 0
                    }
                }
            }
        }
    )

    // Set by startOnBackendQueue and cleared by stop. Callback handlers return early while it is
    // false.
    private var started = false
    private var connectionMetadataResolver: KLTUNConnectionMetadataResolver? = null

    // JNA's getByteArray copies the bytes, so the queued packet keeps no reference to the native
    // buffer.
    private val outputCallback = object : LwipOutputCallback {
        override fun invoke(packet: Pointer, length: Int, protocolFamily: Int) {
            handleOutput(packet.getByteArray(0, length), protocolFamily)
        }
    }

    // Open and close run synchronously on the backend queue, so the native caller waits until the
    // entry is created or removed.
    private val openCallback = object : LwipTCPOpenCallback {
        override fun invoke(conn: Int, generation: Int, srcAddr: String, srcPort: Int, dstAddr: String, dstPort: Int, ipVersion: Int) {
            if (stopped.get()) return
            dispatchOnBackendQueue {
                handleOpen(conn, generation, srcAddr, srcPort, dstAddr, dstPort, ipVersion)
            }
        }
    }

    // Unlike open and close, data is handled on the invoking thread without re-dispatch. A stale
    // generation is dropped, and a failed delivery closes the connection.
    private val dataCallback = object : LwipTCPDataCallback {
        override fun invoke(conn: Int, generation: Int, data: Pointer, length: Int) {
            if (stopped.get()) return
            val entry = entryFor(conn, generation) ?: return
            entry.lastActivityNanos = System.nanoTime()
            if (!deliverData(entry, data.getByteArray(0, length))) {
                closeEntryAfterDeliveryFailure(entry, IllegalStateException("lwIP TCP data delivery failed"))
            }
        }
    }

    private val closeCallback = object : LwipTCPCloseCallback {
        override fun invoke(conn: Int, generation: Int, error: Int) {
            if (stopped.get()) return
            dispatchOnBackendQueue {
                handleClose(conn, generation, error)
            }
        }
    }

    // stopped is not checked here. After stop, both maps are cleared, so entryFor finds nothing
    // and the completion is ignored.
    private val writeCompleteCallback = object : LwipTCPWriteCompleteCallback {
        override fun invoke(conn: Int, generation: Int, length: Int) {
            dispatchOnBackendQueue { handleWriteComplete(conn, generation, length) }
        }
    }

    // Runs synchronously on the backend queue. runOnBackendQueue unwraps ExecutionException, so
    // initialization errors reach the caller as their original exceptions.
    override fun start() {
        if (stopped.get()) throw IllegalStateException("lwIP TUN backend has been stopped")
        runOnBackendQueue {
            startOnBackendQueue()
        }
    }

    // Steps run in a fixed order: init, descriptor, callbacks, then startTUN. On failure, only
    // completed steps are unwound (stopTUN only if callbacks were registered, descriptor reset
    // only if configured), then callbacks are cleared, the bridge is deinitialised and the error
    // is rethrown. A second call while started does nothing.
    private fun startOnBackendQueue() {
        if (started) return
        if (!native.isAvailable) {
            // When lastError is not blank it is appended after a colon. Otherwise the message
            // stops at "available".
            throw IllegalStateException("lwIP native bridge is not available${native.lastError?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""}")
        }

        var fdConfigured = false
        var callbacksRegistered = false
        try {
            if (native.init() != 0) throw IllegalStateException("lwIP init failed")

            if (native.setTunFileDescriptor(nativeTunFileDescriptor) != 0) {
                throw IllegalStateException("lwIP native TUN fd configuration failed")
            }
            fdConfigured = true
            // Direct output starts enabled only when a descriptor was configured before start.
            directOutputEnabled = nativeTunFileDescriptor != null
            resumeDirectOutput = false

            native.setOutputCallback(outputCallback)
            native.setTCPCallbacks(openCallback, dataCallback, closeCallback)
            native.setTCPWriteCallback(writeCompleteCallback)
            callbacksRegistered = true

            if (native.startTUN(config.tunIpv4Address, config.tunIpv4Netmask, config.ipv6Enabled, config.tunIpv6Address) != 0) {
                throw IllegalStateException("lwIP TUN start failed")
            }
            started = true
            // Only the default bridge is driven by the shared event loop's timer. Other bridges
            // are ticked through coordinatedTimerTick in timerTick.
            if (native === KLLwIPNative) {
                KLLwIPEventLoop.retainTimer(this)
            }
        } catch (error: Exception) {
            if (callbacksRegistered) native.stopTUN()
            if (fdConfigured) native.setTunFileDescriptor(null)
            native.setTCPWriteCallback(null)
            native.setTCPCallbacks(null, null, null)
            native.setOutputCallback(null)
            native.deinit()
            started = false
            throw error
        }
    }

    // Synchronous input. Packets over 65,535 bytes are refused, the stack starts lazily on first
    // use, and packets queued by inputPacketAsync are fed first so arrival order is kept. Returns
    // true only when lwIP returns 0.
    override fun inputPacket(packet: ByteArray, packetFamily: Int): Boolean {
        if (stopped.get()) return false
        if (packet.size > MAX_LWIP_INPUT_PACKET_SIZE) return false
        return runOnBackendQueue {
            if (!started) startOnBackendQueue()
            drainInputBeforeControl()
            inputPacketOnBackendQueue(packet) == 0
        }
    }

    override fun inputPacketAsync(packet: ByteArray, packetFamily: Int) {
        if (stopped.get()) return
        if (packet.size > MAX_LWIP_INPUT_PACKET_SIZE) return
        // With all 512 permits taken, the packet is dropped and counted. The warning goes through
        // rate limiting on its key.
        if (!tcpBackpressure.tryAcquire()) {
            tcpBackpressureDrops.incrementAndGet()
            if (KLLogManager.shouldLogWarningForKey("lwip-input-backpressure", 10.0)) {
                val level = KLLogLevel.Warning
                // Logging follows the same pattern throughout: the message lambda is only
                // evaluated when the level passes the file log level and sections are not None.
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({
                        "lwIP TCP backend backpressure exhausted (pending=${MAX_PENDING_BACKEND_PACKETS}, drops=${tcpBackpressureDrops.get()}), dropping packet"
                    }, level)
                }
            }
            return
        }
        val shouldSchedule: Boolean
        synchronized(pendingInputLock) {
            pendingInputPackets.add(packet)
            // The decision is made under the lock, so exactly one producer schedules the drain for
            // a given batch.
            shouldSchedule = !pendingInputDrainQueued
            if (!pendingInputDrainQueued) {
                pendingInputDrainQueued = true
            }
        }
        if (shouldSchedule) {
            backendQueue.dispatch {
                drainPendingInputPackets()
            }
        }
    }

    override fun configureConnectionMetadataResolver(connectionMetadataResolver: KLTUNConnectionMetadataResolver?) {
        this.connectionMetadataResolver = connectionMetadataResolver
    }

    // The value is only stored here. It takes effect at the next start or at the next
    // direct-output resume.
    override fun configureNativeTunFileDescriptor(fileDescriptor: Int?) {
        nativeTunFileDescriptor = fileDescriptor?.takeIf { it >= 0 }
    }

    // Pending input is fed to lwIP first, so timers and sniff deadlines see the latest packets.
    // Then, in order: native timers for non-default bridges, the sniff-timeout sweep, and idle
    // reaping.
    override fun timerTick() {
        if (stopped.get()) return
        runOnBackendQueue {
            if (started) {
                drainInputBeforeControl()
                if (native !== KLLwIPNative) {
                    native.coordinatedTimerTick()
                }
                handleSniffTimeouts()
                reapIdleEntries()
            }
        }
    }

    override fun stop() {
        // The compareAndSet makes stop run once. The output queue is closed before any backend
        // work, so later replies are refused.
        if (!stopped.compareAndSet(false, true)) return
        outputQueue.close()
        runOnBackendQueue {
            if (native === KLLwIPNative) KLLwIPEventLoop.releaseTimer(this)
            // All sniff timers are cancelled before sockets are closed. The maps are then cleared,
            // which makes any late callback miss in entryFor.
            entries.values.forEach { cancelSniffTimeout(it) }
            entries.values.forEach { safeCloseSocketFromStack(it) }
            entries.clear()
            generations.clear()
            native.setTCPWriteCallback(null)
            native.setTCPCallbacks(null, null, null)
            native.setOutputCallback(null)
            // The TUN is stopped and deinitialised only when start completed. Callbacks are
            // unregistered either way.
            if (started) {
                native.stopTUN()
                native.deinit()
            }
            started = false
        }
        // Done last, so timers still pending are discarded instead of dispatching to a stopped
        // backend.
        sniffScheduler.shutdownNow()
    }

    // Reads the concurrent maps and native counters directly, without going through the backend
    // queue. Native connection counts are clamped to Int.MAX_VALUE, and dropped packets add native
    // drops to output queue drops.
    override fun resourceStats(): KLTUNTCPBackendResourceStats {
        val nativeStats = native.diagnostics()
        val nativeProfile = native.tcpProfile()
        val activeLwipTcpConnections = entries.size
        val nativeTcpConnections = nativeStats.activeTcpConnections.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val sniffingConnections = entries.values.count { it.sniffing }
        val pendingBackendPackets = synchronized(pendingInputLock) { pendingInputPackets.size }
        return KLTUNTCPBackendResourceStats(
            nativeTcpConnections,
            activeLwipTcpConnections,
            sniffingConnections,
            pendingBackendPackets,
            nativeStats.pendingTcpWriteBytes,
            nativeStats.pendingTcpReadBytes,
            nativeStats.droppedPackets + outputQueue.snapshot().droppedPackets,
            nativeProfile.listenerReceiveWindowBytes,
            nativeProfile.listenerSendBufferBytes,
            nativeProfile.listenerOptionFlags,
            nativeProfile.activeWindowScaleConnections,
            nativeProfile.activeSackConnections,
            nativeStats.inputAllocationFailures,
            nativeStats.inputStackErrors,
            nativeStats.inputJnaFailures
        )
    }

    override fun outputStats(): KLTUNPacketOutputStats = outputQueue.snapshot()

    // Runs on the backend queue for each new lwIP connection. It replaces any previous entry for
    // the same id, rejects unusable destinations with a native close, resolves process metadata,
    // builds the proxy socket, registers the entry and handlers, then either starts sniffing or
    // opens the tunnel at once.
    private fun handleOpen(conn: Int, generation: Int, srcHost: String, srcPort: Int, dstHost: String, dstPort: Int, ipVersion: Int) {
        if (!started) return
        val developerLevel = KLLogLevel.Developer
        if (developerLevel.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({
                "lwIP open callback: conn=$conn generation=$generation src=$srcHost:$srcPort dst=$dstHost:$dstPort ipVersion=$ipVersion"
            }, developerLevel)
        }
        // An id reused by a newer generation closes the earlier socket before the new entry takes
        // its place.
        entries.remove(conn)?.let { previous ->
            cancelSniffTimeout(previous)
            safeCloseSocketFromStack(previous, IllegalStateException("lwIP TCP connection $conn replaced by generation $generation"))
        }

        val canonicalSrcHost = KLUtils.canonicalIPKey(srcHost)
        val canonicalDstHost = KLUtils.canonicalIPKey(dstHost)
        if (KLTunDestinationResolver.isRejectedFakeDnsTcpEndpoint(canonicalDstHost, dstPort)) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "Rejecting TCP connection to unsupported FakeDNS endpoint $canonicalDstHost:$dstPort"
                }, level)
            }
            native.tcpClose(conn, generation)
            return
        }
        val fakeDomain = KLFakeDNSManager.domainOfFakeIP(canonicalDstHost)
        // True for a TUN-range address that has no fake-DNS domain, except the two fixed addresses
        // excluded in isUnregisteredTunDestination.
        val unmappedFakeDestination = fakeDomain == null && isUnregisteredTunDestination(canonicalDstHost)
        // Such a connection can only be named by sniffing client bytes. If sniffing is off, or the
        // server speaks first on this port, no hostname can arrive, so it is refused.
        if (unmappedFakeDestination && (!config.sniffingEnabled || KLTunDestinationResolver.portHasServerSpeakingFirst(dstPort))) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "Rejecting strict TCP connection to unregistered TUN address $canonicalDstHost"
                }, level)
            }
            native.tcpClose(conn, generation)
            return
        }
        val destinationHost = fakeDomain ?: canonicalDstHost
        // IPv6 connections are tagged with the Darwin AF_INET6 value (30). Everything else is
        // tagged AF_INET (2).
        val addressFamily = if (ipVersion == 6) AF_INET6_DARWIN else AF_INET
        // A metadata lookup failure is logged and treated as no metadata; the connection continues
        // without process fields.
        val metadata = runCatching {
            connectionMetadataResolver?.resolve(canonicalSrcHost, srcPort, canonicalDstHost, dstPort, ipVersion)
        }.getOrElse { error ->
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "Process metadata lookup failed for TCP $canonicalSrcHost:$srcPort -> $canonicalDstHost:$dstPort: ${error.message ?: error.javaClass.simpleName}"
                }, level)
            }
            null
        }
        val context = KLTUNTCPSocketContext(
            canonicalSrcHost,
            srcPort,
            destinationHost,
            dstPort,
            canonicalDstHost,
            addressFamily,
            metadata?.processName,
            metadata?.processPath,
            metadata?.processIdentifier,
            metadata?.bundleIdentifier,
            metadata?.displayName,
            unmappedFakeDestination
        )
        // If the opener throws, no entry is registered and the native connection is closed.
        val proxySocket = try {
            opener(context)
        } catch (error: Throwable) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "Failed to open lwIP TCP proxy connection conn=$conn generation=$generation: ${error.message ?: error.javaClass.simpleName}"
                }, level)
            }
            native.tcpClose(conn, generation)
            return
        }
        val sniffing = shouldSniff(context)
        // The cast expects the proxy socket's tunSocket to be a KLTUNTCPSocket, as the default
        // opener builds. opened starts as the opposite of sniffing.
        val entry = Entry(
            connId = conn,
            generation = generation,
            socket = proxySocket.tunSocket as KLTUNTCPSocket,
            proxySocket = proxySocket,
            sniffing = sniffing,
            opened = !sniffing,
            sniffStartNanos = if (sniffing) System.nanoTime() else 0L
        )
        // Both maps are filled before handlers are attached, so callbacks triggered by the socket
        // already find the entry through entryFor.
        entries[conn] = entry
        generations[conn] = generation
        attachNativeHandlers(entry.socket, conn, generation)

        if (sniffing) {
            entry.sniffTimeout = scheduleSniffTimeout(conn, generation)
        } else {
            openEntry(conn, generation, entry)
        }
    }

    // Marks the socket connected, then hands it to tunnelOpener. On any failure, the entry is
    // removed only if it is still the current one for this id and generation, the socket and
    // native connection are closed, and false is returned.
    private fun openEntry(conn: Int, generation: Int, entry: Entry): Boolean =
        runCatching {
            entry.socket.markConnected()
            tunnelOpener(entry.proxySocket)
        }.fold(
            onSuccess = { true },
            onFailure = { error ->
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({
                        "Failed to open proxy tunnel for lwIP TCP connection conn=$conn generation=$generation : ${error.message ?: error.javaClass.simpleName}"
                    }, level)
                }
                cancelSniffTimeout(entry)
                entries.remove(conn, entry)
                generations.remove(conn, generation)
                safeCloseSocketFromStack(entry, error as? Exception ?: IllegalStateException(error))
                native.tcpClose(conn, generation)
                false
            }
        )

    private fun openEntryForEntry(entry: Entry): Boolean =
        openEntry(entry.connId, entry.generation, entry)

    // Backup sweep on each timer tick, alongside the scheduled futures. finishSniffTimeout returns
    // early once sniffing is false, so both paths can fire safely. A 1.5 s timeout is
    // 1,500,000,000 ns.
    private fun handleSniffTimeouts() {
        val now = System.nanoTime()
        entries.values.filter { entry ->
            entry.sniffing && now - entry.sniffStartNanos >= sniffTimeoutNanos()
        }.forEach { entry ->
            finishSniffTimeout(entry)
        }
    }

    // Completions are matched in FIFO order. Example: writes of 100 and 50 bytes are pending; a
    // completion of 100 pops the first, pendingWriteBytes goes from 150 to 50, and the socket is
    // told of 100 bytes with its tag. A completion of 60 at that point, or any completion with
    // nothing pending, closes and aborts the connection.
    private fun handleWriteComplete(conn: Int, generation: Int, length: Int) {
        val entry = entryFor(conn, generation) ?: return
        val expected = entry.pendingWrites.removeFirstOrNull()
        if (expected != null && length > 0 && expected.length == length) {
            entry.pendingWriteBytes = (entry.pendingWriteBytes - expected.length).coerceAtLeast(0)
            entry.lastActivityNanos = System.nanoTime()
            // Acknowledge only the upstream bytes represented by this fully
            // completed lwIP write.
            entry.socket.nativeWriteDidComplete(expected.length, expected.tag)
            return
        }
        // Completion ownership is established by both connection and generation.
        // A mismatch means the stack and backend have diverged, so fail closed
        // instead of replenishing credit for bytes this receiver cannot prove
        // were the accepted sender-side write.
        closeEntryAfterWriteFailure(
            entry,
            IllegalStateException(
                "lwIP TCP write completion mismatch for conn=$conn generation=$generation expected=${expected?.length ?: -1} actual=$length"
            )
        )
    }

    // Ends sniffing without a result. An unmapped fake destination cannot be routed without a
    // name, so it is closed. Otherwise the tunnel opens and the buffered bytes are delivered.
    private fun finishSniffTimeout(entry: Entry) {
        if (!entry.sniffing) return
        if (entry.socket.context.unmappedFakeDestination) {
            closeUnnamedFakeDestination(entry)
            return
        }
        entry.sniffing = false
        entry.opened = true
        cancelSniffTimeout(entry)

        // On failure openEntry has already removed and closed the entry, so there is nothing left
        // to deliver.
        if (!openEntryForEntry(entry)) return
        val data = entry.sniffBuffer
        entry.sniffBuffer = ByteArray(0)
        if (data.isNotEmpty()) {
            if (!deliverToSocket(entry, data)) {
                closeEntryAfterDeliveryFailure(entry, IllegalStateException("lwIP TCP buffered data delivery failed"))
            }
        }
    }

    private fun closeUnnamedFakeDestination(entry: Entry) {
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({
                "Closing fake-IP TCP connection to ${entry.socket.context.destinationHost}:${entry.socket.context.destinationPort} after an empty sniff window"
            }, level)
        }
        // sniffing is cleared first so a pending timer or sweep skips this entry. The close path
        // sends a graceful native close unless one was already requested.
        entry.sniffing = false
        closeEntryAfterDeliveryFailure(
            entry,
            IllegalStateException("lwIP TCP connection ${entry.connId} to an unmapped fake address named no host")
        )
    }

    // Checks run in order. Sniffing is skipped when disabled, on server-first ports and on locally
    // answered DNS endpoints, and always used for unmapped fake destinations.
    private fun shouldSniff(context: KLTUNTCPSocketContext): Boolean {
        if (!config.sniffingEnabled) return false
        if (KLTunDestinationResolver.portHasServerSpeakingFirst(context.destinationPort)) return false
        if (KLTunDestinationResolver.isLocallyAnsweredDnsTcpEndpoint(
                context.originalDestinationHost,
                context.destinationPort
            )
        ) {
            return false
        }
        if (context.unmappedFakeDestination) return true
        val destinationHost = context.destinationHost
        val originalDestinationHost = context.originalDestinationHost
        // A TUN address that was mapped to another host is sniffed only when
        // the rules inspect the detected protocol.
        if (
            originalDestinationHost != destinationHost &&
            KLTunDestinationResolver.isTunIP(originalDestinationHost) &&
            !KLTunDestinationResolver.isReservedFakeDnsEndpoint(originalDestinationHost)
        ) {
            // Example: a fake IP mapped to a domain has a different destination and original host,
            // so sniffing depends only on whether any rule inspects the detected protocol.
            return KLRuleManager.rulesInspectDetectedProtocol()
        }
        // A destination that is a hostname rather than an IP is not sniffed.
        if (!KLUtils.isIP(destinationHost)) return false
        if (KLTunDestinationResolver.isReservedFakeDnsEndpoint(destinationHost)) return false
        // A plain IP outside the TUN range is sniffed, and so is a TUN IP only when it has no
        // fake-DNS domain.
        return !KLTunDestinationResolver.isTunIP(destinationHost) ||
            KLFakeDNSManager.domainOfFakeIP(destinationHost).isNullOrBlank()
    }

    // True only for a complete sniff result whose hostname is not blank and is not an IP literal.
    private fun sniffNamesAHost(result: KLProtocolSniffResult?): Boolean {
        val hostname = result?.takeUnless { it.needMore }?.hostname ?: return false
        return hostname.isNotBlank() && !KLUtils.isIP(hostname)
    }

    // Outside sniffing, bytes go straight to the socket. While sniffing, each chunk is
    // acknowledged to lwIP at once so the client keeps sending, and it is counted in
    // preAcknowledgedReadBytes so the socket's later acknowledgement skips it. Returns false only
    // when acknowledging or delivery fails. Paths that already closed the entry return true so the
    // caller does not close it twice.
    private fun deliverData(entry: Entry, data: ByteArray): Boolean {
        if (!entry.sniffing) return deliverToSocket(entry, data)
        if (data.isNotEmpty()) {
            if (native.tcpReadAck(entry.connId, entry.generation, data.size) != 0) return false
            entry.preAcknowledgedReadBytes += data.size
        }
        entry.sniffBuffer += data

        val result = KLProtocolSniffer.sniffData(entry.sniffBuffer)
        // Example: 3,000 bytes that need more data keep waiting. A further 6,000 bytes make 9,000,
        // which is at least 8,192 while still needing more, so the connection is closed. A null
        // result means no protocol was recognised, and the tunnel opens without a sniff result.
        if (result != null && result.needMore && entry.sniffBuffer.size < 8192) return true
        if (result != null && result.needMore) {
            closeEntryAfterDeliveryFailure(entry, IllegalStateException("lwIP TCP sniff buffer exceeded 8192 bytes"))
            return true
        }
        if (result != null && !result.needMore) {
            entry.proxySocket.sniffResult = result
        }
        // An unmapped fake destination proceeds only if the sniffed bytes named a real hostname.
        if (entry.socket.context.unmappedFakeDestination && !sniffNamesAHost(result)) {
            closeUnnamedFakeDestination(entry)
            return true
        }
        entry.sniffing = false
        entry.opened = true
        cancelSniffTimeout(entry)

        // Sniffing ends before the tunnel opens, so a buffer that has been delivered is never
        // delivered again.
        if (!openEntryForEntry(entry)) return true
        val buffered = entry.sniffBuffer
        entry.sniffBuffer = ByteArray(0)
        return deliverToSocket(entry, buffered)
    }

    // A false return from receiveFromStack, meaning the socket is already closed, is turned into a
    // failure by check. The failure is logged and reported as false.
    private fun deliverToSocket(entry: Entry, data: ByteArray): Boolean =
        runCatching {
            check(entry.socket.receiveFromStack(data)) { "socket is already closed" }
        }.onFailure { error ->
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "Stack TCP receive failed for conn=${entry.connId} generation=${entry.generation}: ${error.message ?: error.javaClass.simpleName}"
                }, level)
            }
        }.isSuccess

    // Error 0 means lwIP closed normally and the socket is closed without an error. Any other code
    // is wrapped in an exception. entryFor has already verified the generation, so the entries are
    // removed by key.
    private fun handleClose(conn: Int, generation: Int, error: Int) {
        if (!started) return
        val entry = entryFor(conn, generation) ?: return
        cancelSniffTimeout(entry)
        entries.remove(conn)
        generations.remove(conn)
        safeCloseSocketFromStack(
            entry,
            if (error == 0) null else IllegalStateException("lwIP TCP connection $conn closed with error $error")
        )
    }

    private fun handleOutput(packet: ByteArray, protocolFamily: Int) {
        if (!started) return
        // Pausing fails with an exception that propagates back to the native output callback. When
        // it succeeds, resumeDirectOutput marks the descriptor for restoring once the queue
        // drains.
        if (directOutputEnabled) {
            // Flip BEFORE publishing: a direct reply submitted by the resume
            // task dispatched inside offer() is serialized behind this
            // pause, so output stays FIFO.
            if (native.setTunFileDescriptor(null) == 0) {
                directOutputEnabled = false
                resumeDirectOutput = true
            } else {
                throw IllegalStateException("Cannot pause native TUN output for FIFO fallback")
            }
        }
        // A full or closed queue drops the packet. The warning is rate-limited by key.
        if (!outputQueue.offer(packet, protocolFamilyToTunFamily(protocolFamily))) {
            if (KLLogManager.shouldLogWarningForKey("lwip-output-backpressure", 10.0)) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({
                        "TUN output queue is full or closed; dropping packet"
                    }, level)
                }
            }
        }
    }

    // Empty means the queue snapshot reports zero pending packets.
    private fun outputQueueEmpty(): Boolean = outputQueue.snapshot().pendingPackets == 0

    // Used when the stack's write state can no longer be trusted. The entry is removed only if it
    // is still current, and the socket is closed with the error. The native abort is queued as a
    // separate backend task that captures only the id and generation, so it runs after the current
    // task returns.
    private fun closeEntryAfterWriteFailure(entry: Entry, error: Exception) {
        cancelSniffTimeout(entry)
        entries.remove(entry.connId, entry)
        generations.remove(entry.connId, entry.generation)
        safeCloseSocketFromStack(
            entry,
            error
        )
        val connId = entry.connId
        val generation = entry.generation
        dispatchAsyncOnBackendQueue {
            native.tcpAbort(connId, generation)
        }
    }

    // Graceful path. The native close happens synchronously and is skipped when the socket already
    // obtained a successful close or abort.
    private fun closeEntryAfterDeliveryFailure(entry: Entry, error: Exception) {
        cancelSniffTimeout(entry)
        entries.remove(entry.connId, entry)
        generations.remove(entry.connId, entry.generation)
        safeCloseSocketFromStack(
            entry,
            error
        )
        if (!entry.closeRequested) {
            native.tcpClose(entry.connId, entry.generation)
        }
    }

    // Installs five handlers on the socket. In order, they write, close, acknowledge reads, report
    // an error and abort. Each captures this connection id and generation, so a handler left over
    // from an older generation finds no entry and does nothing.
    private fun attachNativeHandlers(socket: KLTUNTCPSocket, connection: Int, generation: Int) {
        socket.setNativeStackHandlers(
            write@{ data: ByteArray, tag: Int? ->
                if (stopped.get()) return@write false
                val entry = entries[connection]?.takeIf { it.generation == generation }
                // Admission decides whether this write may proceed. A granted reservation is
                // always released in finally, once the synchronous native write has returned or
                // failed.
                val decision = entry?.writeSubmissionAdmission?.reserve(data.size)
                val reservation = decision?.reservation
                if (entry != null && reservation != null) {
                    return@write try {
                        runOnBackendQueue { writeNativeOnQueue(connection, generation, entry, data, tag) }
                    } catch (error: RejectedExecutionException) {
                        false
                    } catch (error: ExecutionException) {
                        false
                    } catch (error: IllegalStateException) {
                        false
                    } finally {
                        reservation.release()
                    }
                }
                // An over-limit backlog closes the connection from a later backend task, and only
                // if the entry has not been replaced by then. The write itself returns false.
                if (entry != null && decision != null && decision.shouldCloseConnection) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({
                            "lwIP TCP write submission backlog exceeded for conn=$connection generation=$generation; closing connection"
                        }, level)
                    }
                    dispatchAsyncOnBackendQueue {
                        if (entries[connection] === entry) {
                            closeEntryAfterWriteFailure(
                                entry,
                                IllegalStateException("lwIP TCP write submission backlog exceeded for conn=$connection generation=$generation")
                            )
                        }
                    }
                }
                false
            },
            {
                // Closes admission and cancels sniffing before the native close. closeRequested is
                // set only on success, so later graceful closes and the reaper skip this entry.
                !stopped.get() && runOnBackendQueue {
                    val entry = entryFor(connection, generation) ?: return@runOnBackendQueue false
                    entry.writeSubmissionAdmission.close()
                    cancelSniffTimeout(entry)
                    val closed = native.tcpClose(connection, generation) == 0
                    if (closed) entry.closeRequested = true
                    closed
                }
            },
            { length: Int ->
                if (!stopped.get()) {
                    try {
                        runOnBackendQueue {
                            val entry = entryFor(connection, generation) ?: return@runOnBackendQueue
                            // Bytes already acknowledged while sniffing are not acknowledged twice.
                            val preAcknowledged = minOf(length, entry.preAcknowledgedReadBytes)
                            entry.preAcknowledgedReadBytes -= preAcknowledged
                            val remaining = length - preAcknowledged
                            if (remaining > 0) {
                                native.tcpReadAck(connection, generation, remaining)
                            }
                        }
                    } catch (error: RejectedExecutionException) {
                        // The backend is shutting down; nothing left to acknowledge.
                    } catch (error: IllegalStateException) {
                        // The backend is shutting down; nothing left to acknowledge.
                    }
                }
            },
            { _: Int, error: Throwable ->
                if (!stopped.get()) {
                    // A socket-side error closes the connection through the graceful path. A
                    // non-Exception throwable is wrapped first.
                    runOnBackendQueue {
                        val entry = entryFor(connection, generation) ?: return@runOnBackendQueue
                        closeEntryAfterDeliveryFailure(entry, error as? Exception ?: IllegalStateException(error))
                    }
                }
            },
            {
                // Same steps as the close handler, but it aborts the native connection instead of
                // closing it.
                !stopped.get() && runOnBackendQueue {
                    val entry = entryFor(connection, generation) ?: return@runOnBackendQueue false
                    entry.writeSubmissionAdmission.close()
                    cancelSniffTimeout(entry)
                    val aborted = native.tcpAbort(connection, generation) == 0
                    if (aborted) entry.closeRequested = true
                    aborted
                }
            }
        )
    }

    private fun writeNativeOnQueue(
        connection: Int,
        generation: Int,
        entry: Entry,
        bytes: ByteArray,
        tag: Int?
    ): Boolean {
        // Refuses writes for a replaced entry or one that has already requested a close. 4,096
        // outstanding unacknowledged requests is the limit before the connection is failed.
        if (entryFor(connection, generation) !== entry || entry.closeRequested) return false
        if (entry.pendingWrites.size >= 4096) {
            closeEntryAfterWriteFailure(
                entry,
                IllegalStateException("lwIP TCP write queue exceeded 4096 requests for conn=$connection generation=$generation")
            )
            return false
        }
        val pendingWrite = NativeWriteReservation(bytes.size, tag)
        // Account for the pending request before crossing into lwIP; it is
        // removed again if the native write is rejected.
        entry.pendingWrites.addLast(pendingWrite)
        entry.pendingWriteBytes += bytes.size
        if (native.tcpWrite(connection, generation, bytes, bytes.size) == 0) {
            // Tells the socket these bytes are now held by lwIP. nativeWriteDidComplete later
            // releases them.
            entry.socket.nativeWriteWasQueued(bytes.size)
            return true
        }
        // The reservation just added is the last one, so it is rolled back before the connection
        // is failed.
        entry.pendingWrites.removeLastOrNull()
        entry.pendingWriteBytes = (entry.pendingWriteBytes - pendingWrite.length).coerceAtLeast(0)
        closeEntryAfterWriteFailure(
            entry,
            IllegalStateException("lwIP TCP write rejected for conn=$connection generation=$generation")
        )
        return false
    }

    // A recorded generation that differs from the callback's is logged and yields null. When no
    // generation is recorded, the lookup falls through to entries.
    private fun entryFor(connection: Int, generation: Int): Entry? {
        val currentGeneration = generations[connection]
        if (currentGeneration != null && currentGeneration != generation) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "Ignoring lwIP callback for stale generation conn=$connection callbackGeneration=$generation currentGeneration=$currentGeneration"
                }, level)
            }
            return null
        }
        return entries[connection]
    }

    // Errors thrown while closing are logged, not rethrown, so loops such as stop's keep closing
    // the remaining entries.
    private fun safeCloseSocketFromStack(entry: Entry, error: Exception? = null) {
        // Closing the admission first rejects writes that race behind the close.
        entry.writeSubmissionAdmission.close()
        runCatching { entry.socket.closeFromStack(error) }
            .onFailure { closeError ->
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({
                        "Error while closing lwIP TCP socket for conn=${entry.connId} generation=${entry.generation}: ${closeError.message ?: closeError.javaClass.simpleName}"
                    }, level)
                }
            }
    }

    // Negative settings count as zero. A 0.5 s setting gives 500,000,000 ns.
    private fun sniffTimeoutNanos(): Long = (config.sniffingTimeoutSeconds.coerceAtLeast(0F) * 1_000_000_000L).toLong()

    private fun scheduleSniffTimeout(conn: Int, generation: Int): ScheduledFuture<*> {
        val delayNanos = sniffTimeoutNanos().coerceAtLeast(0L)
        // The timer thread only forwards to the backend queue, and forwards nothing once stopped.
        return sniffScheduler.schedule(Runnable {
            if (!stopped.get()) dispatchAsyncOnBackendQueue { handleSniffTimeout(conn, generation) }
        }, delayNanos, TimeUnit.NANOSECONDS)
    }

    // Everything is checked again on the queue, because the entry may have been replaced or
    // finished sniffing since the timer was scheduled.
    private fun handleSniffTimeout(conn: Int, generation: Int) {
        if (!started) return
        val entry = entryFor(conn, generation) ?: return
        if (!entry.sniffing) return
        finishSniffTimeout(entry)
    }

    private fun cancelSniffTimeout(entry: Entry) {
        // cancel(false) does not interrupt a timer that is already running. That timer's
        // dispatched task still finds sniffing false and returns.
        entry.sniffTimeout?.cancel(false)
        entry.sniffTimeout = null
    }

    // Waits for the block. A rejected submission from a shut-down queue is ignored silently, and
    // an ExecutionException is rethrown as its cause.
    private fun dispatchOnBackendQueue(block: () -> Unit) {
        runCatching { backendQueue.sync(block) }
            .onFailure { error ->
                if (error is RejectedExecutionException) return
                if (error is ExecutionException) throw error.cause ?: error
                throw error
            }
    }

    // Fire-and-forget. Exceptions inside the block are logged instead of escaping the queue, and a
    // rejected submission is ignored.
    private fun dispatchAsyncOnBackendQueue(block: () -> Unit) {
        runCatching {
            backendQueue.dispatch {
                try {
                    block()
                } catch (error: Exception) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({
                            "lwIP backend task failed: ${error.message ?: error.javaClass.simpleName}"
                        }, level)
                    }
                }
            }
        }
            .onFailure { error ->
                if (error is RejectedExecutionException) return
                throw error
            }
    }

    // Waits for the block and returns its value. A rejection becomes IllegalStateException, which
    // the write and read-ack handlers catch.
    private fun <T> runOnBackendQueue(block: () -> T): T =
        runCatching { backendQueue.sync(block) }.getOrElse { error ->
            if (error is ExecutionException) throw error.cause ?: error
            if (error is RejectedExecutionException) throw IllegalStateException("lwIP TUN backend has been stopped", error)
            throw error
        }

    // The list is swapped out under the lock, so producers keep appending to a fresh list while
    // lwIP works through the batch outside it. Permits are released in finally even when input
    // throws. Packets drain without reaching lwIP if the backend is not started.
    private fun drainPendingInputPackets() {
        val packets: ArrayList<ByteArray>
        synchronized(pendingInputLock) {
            if (pendingInputPackets.isEmpty()) {
                pendingInputDrainQueued = false
                return
            }
            packets = pendingInputPackets
            pendingInputPackets = ArrayList()
        }
        try {
            if (started) packets.forEach(::inputPacketOnBackendQueue)
        } finally {
            tcpBackpressure.release(packets.size)
        }
        synchronized(pendingInputLock) {
            // When nothing new arrived, the flag is cleared under the same lock a producer checks,
            // so a producer adding a packet after this point schedules a new drain.
            if (pendingInputPackets.isEmpty()) {
                pendingInputDrainQueued = false
                return
            }
        }
        // More packets arrived meanwhile; drain them in a later backend task.
        backendQueue.dispatch {
            drainPendingInputPackets()
        }
    }

    /**
     * Feeds packets queued by [inputPacketAsync] to lwIP before control work
     * on the backend queue.
     */
    private fun drainInputBeforeControl() {
        // Does not touch pendingInputDrainQueued. An already scheduled drain later finds the list
        // empty and clears the flag.
        val packets: ArrayList<ByteArray>
        synchronized(pendingInputLock) {
            if (pendingInputPackets.isEmpty()) return
            packets = pendingInputPackets
            pendingInputPackets = ArrayList()
        }
        try {
            if (started) packets.forEach(::inputPacketOnBackendQueue)
        } finally {
            tcpBackpressure.release(packets.size)
        }
    }

    // Returns lwIP's result code. Failures are logged at most as often as the rate limit allows
    // for each result code, and diagnostics are fetched only when a log is actually written.
    private fun inputPacketOnBackendQueue(packet: ByteArray): Int {
        val result = native.inputPacket(packet, packet.size)
        if (result != 0) {
            val key = "lwip-input-error-$result"
            if (KLLogManager.shouldLogWarningForKey(key, 5.0)) {
                val diagnostics = native.diagnostics()
                val error = native.lastInputError?.takeIf { it.isNotBlank() }?.let { " invocationError=$it" }.orEmpty()
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({
                        "lwIP input failed: result=$result packet=${lwipInputSummary(packet)} activeTcpConnections=${diagnostics.activeTcpConnections}$error"
                    }, level)
                }
            }
        }
        return result
    }

    private fun isUnregisteredTunDestination(host: String): Boolean {
        // Lower-casing lets textual IPv6 forms match the fixed comparisons below.
        val normalized = host.lowercase(Locale.ROOT)
        // These TUN addresses are always treated as registered destinations.
        if (normalized == "198.18.0.2" || normalized == "fd12:1:1:1:0:0:0:2") return false
        return KLNetworkUtils.isTUNIP(normalized)
    }

    // Builds a short description for input-error logs. Example: a first byte of 0x45 is IPv4 with
    // a 5×4 = 20-byte header, and the protocol is read from byte 9. For TCP, byte 32's high nibble
    // gives the TCP header length and byte 33 the flags. IPv6 assumes a fixed 40-byte header with
    // the next header in byte 6.
    internal fun lwipInputSummary(packet: ByteArray): String {
        if (packet.isEmpty()) return "packetSize=0"
        val first = packet[0].toInt()
        val ipVersion = (first ushr 4) and 0xf
        var protocol = -1
        val ipHeaderLength: Int
        when (ipVersion) {
            4 -> {
                ipHeaderLength = (first and 0xf) * 4
                packet.getOrNull(9)?.let { protocol = it.toInt() and 0xff }
            }
            6 -> {
                packet.getOrNull(6)?.let { protocol = it.toInt() and 0xff }
                ipHeaderLength = 40
            }
            else -> return "packetSize=${packet.size} ipVersion=$ipVersion"
        }
        // TCP fields are read only when the packet holds the IP header plus at least 20 bytes.
        // Otherwise only size, version and protocol are reported.
        if (protocol == IP_PROTOCOL_TCP && ipHeaderLength >= 0 && packet.size >= ipHeaderLength + 20) {
            val tcpFlags = packet[ipHeaderLength + 13].toInt() and 0xff
            val tcpHeaderLength = ((packet[ipHeaderLength + 12].toInt() ushr 4) and 0xf) * 4
            return "packetSize=${packet.size} ipVersion=$ipVersion protocol=$protocol tcpHeader=$tcpHeaderLength tcpFlags=0x${tcpFlags.toString(16)}"
        }
        return "packetSize=${packet.size} ipVersion=$ipVersion protocol=$protocol"
    }

    // Only opened, non-sniffing entries without a requested close are eligible. Activity is
    // refreshed by data callbacks and write completions. Example: with 600 entries, above 512, an
    // entry idle for 2,000 s exceeds the 1,800 s limit and is reaped. With 100 entries it stays
    // until 7,200 s.
    private fun reapIdleEntries() {
        if (entries.isEmpty()) return
        val now = System.nanoTime()
        val activeEntries = entries.size
        val overloaded = activeEntries > IDLE_REAP_AGGRESSIVE_THRESHOLD
        val timeout = if (overloaded) IDLE_REAP_AGGRESSIVE_TIMEOUT_NS else IDLE_REAP_TIMEOUT_NS
        val expired = entries.values.filter { entry ->
            !entry.sniffing && entry.opened && !entry.closeRequested && now - entry.lastActivityNanos > timeout
        }
        if (expired.isEmpty()) return

        val level = KLLogLevel.Developer
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({
                "lwIP reaping ${expired.size} idle TCP entries (active=$activeEntries aggressive=$overloaded)"
            }, level)
        }

        expired.forEach { entry ->
            val idleSec = (now - entry.lastActivityNanos) / 1_000_000_000L
            val entryLevel = KLLogLevel.Developer
            if (entryLevel.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({
                    "lwIP reaping idle TCP conn=${entry.connId} generation=${entry.generation} idleSec=$idleSec"
                }, entryLevel)
            }
            // Reaped entries get the graceful native close, unless a close was already requested.
            closeEntryAfterDeliveryFailure(
                entry,
                IllegalStateException("lwIP TCP connection ${entry.connId} idle timeout (reaped, idle=${idleSec}s)")
            )
        }
    }

    companion object {
        const val AF_INET = 2
        const val AF_INET6_DARWIN = 30
        const val AF_INET6_LINUX_ANDROID = 10

        /**
         * Both the Linux/Android IPv6 value (10) and the Darwin value (30) map to 30. Every other
         * family, including unknown ones, maps to AF_INET.
         */
        fun protocolFamilyToTunFamily(protocolFamily: Int): Int = when (protocolFamily) {
            AF_INET -> AF_INET
            AF_INET6_LINUX_ANDROID, AF_INET6_DARWIN -> AF_INET6_DARWIN
            else -> AF_INET
        }

        /**
         * 7,200 s normally, and 1,800 s once more than 512 entries are active.
         */
        private const val IDLE_REAP_TIMEOUT_NS: Long = 7200_000_000_000L
        private const val IDLE_REAP_AGGRESSIVE_TIMEOUT_NS: Long = 1800_000_000_000L
        private const val IDLE_REAP_AGGRESSIVE_THRESHOLD = 512
        /**
         * Input packets above 65,535 bytes are refused. At most 512 async packets may wait for the
         * backend queue.
         */
        private const val MAX_LWIP_INPUT_PACKET_SIZE = 65_535
        private const val MAX_PENDING_BACKEND_PACKETS = 512
        private const val IP_PROTOCOL_TCP = 6
    }
}
