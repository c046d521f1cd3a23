/*
 * Serves one control-client connection to the proxy runtime. A read thread parses packets and
 * moves the session from Init through Password to Command; after that, commands run one at a time
 * on a process thread, and each reply echoes the request id and cmd. Tunnel, UDP tunnel and DNS
 * updates from KLNotificationCenter are coalesced per key under pushAdmissionLock. The same
 * process thread drains them as pushed packets, and sends full paged snapshots whenever a terminal
 * record was lost. A shared scheduler enforces read deadlines, push-write stall limits and delayed
 * DNS pushes, and any of these, a failed write or the end of input calls close, which tears the
 * session down once.
 */
package com.CalreZa.KLNEKit.Communication

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLSelectAdapterFactory
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLConfigurationExportMode
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.Controller.KLControlCredentialPass
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Manager.KLBodyRewriteManager
import com.CalreZa.KLNEKit.Manager.KLDBObject
import com.CalreZa.KLNEKit.Manager.KLDumpManager
import com.CalreZa.KLNEKit.Manager.KLDumpReadResult
import com.CalreZa.KLNEKit.Manager.KLHeaderRewriteManager
import com.CalreZa.KLNEKit.Manager.KLICONManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLMITMManager
import com.CalreZa.KLNEKit.Manager.KLMockManager
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRecordManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLRuntimeRuleOverrides
import com.CalreZa.KLNEKit.Manager.KLTrafficManager
import com.CalreZa.KLNEKit.Manager.KLURLRewriteManager
import com.CalreZa.KLNEKit.Record.KLTunnelRecord
import com.CalreZa.KLNEKit.Record.KLTunnelStatus
import com.CalreZa.KLNEKit.Record.KLUDPTunnelRecord
import com.CalreZa.KLNEKit.Record.KLUDPTunnelStatus
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLVerifyState
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type
import java.math.BigDecimal
import java.net.NetworkInterface
import java.net.Socket
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.util.ArrayDeque
import java.util.Base64
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * Each instance serves exactly one connection and cannot be restarted. Once close runs, closed
 * never resets and both executors are shut down. The KLNotificationDelegate conformance is how
 * record updates reach receiveNotification.
 */
class KLComServerSession : KLNotificationDelegate {

    /**
     * Every writer shares this stream. sendPacket locks on this object, so packets written from
     * the caller of start, the read thread and the process thread never interleave their bytes.
     */
    private val output: OutputStream
    /**
     * Closes whichever transport the public constructor wrapped. Only close calls it, and close
     * discards anything it throws.
     */
    private val closeConnection: () -> Unit
    private val password: String?
    private val delegate: KLComServerSessionDelegate?
    private val input: InputStream
    /**
     * Runs readLoop and nothing else. Its thread is a daemon, so a read blocked forever does not
     * keep the JVM from exiting, and shutdownNow in close interrupts it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(
        ThreadFactory { runnable ->
            Thread(runnable, "KL.Communication.Session.Read").apply { isDaemon = true }
        },
    )
    /**
     * A single thread runs every command after the handshake and every push drain. Command replies
     * and pushed packets are therefore never produced concurrently, and commands execute in
     * arrival order.
     */
    private val processExecutor: ExecutorService = Executors.newSingleThreadExecutor(
        ThreadFactory { runnable ->
            Thread(runnable, "KL.Communication.Session.Process").apply { isDaemon = true }
        },
    )
    /**
     * Only moves forward: Init to Password on the first packet, then Password to Command after the
     * password check. The read thread writes it during the handshake, and armReadDeadline reads it
     * to choose between the handshake and idle timeouts.
     */
    private var state: KLCOMState
    /**
     * Guards receivePackets and currentProcessing together. currentProcessing is true from the
     * moment enqueuePacket starts a process task until drainQueuedPackets finds the queue empty.
     */
    private val processLock = Object()
    private val receivePackets = ArrayDeque<KLComPacket>()
    private var currentProcessing: Boolean
    /**
     * Set once under closeLock and read without a lock by every loop, drain and send path, so a
     * close on any thread stops further reads, writes and drains.
     */
    @Volatile
    private var closed = false
    /**
     * Guards the pending queues, pendingDNSPush, the resync generations, the drain-scheduling
     * fields, the drop counters, the auto-push flags and acceptPushNotifications. Every admission
     * and drain decision is made while holding it.
     */
    private val pushAdmissionLock = Object()
    /**
     * Keyed by pushRecordKey. Insertion order is kept, and admitLatestPushRecord reinserts a key
     * on each update, so the first entry is always the least recently updated key and is evicted
     * first.
     */
    private val pendingTunnelPushRecords = LinkedHashMap<String, PendingPushRecord>()
    private val pendingUDPPushRecords = LinkedHashMap<String, PendingPushRecord>()
    /**
     * A single flag is enough because every DNS push sends the whole dnsInfo snapshot, so any
     * number of DNS updates before a drain collapse into one packet.
     */
    private var pendingDNSPush = false
    /**
     * A full snapshot is owed while a generation exceeds its acked counterpart. Each loss or
     * enable bumps the generation, and an ack stores only the generation that was actually sent,
     * so a loss that happens during a snapshot send still triggers another snapshot.
     */
    private var tunnelResyncGeneration = 0L
    private var udpResyncGeneration = 0L
    private var tunnelResyncAckedGeneration = 0L
    private var udpResyncAckedGeneration = 0L
    /**
     * True from reservation until finishPushDrain finds nothing pending, so at most one drain task
     * is queued or running for this session at a time.
     */
    private var pushDrainScheduled = false
    private var pushDrainScheduleCount = 0L
    /**
     * Cumulative per kind and never reset. They serve only to throttle the drop warning.
     */
    private var droppedTunnelPushRecords = 0L
    private var droppedUDPPushRecords = 0L
    /**
     * Set by commands 14, 15 and 22. They decide whether resync snapshots are owed and whether
     * queued records are actually sent.
     */
    private var autoPushTunnel = false
    private var autoPushDNS = false
    private var autoPushUDP = false
    /**
     * True from start until close. The enqueue methods discard notifications while it is false.
     */
    private var acceptPushNotifications = false
    /**
     * The System.nanoTime value of the last push of each kind, used for rate limiting. Zero means
     * nothing has been pushed yet. Only push methods on the process thread touch these fields, and
     * they do so without a lock.
     */
    private var lastTunnelPushNanos = 0L
    private var lastDNSPushNanos = 0L
    private var lastUDPPushNanos = 0L
    /**
     * Guards the push-write watchdog. The generation tells the watchdog for the current write
     * apart from one left over from an earlier write.
     */
    private val pushWriteLock = Object()
    private var pushWriteGeneration = 0L
    private var pushWriteInFlight = false
    private var pushWriteWatchdog: ScheduledFuture<*>? = null
    /**
     * Makes the check-and-set of closed atomic, so the teardown in close runs exactly once.
     */
    private val closeLock = Object()
    /**
     * Guards the read deadline. The generation lets a late disarm or expiry of an earlier read be
     * ignored.
     */
    private val readDeadlineLock = Object()
    private var readDeadlineGeneration = 0L
    private var readDeadline: ScheduledFuture<*>? = null
    /**
     * At most one delayed DNS push is scheduled at a time. This lock guards that handle.
     */
    private val trailingDNSPushLock = Object()
    private var trailingDNSPush: ScheduledFuture<*>? = null
    /**
     * When these are set, they replace the stall timeout, idle timeout, snapshot sources,
     * pre-drain hook and page budget. When null, the production value or source is used.
     */
    internal var pushWriteStallTimeoutMillisForTesting: Long? = null
    internal var idleReadTimeoutMillisForTesting: Long? = null
    internal var tunnelSnapshotSourceForTesting: (() -> List<Map<String, Any?>>?)? = null
    internal var udpSnapshotSourceForTesting: (() -> List<String>?)? = null
    internal var beforePushDrainForTesting: (() -> Unit)? = null
    internal var snapshotPageBudgetForTesting: Long? = null

    /**
     * Both stream getters can throw IOException, which propagates out of this constructor. Closing
     * the session closes the socket.
     */
    @Throws(IOException::class)
    constructor(
        socket: Socket,
        password: String?,
        delegate: KLComServerSessionDelegate?,
    ) : this(
        stream = socket.getInputStream(),
        output = socket.getOutputStream(),
        closeConnection = { socket.close() },
        password = password,
        delegate = delegate,
    )

    /**
     * Wraps the channel in blocking streams from Channels. Closing the session closes the channel.
     */
    constructor(
        channel: SocketChannel,
        password: String?,
        delegate: KLComServerSessionDelegate?,
    ) : this(
        stream = Channels.newInputStream(channel),
        output = Channels.newOutputStream(channel),
        closeConnection = { channel.close() },
        password = password,
        delegate = delegate,
    )

    /**
     * Takes both streams from the connection. Closing the session calls connection.close.
     */
    constructor(
        connection: KLComConnection,
        password: String?,
        delegate: KLComServerSessionDelegate?,
    ) : this(
        stream = connection.inputStream(),
        output = connection.outputStream(),
        closeConnection = { connection.close() },
        password = password,
        delegate = delegate,
    )

    /**
     * All public constructors funnel here. Nothing is read or written until start is called.
     */
    private constructor(
        stream: InputStream,
        output: OutputStream,
        closeConnection: () -> Unit,
        password: String?,
        delegate: KLComServerSessionDelegate?,
    ) {
        this.output = output
        this.closeConnection = closeConnection
        this.password = password
        this.delegate = delegate
        // A 64 KiB buffer in front of the raw stream, so packet framing reads do not hit the
        // transport byte by byte.
        this.input = BufferedInputStream(stream, READ_BUFFER_BYTES)
        this.state = KLCOMState.Init
        this.currentProcessing = false
    }

    /**
     * Call this once after construction. Admission opens before the notification keys are
     * registered, so updates delivered right after registering are queued instead of dropped. The
     * welcome packet is written on the caller's thread before the read thread starts driving the
     * handshake.
     */
    fun start() {
        synchronized(pushAdmissionLock) {
            acceptPushNotifications = true
        }
        KLNotificationCenter.register("klTunnelRecordUpdate", this)
        KLNotificationCenter.register("klDNSRecordUpdate", this)
        KLNotificationCenter.register("klUDPTunnelRecordUpdate", this)
        KLNotificationCenter.register("klTunnelRecordSnapshotDropped", this)
        sendWelcome()
        executor.execute {
            readLoop()
        }
    }

    /**
     * Callable from any thread: the caller, the read loop, the process thread or a scheduler
     * callback. Only the first call gets past the closeLock check. The steps then run in order:
     * stop admitting pushes, cancel every timer, unregister, close the transport, interrupt both
     * executors, and finally tell the delegate, exactly once.
     */
    fun close() {
        synchronized(closeLock) {
            if (closed) {
                return
            }
            closed = true
        }
        // Queued updates are discarded here rather than drained, and the cleared flag makes any
        // later enqueue return early.
        synchronized(pushAdmissionLock) {
            acceptPushNotifications = false
            pendingTunnelPushRecords.clear()
            pendingUDPPushRecords.clear()
            pendingDNSPush = false
        }
        // Clearing pushWriteInFlight means a watchdog that fires anyway finds nothing to close.
        synchronized(pushWriteLock) {
            pushWriteInFlight = false
            pushWriteWatchdog?.cancel(false)
            pushWriteWatchdog = null
        }
        synchronized(readDeadlineLock) {
            readDeadline?.cancel(false)
            readDeadline = null
        }
        cancelTrailingDNSPush()
        // Unregistering after admission has stopped means a notification racing with close is
        // rejected by the acceptPushNotifications check.
        KLNotificationCenter.unregisterAll(this)
        try {
            closeConnection()
        } catch (_: Throwable) {
        }
        executor.shutdownNow()
        processExecutor.shutdownNow()
        // Runs last, on whichever thread called close, after the transport and executors are
        // already shut down.
        delegate?.sessionDidClose(this)
    }

    /**
     * Called by KLNotificationCenter for the four keys registered in start; other keys are
     * ignored. This path only queues work and schedules a drain and never writes, so a slow client
     * cannot hold up the notifying thread.
     */
    override fun receiveNotification(key: String, info: Map<String, Any?>) {
        when (key) {
            "klTunnelRecordUpdate" -> enqueuePushRecord(info, PushRecordKind.TUNNEL)
            "klDNSRecordUpdate" -> enqueueDNSPush()
            "klUDPTunnelRecordUpdate" -> enqueuePushRecord(info, PushRecordKind.UDP)
            "klTunnelRecordSnapshotDropped" -> handleUpstreamTerminalLoss()
        }
    }

    private fun enqueuePushRecord(
        info: Map<String, Any?>,
        kind: PushRecordKind,
    ) {
        // The record may arrive under "record" or "tunnel"; a notification with neither is
        // ignored.
        val record = info["record"] ?: info["tunnel"] ?: return
        // Terminal status and key are computed before taking the lock, so the locked section only
        // touches the queues.
        val terminal = when (kind) {
            PushRecordKind.TUNNEL -> isTerminalTunnelRecord(record)
            PushRecordKind.UDP -> isTerminalUDPRecord(record)
        }
        val key = pushRecordKey(record)
        var dropped = 0L
        val shouldScheduleDrain: Boolean
        synchronized(pushAdmissionLock) {
            // Checked inside the lock so that an update cannot slip into a queue that close has
            // just cleared.
            if (!acceptPushNotifications || closed) {
                return
            }
            val queue = when (kind) {
                PushRecordKind.TUNNEL -> pendingTunnelPushRecords
                PushRecordKind.UDP -> pendingUDPPushRecords
            }
            // info.toMap() copies the map, so later changes by the notifier do not affect the
            // queued entry.
            val result = admitLatestPushRecord(queue, key, PendingPushRecord(info.toMap(), terminal))
            if (result.droppedRecord) {
                dropped = when (kind) {
                    PushRecordKind.TUNNEL -> ++droppedTunnelPushRecords
                    PushRecordKind.UDP -> ++droppedUDPPushRecords
                }
            }
            // Losing a terminal record could leave the client showing a closed tunnel as open. A
            // generation bump makes the next drain send a full snapshot instead. This happens only
            // while auto push is on, because no snapshot is sent otherwise.
            if (result.droppedTerminal) {
                when (kind) {
                    PushRecordKind.TUNNEL -> if (autoPushTunnel) {
                        tunnelResyncGeneration += 1
                    }
                    PushRecordKind.UDP -> if (autoPushUDP) {
                        udpResyncGeneration += 1
                    }
                }
            }
            // Reserving inside the lock means only one of several racing callers dispatches a
            // drain.
            shouldScheduleDrain = reservePushDrainIfNeededLocked()
        }
        // Logs the first drop and then every hundredth. For example, counter values 1, 100 and 200
        // are logged, while 2 through 99 are not.
        if (dropped == 1L || (dropped > 0L && dropped % 100L == 0L)) {
            logWarning { "COM push records dropped: $dropped ($kind)" }
        }
        // Dispatched outside the lock, because the executor call must not run while admission is
        // held.
        if (shouldScheduleDrain) {
            dispatchPushDrain()
        }
    }

    /**
     * Keeps one latest record per key. When the queue is full, the oldest nonterminal record is
     * evicted; if all retained records are terminal, the oldest one is replaced only by a terminal record.
     */
    private fun admitLatestPushRecord(
        queue: LinkedHashMap<String, PendingPushRecord>,
        key: String,
        record: PendingPushRecord,
    ): PushAdmissionResult {
        // An update for a key already queued never counts as a drop. Removing before reinserting
        // moves the key to the end: with a queue of A, B, C, an update of A gives B, C, A. A
        // queued terminal record is never replaced by a later nonterminal one.
        queue[key]?.let { existing ->
            if (existing.terminal && !record.terminal) {
                return PushAdmissionResult(admitted = false)
            }
            queue.remove(key)
            queue[key] = record
            return PushAdmissionResult(admitted = true)
        }
        var dropped = false
        var droppedTerminal = false
        // Example at a limit of 256. If any entry is nonterminal, the oldest nonterminal one is
        // evicted. If all 256 are terminal, a new terminal record evicts the oldest entry and
        // reports droppedTerminal, while a new nonterminal record is refused and reported as
        // dropped.
        if (queue.size >= PENDING_PUSH_RECORD_LIMIT) {
            val evictKey = queue.entries.firstOrNull { !it.value.terminal }?.key
                ?: queue.keys.firstOrNull()?.takeIf { record.terminal }
                ?: return PushAdmissionResult(
                    admitted = false,
                    droppedRecord = true,
                )
            dropped = true
            // Only a terminal eviction can set this, and that happens only when every queued entry
            // was terminal.
            droppedTerminal = queue[evictKey]?.terminal == true
            queue.remove(evictKey)
        }
        queue[key] = record
        return PushAdmissionResult(
            admitted = true,
            droppedRecord = dropped,
            droppedTerminal = droppedTerminal,
        )
    }

    /**
     * Reacts to klTunnelRecordSnapshotDropped by owing a full tunnel snapshot instead of
     * recovering single records. With tunnel auto push off, nothing is owed, because no snapshot
     * would be sent.
     */
    private fun handleUpstreamTerminalLoss() {
        val shouldScheduleDrain: Boolean
        synchronized(pushAdmissionLock) {
            if (!acceptPushNotifications || closed || !autoPushTunnel) {
                return
            }
            tunnelResyncGeneration += 1
            shouldScheduleDrain = reservePushDrainIfNeededLocked()
        }
        if (shouldScheduleDrain) {
            dispatchPushDrain()
        }
    }

    /**
     * Only raises the flag, so bursts of DNS updates before a drain become one push. The delayed
     * DNS timer also re-enters here, so its push runs on the process thread and respects admission
     * and closure.
     */
    private fun enqueueDNSPush() {
        val shouldScheduleDrain: Boolean
        synchronized(pushAdmissionLock) {
            if (!acceptPushNotifications || closed) {
                return
            }
            pendingDNSPush = true
            shouldScheduleDrain = reservePushDrainIfNeededLocked()
        }
        if (shouldScheduleDrain) {
            dispatchPushDrain()
        }
    }

    /**
     * Returns true only when every page was written and the session is still open. If the snapshot
     * source throws, the session is closed and false is returned, so the owed generation is never
     * acked.
     */
    private fun pushTunnelResyncSnapshot(): Boolean {
        val snapshots = runCatching {
            tunnelSnapshotSourceForTesting?.invoke() ?: KLTunnelManager.currentTunnelRecordSnapshots()
        }.getOrElse { error ->
            logWarning { "Tunnel resync snapshot failed: ${error.message}" }
            close()
            return false
        }
        // Snapshots that Gson cannot serialize, or that serialize to empty text, are dropped. The
        // rest go through trafficJSON for redaction.
        val jsonRecords = snapshots.mapNotNull { snapshot ->
            runCatching { gson.toJson(snapshot) }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?.let(::trafficJSON)
        }
        // Tunnel snapshots go out as cmd 53 pages.
        return pushSnapshotPages(53, jsonRecords)
    }

    /**
     * The UDP source already returns JSON strings, so they are only redacted and then paged as cmd
     * 55.
     */
    private fun pushUDPResyncSnapshot(): Boolean {
        val raw = runCatching {
            udpSnapshotSourceForTesting?.invoke() ?: KLUDPTunnelManager.currentUDPTunnelRecordJSONs()
        }.getOrElse { error ->
            logWarning { "UDP resync snapshot failed: ${error.message}" }
            close()
            return false
        }
        val jsonRecords = raw.map(::trafficJSON)
        return pushSnapshotPages(55, jsonRecords)
    }

    /**
     * Sends records in as many pages as the byte budget needs. The first page carries reset true
     * so the client replaces its list, later pages carry reset false, and has_more is true on
     * every page but the last. An empty list still sends one reset page with no tunnels. Each page
     * is sent with next state 899, so the write watchdog covers it.
     */
    private fun pushSnapshotPages(
        cmd: Int,
        jsonRecords: List<String>,
    ): Boolean {
        // A test budget is raised to at least 2, the bytes of an empty JSON array; otherwise the
        // 3,000,000-byte limit applies.
        val budget = snapshotPageBudgetForTesting?.coerceAtLeast(2)
            ?: MAXIMUM_HISTORY_TUNNEL_JSON_BYTES
        var index = 0
        var reset = true
        while (true) {
            val page = snapshotPage(jsonRecords, index, budget)
            val packet = KLComPacket().apply {
                this.cmd = cmd
                data = mapOf(
                    "tunnels" to page.records,
                    "reset" to reset,
                    "has_more" to page.hasMore,
                )
            }
            if (!sendPacket(packet, 899)) {
                return false
            }
            // nextCursor points at the first record not yet sent, which may be the record that
            // overflowed the previous page.
            index = page.nextCursor
            reset = false
            // Also stops when a write or watchdog closed the session between pages.
            if (!page.hasMore || closed) {
                break
            }
        }
        return !closed
    }

    /**
     * Fills one page starting at startIndex. Example with a budget of 10 and two entries of four
     * letters, each 6 encoded bytes: the first fits (2 + 6 = 8), the second would need 8 + 6 + 1
     * comma against 10, so the page ends at index 1 and that entry starts the next page.
     */
    private fun snapshotPage(
        jsonRecords: List<String>,
        startIndex: Int,
        budget: Long,
    ): SnapshotPage {
        val records = mutableListOf<String>()
        // Starts at 2 to count the enclosing brackets of the JSON array.
        var totalTokenBytes = JSON_ARRAY_EMPTY_BYTES
        var index = startIndex
        while (index < jsonRecords.size) {
            val json = jsonRecords[index]
            if (json.isEmpty()) {
                index += 1
                continue
            }
            when (appendJSONStringWithinBudget(
                text = json,
                output = records,
                totalTokenBytes = totalTokenBytes,
                maximumTokenBytes = budget,
            )) {
                JSONStringAppendResult.APPENDED -> {
                    totalTokenBytes = nextJSONStringArraySize(
                        text = json,
                        elementCount = records.size,
                        totalTokenBytes = totalTokenBytes,
                    )
                }
                JSONStringAppendResult.BUDGET_EXCEEDED -> {
                    // With records already on the page, the entry is left for the next page. An
                    // entry that is too large on its own therefore ends one page, then is skipped
                    // when it comes first on the next.
                    if (records.isNotEmpty()) {
                        return SnapshotPage(records = records, nextCursor = index, hasMore = true)
                    }
                    // An entry that alone exceeds the budget is skipped.
                }
                // An entry whose string encoding fails is skipped, and paging continues.
                JSONStringAppendResult.ENCODING_FAILED -> Unit
            }
            index += 1
        }
        // When the loop ends, nextCursor equals the list size and hasMore is false.
        return SnapshotPage(records = records, nextCursor = index, hasMore = false)
    }

    /**
     * Callers must have reserved the drain first, meaning pushDrainScheduled is already true. Any
     * exception or stack overflow still goes through finishPushDrain, so the reservation is
     * released or a rerun is scheduled. If close has already shut the executor down, the
     * reservation is simply released.
     */
    private fun dispatchPushDrain() {
        try {
            processExecutor.execute {
                try {
                    beforePushDrainForTesting?.invoke()
                    drainPendingPushNotifications()
                } catch (_: StackOverflowError) {
                    logWarning { "COM push drain overflowed" }
                    finishPushDrain()
                } catch (error: Exception) {
                    logWarning { "COM push drain failed: ${error.message}" }
                    finishPushDrain()
                }
            }
        } catch (_: RejectedExecutionException) {
            synchronized(pushAdmissionLock) {
                pushDrainScheduled = false
            }
        }
    }

    /**
     * Takes everything pending in one locked step and sends it outside the lock. Updates that
     * arrive during the writes go into fresh queues, and the rerun that finishPushDrain schedules
     * picks them up.
     */
    private fun drainPendingPushNotifications() {
        val batch = synchronized(pushAdmissionLock) {
            // A resync generation counts as owed only while its auto push is on; otherwise it
            // stays null and nothing is acked.
            val tunnelResync = tunnelResyncGeneration.takeIf {
                autoPushTunnel && it > tunnelResyncAckedGeneration
            }
            val udpResync = udpResyncGeneration.takeIf {
                autoPushUDP && it > udpResyncAckedGeneration
            }
            // When a snapshot is owed, queued single records are discarded, because the snapshot
            // already carries the current state of every record.
            val tunnels: List<Map<String, Any?>> = if (tunnelResync != null) {
                pendingTunnelPushRecords.clear()
                emptyList()
            } else {
                drainPushRecordsLocked(pendingTunnelPushRecords)
            }
            val pushDNS = pendingDNSPush
            pendingDNSPush = false
            val udp: List<Map<String, Any?>> = if (udpResync != null) {
                pendingUDPPushRecords.clear()
                emptyList()
            } else {
                drainPushRecordsLocked(pendingUDPPushRecords)
            }
            PushNotificationBatch(
                tunnelRecords = tunnels,
                pushDNS = pushDNS,
                udpRecords = udp,
                tunnelResyncGeneration = tunnelResync,
                udpResyncGeneration = udpResync,
            )
        }
        // Snapshots go first so the client resets before receiving updates. The full order is
        // tunnel snapshot, UDP snapshot, tunnel records, DNS, then UDP records.
        if (!closed) {
            batch.tunnelResyncGeneration?.let { generation ->
                if (pushTunnelResyncSnapshot()) {
                    synchronized(pushAdmissionLock) {
                        // Acks the generation captured at batch time, never the current one. For
                        // example, if 3 was taken and a loss bumped the generation to 4 during the
                        // send, the ack is 3, 4 is still owed, and finishPushDrain runs again.
                        tunnelResyncAckedGeneration = maxOf(tunnelResyncAckedGeneration, generation)
                    }
                }
            }
            batch.udpResyncGeneration?.let { generation ->
                if (!closed && pushUDPResyncSnapshot()) {
                    synchronized(pushAdmissionLock) {
                        udpResyncAckedGeneration = maxOf(udpResyncAckedGeneration, generation)
                    }
                }
            }
            // The push methods re-check the auto-push flag and the rate limits, so drained records
            // can still be dropped here.
            batch.tunnelRecords.forEach { pushTunnelRecord(it) }
            if (batch.pushDNS) {
                pushDNSRecord()
            }
            batch.udpRecords.forEach { pushUDPRecord(it) }
        }
        finishPushDrain()
    }

    /**
     * The caller must hold pushAdmissionLock. Every terminal record is kept in queue order, while
     * nonterminal records of all keys collapse to the newest one, which goes last. For example,
     * queue A open, B closed, C open, D closed drains as B, D, C.
     */
    private fun drainPushRecordsLocked(
        queue: LinkedHashMap<String, PendingPushRecord>,
    ): MutableList<Map<String, Any?>> {
        val result = mutableListOf<Map<String, Any?>>()
        var latestNonterminal: Map<String, Any?>? = null
        queue.values.forEach { pending ->
            if (pending.terminal) {
                result += pending.info
            } else {
                latestNonterminal = pending.info
            }
        }
        latestNonterminal?.let { result += it }
        queue.clear()
        return result
    }

    /**
     * While a rerun is due, pushDrainScheduled stays true, so no other caller can dispatch a
     * parallel drain in the gap.
     */
    private fun finishPushDrain() {
        val shouldRunAgain = synchronized(pushAdmissionLock) {
            if (hasPendingPushNotificationsLocked() && !closed) {
                pushDrainScheduleCount += 1
                true
            } else {
                pushDrainScheduled = false
                false
            }
        }
        if (shouldRunAgain) {
            dispatchPushDrain()
        }
    }

    /**
     * Must match the conditions drainPendingPushNotifications acts on. Otherwise a drain could be
     * rescheduled forever with nothing to send, or pending work could be left stranded.
     */
    private fun hasPendingPushNotificationsLocked(): Boolean {
        return (autoPushTunnel && tunnelResyncGeneration > tunnelResyncAckedGeneration) ||
            (autoPushUDP && udpResyncGeneration > udpResyncAckedGeneration) ||
            pendingTunnelPushRecords.isNotEmpty() ||
            pendingDNSPush ||
            pendingUDPPushRecords.isNotEmpty()
    }

    /**
     * Returns true only to the single caller that must dispatch. Each reservation is also counted.
     */
    private fun reservePushDrainIfNeededLocked(): Boolean {
        if (pushDrainScheduled || !hasPendingPushNotificationsLocked()) {
            return false
        }
        pushDrainScheduled = true
        pushDrainScheduleCount += 1
        return true
    }

    /**
     * Runs on executor until closed, a null read, a parse failure or any exception. Every exit
     * closes the session in finally. Each read is bracketed by a deadline, which is disarmed as
     * soon as bytes arrive and before parsing.
     */
    private fun readLoop() {
        try {
            while (!closed) {
                val readToken = armReadDeadline()
                val bytes = input.readComPacketBytes() ?: break
                disarmReadDeadline(readToken)
                val packet = KLComPacket.parse(bytes) ?: break
                // Handshake packets are handled inline on the read thread, so the state is updated
                // before the next read and armReadDeadline picks the matching timeout. Command
                // packets are handed off so that a slow command does not stop reading.
                if (state <= KLCOMState.Password) {
                    processPacket(packet)
                } else {
                    enqueuePacket(packet)
                }
            }
        } catch (_: Exception) {
        } finally {
            close()
        }
    }

    /**
     * The first packet to arrive while idle is run directly by a new process task without entering
     * the queue. Later packets wait behind it.
     */
    private fun enqueuePacket(packet: KLComPacket) {
        var start = false
        var refuse = false
        synchronized(processLock) {
            if (currentProcessing) {
                // A packet is queued while five or fewer are waiting, so at most six wait.
                // Anything beyond that gets an immediate refusal from the read thread.
                if (receivePackets.size > MAX_QUEUED_PACKETS) {
                    refuse = true
                } else {
                    receivePackets.addLast(packet)
                }
            } else {
                currentProcessing = true
                start = true
            }
        }
        if (refuse) {
            refuseQueuedCommandOverLimit(packet)
        } else if (start) {
            try {
                // The task runs the starting packet and then keeps draining, so one process task
                // serves every queued packet until the queue empties.
                processExecutor.execute {
                    if (!closed) {
                        processPacket(packet)
                    }
                    drainQueuedPackets()
                }
            } catch (_: RejectedExecutionException) {
                synchronized(processLock) {
                    currentProcessing = false
                    receivePackets.clear()
                }
            }
        }
    }

    /**
     * Even when the queue is full, a packet with code 777 gets the same 888 reply it would get
     * normally. Any other packet gets code -12 and "Busy" with its cmd and id.
     */
    private fun refuseQueuedCommandOverLimit(packet: KLComPacket) {
        val pack = KLComPacket(packet.id)
        if (packet.code == 777) {
            pack.code = 888
        } else {
            pack.cmd = packet.cmd
            pack.code = COMMAND_QUEUE_FULL_CODE
            pack.message = "Busy"
            logWarning { "COM command ${packet.cmd} refused: queue full" }
        }
        sendPacket(pack, 999)
    }

    /**
     * The empty check and the clearing of currentProcessing happen under the same lock. Without
     * that, enqueuePacket could queue a packet after the last poll but before the flag dropped,
     * and nothing would ever run it.
     */
    private fun drainQueuedPackets() {
        while (!closed) {
            val next = synchronized(processLock) {
                val packet = receivePackets.pollFirst()
                if (packet == null) {
                    currentProcessing = false
                    return
                }
                packet
            }
            processPacket(next)
        }
        // Reached only once the session has closed; any queued packets are discarded.
        synchronized(processLock) {
            currentProcessing = false
            receivePackets.clear()
        }
    }

    /**
     * Any exception or stack overflow from a command is logged and answered with code -13 and a
     * fixed message. The client never sees the exception text, which goes only to the log.
     */
    private fun processPacket(packet: KLComPacket) {
        try {
            processPacketInBoundary(packet)
        } catch (_: StackOverflowError) {
            logWarning { "COM command ${packet.cmd} overflowed" }
            sendCommandFailed(packet)
        } catch (error: Exception) {
            logWarning { "COM command ${packet.cmd} failed: ${error.message}" }
            sendCommandFailed(packet)
        }
    }

    private fun sendCommandFailed(packet: KLComPacket) {
        val failure = KLComPacket(packet.id).apply {
            cmd = packet.cmd
            code = COMMAND_FAILED_CODE
            message = COMMAND_FAILED_MESSAGE
        }
        sendPacket(failure, 999)
    }

    private fun processPacketInBoundary(packet: KLComPacket) {
        val pack = KLComPacket(packet.id)
        // A packet version above 1.0 is refused with -2, and next state 1000 makes sendPacket
        // close the session after the write.
        if (packet.version > 1.0) {
            pack.code = -2
            pack.message = "Version Not Match"
            sendPacket(pack, 1000)
            return
        }
        // Answered with 888 in every state and without any state change.
        if (packet.code == 777) {
            pack.code = 888
            sendPacket(pack, 999)
            return
        }
        when (state) {
            // Any packet at all moves the session past Init, and the reply code 2 leads the client
            // into the password step.
            KLCOMState.Init -> {
                pack.code = 2
                state = KLCOMState.Password
                sendPacket(pack, 898)
            }

            KLCOMState.Password -> {
                val pwd = packet.data?.get("password") as? String
                // With no password configured, null or empty, any packet passes this check.
                // Otherwise the "password" field must match exactly, and a mismatch gets -3 and
                // closes the session.
                if (!password.isNullOrEmpty() && pwd != password) {
                    pack.code = -3
                    pack.message = "Password Not Match"
                    sendPacket(pack, 1000)
                    return
                }
                // On success the reply is cmd 1 with the same runningInfo as command 1, and later
                // packets go through processCommand.
                pack.cmd = 1
                pack.data = runningInfo()
                state = KLCOMState.Command
                sendPacket(pack, 888)
            }

            KLCOMState.Command -> processCommand(packet, pack)
        }
    }

    /**
     * Fills pack for packet.cmd and sends it once at the end; its code stays at the default unless
     * a handler set an error code. Handlers that send their own reply return early, so nothing is
     * sent twice, and unknown commands get -4.
     */
    private fun processCommand(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        pack.cmd = packet.cmd
        // A global hook, when set, sees every command number before it runs.
        commandHookForTesting?.invoke(packet.cmd)
        when (packet.cmd) {
            1 -> pack.data = runningInfo()
            2 -> pack.data = configuration()
            3 -> {
                var config = packet.data?.get("configuration") as? String
                // A configuration that diagnosticPlaceholderRefusal rejects is refused first, with
                // -6 and that text as the message.
                val credentialPlaceholderRefusal = KLControlCredentialPass
                    .diagnosticPlaceholderRefusal(config)
                if (credentialPlaceholderRefusal != null) {
                    pack.code = -6
                    pack.message = credentialPlaceholderRefusal
                    sendPacket(pack, 999)
                    return
                }
                // Redacted placeholders are restored from the shadow configuration. An empty
                // result is refused with -6, using the restore's reason or, failing that,
                // endpointChange as the message.
                if (config != null && KLServerInfoRedactor.containsPlaceholder(config)) {
                    val restored = KLRunManager.shadowConfiguration()
                        ?.contentByRestoringRedactedLines(config)
                    config = restored?.content
                    if (config.isNullOrEmpty()) {
                        pack.code = -6
                        (restored?.reason ?: restored?.endpointChange)?.let { pack.message = it }
                        sendPacket(pack, 999)
                        return
                    }
                }
                if (config.isNullOrBlank()) {
                    pack.code = -5
                } else {
                    val content: String = config
                    // A start that throws is answered with -6. On success the reply carries no
                    // data.
                    runCatching {
                        KLRunManager.startWithConfiguration(
                            KLConfiguration(content, KLRunManager.shadowConfiguration()),
                        )
                    }.onFailure {
                        pack.code = -6
                    }
                }
            }

            4 -> {
                // The mode must be an integer value, not a fraction or text, and only 0, 1 and 2
                // are accepted. A missing or non-integer mode gets -5, and an integer outside that
                // range gets -7.
                val mode = packet.data?.get("mode").strictIntValue()
                if (mode == null) {
                    pack.code = -5
                    sendPacket(pack, 999)
                    return
                }
                val targetMode = when (mode) {
                    0 -> KLOutboundMode.Rule
                    1 -> KLOutboundMode.Direct
                    2 -> KLOutboundMode.Proxy
                    else -> {
                        pack.code = -7
                        sendPacket(pack, 999)
                        return
                    }
                }
                KLRunManager.setOutboundMode(targetMode)
            }

            5 -> selectFactoryChild(packet, pack)
            6 -> selectFactory(packet, pack)
            7 -> pack.data = currentTunnels()
            8 -> pack.data = recordTunnels(packet, pack)
            9 -> pack.data = recordProcesses(packet, pack)
            // The "c" value is read back after the setter runs, so it reports the state actually
            // in effect, not merely the value requested.
            10 -> pack.data = switchPush(
                packet,
                pack,
                { KLRunManager.recordTraffic },
                { enabled ->
                    KLRunManager.setRecordTrafficEnabled(enabled)
                    KLRunManager.recordTraffic
                },
            )
            11 -> pack.data = switchPush(
                packet,
                pack,
                { KLRunManager.mitmEnabled },
                { enabled ->
                    KLRunManager.setMitMEnabled(enabled)
                    KLRunManager.mitmEnabled
                },
            )
            12 -> pack.data = KLTrafficManager.INSTANCE.comDictionary()
            13 -> pack.data = dnsInfo()
            14 -> pack.data = switchTunnelPush(packet, pack)
            15 -> pack.data = switchDNSPush(packet, pack)
            // Purges, then pushes DNS to this session only if DNS auto push is on and the rate
            // limit allows. A delayed push covers the case where the rate limit blocks it.
            16 -> {
                KLDNSManager.purgeRecords()
                pushDNSRecord()
            }

            17 -> {
                val domain = packet.data?.get("domain") as? String
                if (domain == null) {
                    pack.code = -5
                } else {
                    KLDNSManager.removeRecordForDomain(domain)
                    pushDNSRecord()
                }
            }

            18 -> killTunnel(packet, pack)
            19 -> processImage(packet, pack)
            // dumpData returns null after sending its own reply, and the return skips the final
            // send.
            20 -> pack.data = dumpData(packet, pack, true) ?: return
            21 -> pack.data = dumpData(packet, pack, false) ?: return
            22 -> pack.data = switchUDPPush(packet, pack)
            70 -> pack.data = mitmHostList()
            71 -> mitmHostAdd(packet, pack)
            72 -> mitmHostRemove(packet, pack)
            // Each clear command records a runtime override for its rule kind, just as add and
            // remove do.
            73 -> {
                KLMITMManager.clearHosts()
                KLRuntimeRuleOverrides.note("mitm")
                pack.data = mitmHostList()
            }
            80 -> pack.data = headerRewriteList()
            81 -> headerRewriteAdd(packet, pack)
            82 -> headerRewriteRemove(packet, pack)
            83 -> {
                KLHeaderRewriteManager.cleanAll()
                KLRuntimeRuleOverrides.note("header-rewrite")
                pack.data = mapOf("cleared" to true)
            }
            90 -> pack.data = bodyRewriteList()
            91 -> bodyRewriteAdd(packet, pack)
            92 -> bodyRewriteRemove(packet, pack)
            93 -> {
                KLBodyRewriteManager.cleanAll()
                KLRuntimeRuleOverrides.note("body-rewrite")
                pack.data = mapOf("cleared" to true)
            }
            104 -> pack.data = mockRuleList()
            105 -> mockRuleAdd(packet, pack)
            106 -> mockRuleRemove(packet, pack)
            107 -> {
                KLMockManager.cleanAll()
                KLRuntimeRuleOverrides.note("mock")
                pack.data = mapOf("cleared" to true)
            }
            108 -> pack.data = urlRewriteList()
            109 -> urlRewriteAdd(packet, pack)
            110 -> urlRewriteRemove(packet, pack)
            111 -> {
                KLURLRewriteManager.cleanAll()
                KLRuntimeRuleOverrides.note("url-rewrite")
                pack.data = mapOf("cleared" to true)
            }

            else -> pack.code = -4
        }
        // Header, body, mock and URL rewrite list, add and remove replies pass through safeMap.
        // MITM commands and the four clear commands do not.
        if (packet.cmd in CONFIGURATION_DERIVED_COMMANDS) {
            pack.data = pack.data?.let { KLControlCredentialPass.safeMap(it) }
        }
        sendPacket(pack, 999)
    }

    /**
     * The status snapshot for password success and command 1. Missing global paths are reported as
     * empty strings, and outbound_mode is the enum ordinal.
     */
    private fun runningInfo(): Map<String, Any?> {
        val globalPath = KLRunManager.globalPath
        val local = localAddresses()
        return mapOf(
            "geoip" to (globalPath?.geoipPath() ?: ""),
            "mitm" to (globalPath?.mitMFolderPath() ?: ""),
            "log" to (globalPath?.logPath() ?: ""),
            "tunnel_db" to (globalPath?.tunnelDBPath() ?: ""),
            "dump_data" to (globalPath?.dumpDataFolder() ?: ""),
            "icon" to (globalPath?.iconFolder() ?: ""),
            "record_traffic" to KLRunManager.recordTraffic,
            "mitm_enable" to KLRunManager.mitmEnabled,
            "mitm_skip_cert_verify" to KLMITMManager.skipServerCertVerify,
            "mitm_disabled_hosts" to KLMITMManager.disabledHosts(),
            "mitm_h2" to KLMITMManager.h2Enabled,
            "mitm_auto_quic_block" to KLMITMManager.autoQUICBlock,
            "server_info_redacted" to KLConfiguration.redactServerInfo,
            "outbound_mode" to KLPolicyManager.outboundMode.ordinal,
            "tunnel_auto_push" to autoPushTunnel,
            "dns_auto_push" to autoPushDNS,
            "udp_auto_push" to autoPushUDP,
            "service_start_time" to KLRunManager.serviceStartTime,
            "local_address" to local,
            "mitm_hosts" to KLMITMManager.currentHosts(),
            "header_rewrite_count" to KLHeaderRewriteManager.rewriteCount(),
            "body_rewrite_count" to KLBodyRewriteManager.rewriteCount(),
            "mock_rule_count" to KLMockManager.mockCount(),
            "url_rewrite_rule_count" to KLURLRewriteManager.rewriteCount(),
        )
    }

    /**
     * Collects every non-loopback, non-link-local address across all interfaces. Any failure while
     * listing them gives an empty list instead of failing the reply.
     */
    private fun localAddresses(): List<String> {
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces()).flatMap { networkInterface ->
                Collections.list(networkInterface.inetAddresses)
                    .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                    .map { it.hostAddress ?: "" }
                    .filter { it.isNotEmpty() }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Returns the active configuration exported in user-visible mode, or an empty string when
     * there is no shadow configuration.
     */
    private fun configuration(): Map<String, Any?> {
        val redactServerInfo = KLConfiguration.redactServerInfo
        val actual = KLRunManager.shadowConfiguration()
        val active = actual?.generateConfigurationString(KLConfigurationExportMode.UserVisible).orEmpty()
        return mapOf(
            "configuration" to active,
            "server_info_redacted" to redactServerInfo,
        )
    }

    /**
     * Builds the open-record list for command 7 as one reply within the 3,000,000-byte budget.
     * Records Gson cannot serialize are skipped. The first record that would overflow the budget,
     * or whose string encoding fails, stops the list with has_more true and a message, and no
     * cursor is returned.
     */
    private fun currentTunnels(): Map<String, Any?> {
        val records = mutableListOf<String>()
        var totalTokenBytes = JSON_ARRAY_EMPTY_BYTES
        var hasMore = false
        var overflowError: String? = null
        val iterator = KLRecordManager.currentRecords().iterator()
        while (iterator.hasNext()) {
            val json = runCatching { gson.toJson(iterator.next()) }.getOrNull()?.let(::trafficJSON)
            if (json.isNullOrEmpty()) {
                continue
            }
            when (appendJSONStringWithinBudget(
                text = json,
                output = records,
                totalTokenBytes = totalTokenBytes,
            )) {
                JSONStringAppendResult.APPENDED -> {
                    totalTokenBytes = nextJSONStringArraySize(
                        text = json,
                        elementCount = records.size,
                        totalTokenBytes = totalTokenBytes,
                    )
                }
                JSONStringAppendResult.BUDGET_EXCEEDED -> {
                    hasMore = true
                    overflowError = "Tunnel snapshot reached the communication packet limit"
                    break
                }
                JSONStringAppendResult.ENCODING_FAILED -> {
                    hasMore = true
                    overflowError = "Tunnel snapshot encoding failed"
                    break
                }
            }
        }
        return mutableMapOf<String, Any?>(
            "tunnels" to records,
            "has_more" to hasMore,
            "page_size" to records.size,
        ).also { response ->
            overflowError?.let { response["message"] = it }
        }
    }

    /**
     * Serves closed-record history in four query forms and fits the page into the byte budget. A
     * null return means pack.code is already set, and processCommand then sends the error reply.
     */
    private fun recordTunnels(
        packet: KLComPacket,
        pack: KLComPacket,
    ): Map<String, Any?>? {
        // Without data, this behaves as a request for the last 1000 records.
        val packetData: Map<String, Any?> = packet.data ?: mapOf(
            "cmd" to "last_count",
            "count" to 1000,
        )
        val commandValue = packetData["cmd"]
        val cmd = commandValue as? String
        if (cmd.isNullOrBlank()) {
            pack.code = -5
            return null
        }
        // If "process" is present it must be a String. An explicit null therefore also gets -5.
        if (packetData.containsKey("process") && packetData["process"] !is String) {
            pack.code = -5
            return null
        }
        val process = packetData["process"] as? String
        val result = when (cmd) {
            "last_count" -> {
                val count = packetData["count"].strictLongValue()
                val before = packetData.optionalStrictLong("before")
                // count must be a positive integer. before may be absent, but if present it must
                // be an integer, and the identity check detects the sentinel from
                // optionalStrictLong.
                if (count == null || count <= 0L || before === INVALID_INTEGER) {
                    pack.code = -5
                    return null
                }
                KLRecordManager.closedRecordJSONPage(
                    command = cmd,
                    count = count.boundedHistoryCount(),
                    before = before as Long?,
                    process = process,
                )
            }

            "from_count" -> {
                val from = packetData["from"].strictLongValue()
                val count = packetData["count"].strictLongValue()
                if (from == null || count == null || count <= 0L) {
                    pack.code = -5
                    return null
                }
                KLRecordManager.closedRecordJSONPage(
                    command = cmd,
                    boundary1 = from,
                    count = count.boundedHistoryCount(),
                    process = process,
                )
            }

            "from_to_last" -> {
                val from = packetData["from"].strictLongValue()
                val before = packetData.optionalStrictLong("before")
                val count = packetData.optionalStrictLong("count")
                // Here count is optional and defaults to 1000 after the same validity checks.
                if (
                    from == null ||
                    before === INVALID_INTEGER ||
                    count === INVALID_INTEGER ||
                    (count as? Long)?.let { it <= 0L } == true
                ) {
                    pack.code = -5
                    return null
                }
                KLRecordManager.closedRecordJSONPage(
                    command = cmd,
                    boundary1 = from,
                    count = ((count as Long?) ?: 1000L).boundedHistoryCount(),
                    before = before as Long?,
                    process = process,
                )
            }

            "from_to" -> {
                val from = packetData["from"].strictLongValue()
                val to = packetData["to"].strictLongValue()
                val count = packetData.optionalStrictLong("count")
                // from must not exceed to; equal bounds are allowed.
                if (
                    from == null ||
                    to == null ||
                    from > to ||
                    count === INVALID_INTEGER ||
                    (count as? Long)?.let { it <= 0L } == true
                ) {
                    pack.code = -5
                    return null
                }
                KLRecordManager.closedRecordJSONPage(
                    command = cmd,
                    boundary1 = from,
                    boundary2 = to,
                    count = ((count as Long?) ?: 1000L).boundedHistoryCount(),
                    process = process,
                )
            }

            else -> {
                pack.code = -5
                return null
            }
        } ?: run {
            pack.code = -9
            return null
        }

        val records = mutableListOf<String>()
        var totalTokenBytes = JSON_ARRAY_EMPTY_BYTES
        var pageSize = 0
        var lastItem: KLDBObject? = null
        var failedItem: KLDBObject? = null
        // Items with empty JSON add no entry but still count toward page_size and move lastItem.
        // page_size can therefore exceed the number of tunnels returned.
        for (item in result.objects) {
            if (item.json.isNotEmpty()) {
                // Stored JSON is filtered by storedConnectionRecordJSON and then redacted before
                // its size is measured.
                val json = trafficJSON(
                    KLControlCredentialPass.storedConnectionRecordJSON(item.json),
                )
                when (appendJSONStringWithinBudget(
                    text = json,
                    output = records,
                    totalTokenBytes = totalTokenBytes,
                )) {
                    JSONStringAppendResult.APPENDED -> {
                        totalTokenBytes = nextJSONStringArraySize(
                            text = json,
                            elementCount = records.size,
                            totalTokenBytes = totalTokenBytes,
                        )
                    }
                    JSONStringAppendResult.BUDGET_EXCEEDED -> {
                        failedItem = item
                        break
                    }
                    // A single encoding failure aborts the whole reply with -9 rather than
                    // returning a partial page.
                    JSONStringAppendResult.ENCODING_FAILED -> {
                        pack.code = -9
                        pack.message = "Tunnel history response encoding failed"
                        return null
                    }
                }
            }
            pageSize += 1
            lastItem = item
        }
        // An empty page with has_more would let the client repeat the same request forever, so a
        // first record too large for the budget becomes an error.
        if (failedItem != null && pageSize == 0) {
            pack.code = -9
            pack.message = "Tunnel record exceeds the communication packet limit"
            return null
        }
        val hasMore = result.hasMore || failedItem != null
        // After an overflow, from_to resumes at the id of the record that did not fit, and the
        // other forms resume at the id of the last record consumed. Without an overflow, the
        // manager's own nextCursor is used.
        val cursor = if (failedItem != null) {
            if (cmd == "from_to") {
                failedItem.id
            } else {
                // lastItem is set here, because reaching this point with failedItem set requires
                // pageSize to be above zero.
                requireNotNull(lastItem).id
            }
        } else {
            result.nextCursor
        }
        return mutableMapOf<String, Any?>(
            "tunnels" to records,
            "has_more" to hasMore,
            "page_size" to pageSize,
            "cursor_key" to if (cmd == "from_count" || cmd == "from_to") "from" else "before",
        ).apply {
            if (hasMore) {
                // The cursor is sent as a string and only when more records remain.
                put("next_cursor", cursor.toString())
            }
        }
    }

    /**
     * Lists process names page by page. The optional "cursor" must be a String, and the optional
     * "count" must be a positive integer, capped at 1000 with a default of 1000.
     */
    private fun recordProcesses(
        packet: KLComPacket,
        pack: KLComPacket,
    ): Map<String, Any?>? {
        val packetData: Map<String, Any?> = packet.data.orEmpty()
        val cursorValue = packetData["cursor"]
        if (cursorValue != null && cursorValue !is String) {
            pack.code = -5
            return null
        }
        val countValue = packetData["count"]
        val requestedCount = if (countValue == null) {
            1000
        } else {
            val count = countValue.strictLongValue()
            if (count == null || count <= 0L) {
                pack.code = -5
                return null
            }
            count.boundedHistoryCount()
        }
        // A null cursor requests the first page. A null result from the record manager gets -9.
        val result = KLRecordManager.processPageAfter(cursorValue as String?, requestedCount) ?: run {
            pack.code = -9
            return null
        }
        val records = mutableListOf<String>()
        var totalTokenBytes = JSON_ARRAY_EMPTY_BYTES
        var lastAppended: String? = null
        var overflowed = false
        var position = 0
        for (process in result.processes) {
            position += 1
            // Empty names are skipped but still advance position, which decides whether a later
            // name exists on this page.
            if (process.isEmpty()) {
                continue
            }
            // Room for the cursor is reserved while a next page can still follow.
            val reserveCursor = result.hasMore || position < result.processes.size
            when (appendJSONStringWithinBudget(
                text = process,
                output = records,
                totalTokenBytes = totalTokenBytes,
                reserveCursor = reserveCursor,
            )) {
                JSONStringAppendResult.APPENDED -> {
                    totalTokenBytes = nextJSONStringArraySize(
                        text = process,
                        elementCount = records.size,
                        totalTokenBytes = totalTokenBytes,
                    )
                    lastAppended = process
                }
                JSONStringAppendResult.BUDGET_EXCEEDED -> {
                    overflowed = true
                    break
                }
                JSONStringAppendResult.ENCODING_FAILED -> {
                    pack.code = -9
                    pack.message = "Process list encoding failed"
                    return null
                }
            }
        }
        // A first name too large for the budget gets -9 instead of an empty page that could never
        // advance.
        if (overflowed && records.isEmpty()) {
            pack.code = -9
            pack.message = "Process entry exceeds the communication packet limit"
            return null
        }
        val hasMore = result.hasMore || overflowed
        // After an overflow, the cursor is the last name actually sent, and the client passes it
        // back as "cursor" for the next page.
        val cursor = if (overflowed) lastAppended else result.nextCursor
        // A page that promises more but has no cursor to continue from is turned into an error.
        if (hasMore && cursor.isNullOrEmpty()) {
            pack.code = -9
            pack.message = "Process list pagination cursor is unavailable"
            return null
        }
        return mutableMapOf<String, Any?>(
            "process" to records,
            "has_more" to hasMore,
            "page_size" to records.size,
        ).apply {
            if (hasMore) {
                put("next_cursor", cursor)
            }
        }
    }

    /**
     * Serves command 13 and is also the payload of every cmd 52 DNS push, wrapped by profileMap.
     */
    private fun dnsInfo(): Map<String, Any?> {
        return KLControlCredentialPass.profileMap(
            mapOf(
                "host_file" to KLDNSManager.localHostsCOMSnapshot(),
                "host_config" to KLDNSManager.hostConfigCOMSnapshot(),
                "record" to KLDNSManager.recordCOMSnapshot(),
            ),
        )
    }

    /**
     * A tunnel_id that is missing, non-integer or outside the Int range gets -5. If closeTunnel
     * returns false, the reply gets -10.
     */
    private fun killTunnel(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        val tunnelId = packet.data?.get("tunnel_id").strictIntValue()
        if (tunnelId == null) {
            pack.code = -5
            return
        }
        if (!KLTunnelManager.closeTunnel(tunnelId)) {
            pack.code = -10
        }
    }

    /**
     * A blank bundleId gets -5, and a bundle with no icon gets -9.
     */
    private fun processImage(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        val bundleId = packet.data?.get("bundleId") as? String
        if (bundleId.isNullOrBlank()) {
            pack.code = -5
            return
        }
        val icon = KLICONManager.iconOfBundleId(bundleId)
        if (icon == null) {
            pack.code = -9
            return
        }
        pack.data = mapOf("icon" to icon)
    }

    /**
     * Reads the send-side or receive-side dump for one tunnel, capped at 2 MiB. Each failure
     * branch sends its own reply and returns null.
     */
    private fun dumpData(
        packet: KLComPacket,
        pack: KLComPacket,
        readSend: Boolean,
    ): Map<String, Any?>? {
        val tunnelId = packet.data?.get("tunnel_id").strictLongValue()
        // The id must fit in an Int, so 4294967296 gets -5.
        if (tunnelId == null || tunnelId !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
            pack.code = -5
            sendPacket(pack, 999)
            return null
        }
        val dumpId = tunnelId.toInt()
        // Set in advance so that every error reply below still carries tunnel_id and licensed. On
        // success, the returned map replaces it.
        pack.data = mapOf(
            "tunnel_id" to dumpId,
            "licensed" to licensedFlag(),
        )
        return when (
            val result = if (readSend) {
                KLDumpManager.readSendDataResult(dumpId, MAX_DUMP_PAYLOAD_BYTES)
            } else {
                KLDumpManager.readReceiveDataResult(dumpId, MAX_DUMP_PAYLOAD_BYTES)
            }
        ) {
            is KLDumpReadResult.Data -> mapOf(
                "data" to Base64.getEncoder().encodeToString(result.bytes),
                "tunnel_id" to dumpId,
            )
            KLDumpReadResult.PayloadTooLarge -> {
                pack.code = -9
                pack.message = "Dump data exceeds the 2 MiB communication payload limit"
                sendPacket(pack, 999)
                null
            }
            KLDumpReadResult.NotFound -> {
                pack.code = -11
                sendPacket(pack, 999)
                null
            }
            KLDumpReadResult.Unavailable -> {
                pack.code = -11
                pack.message = "dump data is not available"
                sendPacket(pack, 999)
                null
            }
            is KLDumpReadResult.Failed -> {
                pack.code = -11
                pack.message = result.error.message
                sendPacket(pack, 999)
                null
            }
        }
    }

    /**
     * Each URL rewrite is listed by id, with its toString form as the rule text.
     */
    private fun urlRewriteList(): Map<String, Any?> {
        val rules = mutableListOf<Map<String, Any?>>()
        KLURLRewriteManager.currentURLRewrites().forEach { rewrite ->
            rules += mapOf(
                "id" to rewrite.id,
                "rule" to rewrite.toString(),
            )
        }
        return mapOf("rules" to rules)
    }

    private fun urlRewriteAdd(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        val rule = packet.data?.get("rule") as? String
        if (rule.isNullOrBlank()) {
            pack.code = -5
            return
        }
        // A rule whose constructor throws gets -11 and is never added.
        val rewrite = runCatching { KLURLRewrite(rule) }.getOrNull()
        if (rewrite == null) {
            pack.code = -11
            return
        }
        KLURLRewriteManager.addURLRewrite(rewrite)
        KLRuntimeRuleOverrides.note("url-rewrite")
        pack.data = mapOf(
            "added" to true,
            "licensed" to licensedFlag(),
        )
    }

    private fun urlRewriteRemove(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        // The reply is removed true whatever the manager did with that id. Only a missing or
        // non-integer id gets -5.
        val id = packet.data?.numericInt("id")
        if (id == null) {
            pack.code = -5
            return
        }
        KLURLRewriteManager.removeURLRewriteByID(id)
        KLRuntimeRuleOverrides.note("url-rewrite")
        pack.data = mapOf("removed" to true)
    }

    /**
     * Returns two views of the same rules: full rows under header_rewrites, and id and rule pairs
     * under rules.
     */
    private fun headerRewriteList(): Map<String, Any?> {
        val redactServerInfo = KLConfiguration.redactServerInfo
        val all = KLHeaderRewriteManager.currentHeaderRewrites()
        val rules = mutableListOf<Map<String, Any?>>()
        all.forEach { rewrite ->
            val redactHeader = redactServerInfo &&
                KLLogManager.headerNameIsSensitive(rewrite.parameter)
            rules += mapOf(
                "id" to rewrite.id,
                "line_num" to rewrite.lineNum,
                "rule" to rewrite.toConfigurationString(redactServerInfo),
                "url_regex" to rewrite.urlRegex,
                "parameter" to rewrite.parameter,
                "value" to if (redactHeader) "<redacted>" else rewrite.value,
            )
        }
        val identifiers = rules.map { row ->
            mapOf(
                "id" to row["id"],
                "rule" to row["rule"],
            )
        }
        return mapOf(
            "header_rewrites" to rules,
            "rules" to identifiers,
        )
    }

    private fun headerRewriteAdd(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        val rule = packet.data?.get("rule") as? String
        if (rule.isNullOrBlank()) {
            pack.code = -5
            return
        }
        val rewrite = runCatching { KLHeaderRewrite(rule) }.getOrNull()
        if (rewrite == null) {
            pack.code = -11
            return
        }
        // The reply describes the rule as stored, rendered with the current redaction setting,
        // rather than the raw request text.
        val stored = KLHeaderRewriteManager.addHeaderRewrite(rewrite)
        KLRuntimeRuleOverrides.note("header-rewrite")
        val redactServerInfo = KLConfiguration.redactServerInfo
        val storedRule = stored.toConfigurationString(redactServerInfo)
        pack.data = mapOf(
            "id" to stored.id,
            "rule" to storedRule,
            "added" to true,
            "licensed" to licensedFlag(),
        )
    }

    private fun headerRewriteRemove(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        // "line_num" is read only when "id" is missing, and either value is passed to removal by
        // id.
        val id = packet.data?.numericInt("id") ?: packet.data?.numericInt("line_num")
        if (id == null) {
            pack.code = -5
            return
        }
        KLHeaderRewriteManager.removeHeaderRewriteByID(id)
        KLRuntimeRuleOverrides.note("header-rewrite")
        pack.data = mapOf("removed" to true)
    }

    /**
     * Full rows use snake_case keys plus jsonValue. The second view renames them to camelCase and
     * replaces the type name with a number from objcBodyRewriteType.
     */
    private fun bodyRewriteList(): Map<String, Any?> {
        val all = KLBodyRewriteManager.currentBodyRewrites()
        val rules = mutableListOf<Map<String, Any?>>()
        all.forEach { rewrite ->
            rules += mapOf(
                "id" to rewrite.id,
                "line_num" to rewrite.lineNum,
                "rule" to rewrite.oriString,
                "url_regex" to rewrite.urlRegex,
                "type" to rewrite.type.ruleName,
                "pattern" to rewrite.pattern,
                "replacement" to rewrite.replacement,
                "jq_program" to (rewrite.jqProgram ?: ""),
                "json_path" to (rewrite.jsonPath ?: ""),
                "jsonValue" to jsonValueString(rewrite.jsonValue),
            )
        }
        val identifiers = rules.map { row ->
            mapOf(
                "id" to row["id"],
                "type" to objcBodyRewriteType(row["type"]),
                "urlRegex" to row["url_regex"],
                "pattern" to row["pattern"],
                "replacement" to row["replacement"],
                "jqProgram" to row["jq_program"],
                "jsonPath" to row["json_path"],
                "jsonValue" to row["jsonValue"],
            )
        }
        return mapOf(
            "body_rewrites" to rules,
            "rules" to identifiers,
        )
    }

    private fun bodyRewriteAdd(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        val rule = packet.data?.get("rule") as? String
        if (rule.isNullOrBlank()) {
            pack.code = -5
            return
        }
        // Parsing and adding happen in one call. A null result from the manager gets -11, after
        // the override note has already been recorded.
        val rewrite = KLBodyRewriteManager.addBodyRewrite(KLBodyRewrite.parse(rule))
        KLRuntimeRuleOverrides.note("body-rewrite")
        if (rewrite == null) {
            pack.code = -11
            return
        }
        pack.data = mapOf(
            "id" to rewrite.id,
            "rule" to rewrite.oriString,
            "added" to true,
            "licensed" to licensedFlag(),
        )
    }

    private fun bodyRewriteRemove(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        val id = packet.data?.numericInt("id")
        if (id == null) {
            pack.code = -5
            return
        }
        KLBodyRewriteManager.removeBodyRewriteById(id)
        KLRuntimeRuleOverrides.note("body-rewrite")
        pack.data = mapOf("removed" to true)
    }

    private fun mockRuleList(): Map<String, Any?> {
        val rules = mutableListOf<Map<String, Any?>>()
        KLMockManager.currentMocks().forEach { mock ->
            rules += mapOf(
                "id" to mock.id,
                "rule" to mock.toString(),
            )
        }
        return mapOf("rules" to rules)
    }

    private fun mockRuleAdd(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        // A rule text that is missing or blank gets -5. A rule that throws while parsing, or whose
        // error field is set, gets -11.
        val rule = packet.data?.get("rule") as? String
        if (rule.isNullOrBlank()) {
            pack.code = -5
            return
        }
        val mock = runCatching { KLMock(rule) }.getOrNull()
        if (mock == null || !mock.error.isNullOrEmpty()) {
            pack.code = -11
            return
        }
        KLMockManager.addMock(mock)
        KLRuntimeRuleOverrides.note("mock")
        pack.data = mapOf(
            "added" to true,
            "licensed" to licensedFlag(),
        )
    }

    private fun mockRuleRemove(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        val id = packet.data?.numericInt("id")
        if (id == null) {
            pack.code = -5
            return
        }
        KLMockManager.removeMockByID(id)
        KLRuntimeRuleOverrides.note("mock")
        pack.data = mapOf("removed" to true)
    }

    /**
     * Looks up the name among selectable policy factories first, then among group factories,
     * matching through isListedName. No match gets -8.
     */
    private fun selectFactory(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        val name = packet.data?.get("name") as? String
        if (name.isNullOrBlank()) {
            pack.code = -5
            return
        }
        val factory = KLPolicyManager.selectablePolicyFactories.firstOrNull {
            KLControlCredentialPass.isListedName(it.name, name)
        }
            ?: KLPolicyManager.selectablePolicyGroupFactories.firstOrNull {
                KLControlCredentialPass.isListedName(it.name, name)
            }
        if (factory == null) {
            pack.code = -8
            return
        }
        KLPolicyManager.selectPolicyFactory = factory
    }

    /**
     * Only a group that is a KLSelectAdapterFactory can be switched, and select must be a valid
     * index into its selectable factories. Anything else gets -8.
     */
    private fun selectFactoryChild(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        val name = packet.data?.get("name") as? String
        val select = packet.data?.get("select").strictIntValue()
        if (name.isNullOrBlank() || select == null) {
            pack.code = -5
            return
        }
        val factory = KLPolicyManager.selectablePolicyGroupFactories.firstOrNull {
            KLControlCredentialPass.isListedName(it.name, name)
        } as? KLSelectAdapterFactory
        if (factory == null || select !in factory.selectableFactories().indices) {
            pack.code = -8
            return
        }
        factory.selectedIndex = select
    }

    private fun mitmHostList(): Map<String, Any?> {
        return mapOf(
            "hosts" to KLMITMManager.currentHosts(),
            "disabled_hosts" to KLMITMManager.disabledHosts(),
        )
    }

    /**
     * A null result from addHost gets -6. On success, the reply carries the host as the manager
     * stored it, plus the full list.
     */
    private fun mitmHostAdd(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        val host = mitmHostValue(packet)
        if (host.isNullOrEmpty()) {
            pack.code = -5
            return
        }
        val stored = KLMITMManager.addHost(host)
        KLRuntimeRuleOverrides.note("mitm")
        if (stored == null) {
            pack.code = -6
            return
        }
        val hosts = KLMITMManager.currentHosts()
        pack.data = mapOf(
            "host" to stored,
            "hosts" to hosts,
            "licensed" to licensedFlag(),
        )
    }

    private fun mitmHostRemove(
        packet: KLComPacket,
        pack: KLComPacket,
    ) {
        // An integer "index" takes precedence. Only without one is a host name looked up, and a
        // false removal result gets -10.
        val index = packet.data?.get("index").strictIntValue()
        val removed = if (index != null) {
            KLMITMManager.removeHostAt(index)
        } else {
            val host = mitmHostValue(packet)
            if (host.isNullOrBlank()) {
                pack.code = -5
                return
            }
            KLMITMManager.removeHost(host)
        }
        KLRuntimeRuleOverrides.note("mitm")
        if (!removed) {
            pack.code = -10
            return
        }
        pack.data = mitmHostList()
    }

    /**
     * The first String found under host, hostname or rule is used. Non-string values are skipped.
     */
    private fun mitmHostValue(packet: KLComPacket): String? {
        val packetData = packet.data ?: return null
        return packetData["host"] as? String
            ?: packetData["hostname"] as? String
            ?: packetData["rule"] as? String
    }

    /**
     * Computes the licensed value attached to several replies. It mixes this object's identity
     * hash, StringHelper.rotatedThreadId(29) and a fixed value into three words and passes them to
     * KLVerifyState.material. It returns true only when at least four words come back and the
     * checks below hold between those words and the same inputs; otherwise it returns false.
     */
    private fun licensedFlag(): Boolean {
        val rotatedIdentity = java.lang.Long.rotateLeft(System.identityHashCode(this).toLong(), 13)
        val rawSeed = StringHelper.rotatedThreadId(29)
        val rotatedConstant = java.lang.Long.rotateLeft(1263289165L, 43)
        val units = longArrayOf(
            rotatedIdentity xor 0x9E3779B97F4A7C15uL.toLong(),
            rawSeed xor 0x243F6A8885A308D3L,
            rotatedConstant xor 0xC90FDAA4C60DE2B6uL.toLong(),
        )
        val key = KLVerifyState.material(units[0], units[1], units[2])
        if (key.size < 4) {
            return false
        }
        val first = key[0] xor (
            java.lang.Long.rotateLeft(rotatedIdentity xor 0xBA081331FAE974C6uL.toLong(), 7) xor
                0xC90FDAA4C60DE2B6uL.toLong()
            )
        val second = key[1] xor (
            java.lang.Long.rotateLeft(rawSeed xor 0xED30B02C43AEEA65uL.toLong(), 23) xor
                0x9E3779B97F4A7C15uL.toLong()
            )
        val third = key[2] xor (
            java.lang.Long.rotateLeft(rotatedConstant xor 0x5738A31DB9479EA3L, 41) xor
                0x243F6A8885A308D3L
            )
        val delta = first xor second
        if ((delta xor 0x9E3779B97F4A7C15uL.toLong()) == 0L) {
            return false
        }
        val derivedRemainder = java.lang.Long.rotateLeft(delta xor 0xBA081331FAE974C6uL.toLong(), 17) xor
            0xC90FDAA4C60DE2B6uL.toLong()
        val observedRemainder = java.lang.Long.rotateLeft(first xor units[0], 5) xor
            java.lang.Long.rotateLeft(second xor units[1], 19) xor
            java.lang.Long.rotateLeft(third xor units[2], 37)
        return derivedRemainder == third && (key[3] xor observedRemainder) != 0L
    }

    /**
     * Null becomes the text "null", and every other value becomes its toString.
     */
    private fun jsonValueString(value: Any?): String {
        return when (value) {
            null -> "null"
            is String -> value
            is Boolean -> value.toString()
            is Number -> value.toString()
            else -> value.toString()
        }
    }

    /**
     * Callers reject zero and negative counts first, so the result is 1 to 1000. A request for
     * 5000 becomes 1000.
     */
    private fun Long.boundedHistoryCount(): Int {
        return minOf(this, 1000L).toInt()
    }

    /**
     * The name is matched case-insensitively, with either hyphen or underscore spelling. Any other
     * name, or a non-string, maps to 0.
     */
    private fun objcBodyRewriteType(value: Any?): Int {
        return when ((value as? String)?.lowercase()) {
            "request" -> 1
            "jsonpath-response", "jsonpath_response" -> 2
            "jsonpath-request", "jsonpath_request" -> 3
            "jq-response", "jq_response" -> 4
            "jq-request", "jq_request" -> 5
            else -> 0
        }
    }

    private fun Map<String, Any?>.numericInt(key: String): Int? {
        return this[key].strictIntValue()
    }

    /**
     * Has three outcomes: null when the key is absent, a Long when the value is an exact integer,
     * and the InvalidInteger sentinel when the value is present but not one.
     */
    private fun Map<String, Any?>.optionalStrictLong(key: String): Any? {
        if (!containsKey(key)) {
            return null
        }
        return this[key].strictLongValue() ?: INVALID_INTEGER
    }

    /**
     * Accepts a Boolean, or an exact integer 0 or 1 in any form strictLongValue takes, so "1" and
     * 1.0 both mean true. Any other value gives null.
     */
    private fun Any?.strictBooleanValue(): Boolean? {
        if (this is Boolean) {
            return this
        }
        return when (strictLongValue()) {
            0L -> false
            1L -> true
            else -> null
        }
    }

    /**
     * Values outside the Int range give null. For example, 2147483648 gives null, while
     * -2147483648 passes.
     */
    private fun Any?.strictIntValue(): Int? {
        val value = strictLongValue() ?: return null
        if (value < Int.MIN_VALUE.toLong() || value > Int.MAX_VALUE.toLong()) {
            return null
        }
        return value.toInt()
    }

    /**
     * Integral boxed types convert directly. Other Numbers must be exact integers, so 3.0 gives 3,
     * while 3.5 and 1e20 give null. Strings must be an optional sign and digits that fit a Long,
     * so "+7" gives 7 and "7.0" gives null.
     */
    private fun Any?.strictLongValue(): Long? {
        if (this is Byte || this is Short || this is Int || this is Long) {
            return (this as Number).toLong()
        }
        if (this is Number) {
            return runCatching { BigDecimal(toString()).longValueExact() }.getOrNull()
        }
        if (this is String) {
            return if (STRICT_INTEGER_PATTERN.matches(this)) toLongOrNull() else null
        }
        return null
    }

    /**
     * Appends only when the encoded string fits, counting a comma when the list is non-empty and
     * counting the entry twice when a cursor is reserved. The first check keeps tokenBytes *
     * copies from overflowing. For example, with a budget of 3,000,000, a total of 2,999,990 and a
     * non-empty list, a 9-byte entry fits and a 10-byte entry does not.
     */
    private fun appendJSONStringWithinBudget(
        text: String,
        output: MutableList<String>,
        totalTokenBytes: Long,
        reserveCursor: Boolean = false,
        maximumTokenBytes: Long = MAXIMUM_HISTORY_TUNNEL_JSON_BYTES,
    ): JSONStringAppendResult {
        val tokenBytes = encodedJSONStringTokenBytes(text) ?: return JSONStringAppendResult.ENCODING_FAILED
        val separatorBytes = if (output.isEmpty()) 0L else 1L
        // A reserved cursor repeats the entry, so its bytes are counted twice.
        val copies = if (reserveCursor) 2L else 1L
        val available = maximumTokenBytes - separatorBytes
        if (tokenBytes > available / copies) {
            return JSONStringAppendResult.BUDGET_EXCEEDED
        }
        if (totalTokenBytes > available - tokenBytes * copies) {
            return JSONStringAppendResult.BUDGET_EXCEEDED
        }
        output.add(text)
        return JSONStringAppendResult.APPENDED
    }

    /**
     * This measures the UTF-8 size of the entry as a JSON string literal, quotes and escapes
     * included; "abc" measures 5. A null result means the encoding threw.
     */
    private fun encodedJSONStringTokenBytes(text: String): Long? {
        return runCatching {
            gson.toJson(text).toByteArray(Charsets.UTF_8).size.toLong()
        }.getOrNull()
    }

    /**
     * Adds the entry plus a comma for every element after the first. For example, starting from 2
     * for the brackets, ["abc","de"] totals 2 + 5 + 4 + 1 = 12. The call is made only right after
     * appendJSONStringWithinBudget has encoded the same text.
     */
    private fun nextJSONStringArraySize(
        text: String,
        elementCount: Int,
        totalTokenBytes: Long,
    ): Long {
        val tokenBytes = requireNotNull(encodedJSONStringTokenBytes(text))
        return tokenBytes + totalTokenBytes + if (elementCount == 1) 0L else 1L
    }

    /**
     * Redacts server info in a record's JSON only while KLControlCredentialPass.hiding is on.
     * Otherwise the text is returned unchanged.
     */
    private fun trafficJSON(json: String): String {
        if (KLControlCredentialPass.hiding) {
            return KLServerInfoRedactor.redactedServerInfoInText(json)
        }
        return json
    }

    /**
     * A record with a non-zero id is keyed "id:" plus the id, so its updates coalesce. Records
     * without an id, or with id 0, are keyed by identity hash, so each object gets its own slot.
     */
    private fun pushRecordKey(record: Any): String {
        val id = when (record) {
            is KLTunnelRecord -> record.id.toLong()
            is KLUDPTunnelRecord -> record.id.toLong()
            is Map<*, *> -> record["id"].strictLongValue() ?: 0L
            else -> 0L
        }
        return if (id != 0L) "id:$id" else "ptr:${System.identityHashCode(record)}"
    }

    /**
     * Sent from start before any read. Next state 898 gets no special handling in sendPacket.
     */
    private fun sendWelcome() {
        sendPacket(KLComPacket().apply { this.message = "600d58c1639fe0a4deb3c85daf3f30b0" }, 898)
    }

    /**
     * Writes one packet and reports whether the session is still open. nextState 899 arms the
     * push-write watchdog and 1000 closes the session after the write; sendPacket gives no other
     * value special treatment. Any failure to format or write closes the session and returns
     * false.
     */
    private fun sendPacket(
        pack: KLComPacket,
        nextState: Int,
    ): Boolean {
        if (closed) {
            return false
        }
        // While hiding is on, every outgoing packet, reply or push alike, has its data and message
        // filtered here.
        if (KLControlCredentialPass.hiding) {
            pack.data = pack.data?.let { data ->
                @Suppress("UNCHECKED_CAST")
                (KLControlCredentialPass.trafficObject(data, true) as? Map<String, Any?>) ?: data
            }
            pack.message = pack.message?.let { KLControlCredentialPass.safeText(it) }
        }
        val data = try {
            pack.toData()
        } catch (error: KLComPacketFormatException) {
            logWarning { "COM packet format failed: ${error.message}" }
            close()
            return false
        }
        val pushWriteGeneration = if (nextState == 899) beginPushWriteWatchdog() else null
        try {
            // Locking on the stream keeps whole packets from interleaving when the read thread and
            // the process thread write at the same time.
            synchronized(output) {
                output.write(data)
                output.flush()
            }
        } catch (_: Exception) {
            close()
            return false
        } finally {
            // Runs even if the write threw, so a failed write never leaves its watchdog armed.
            pushWriteGeneration?.let(::completePushWriteWatchdog)
        }
        if (nextState == 1000) {
            close()
            return true
        }
        return !closed
    }

    /**
     * Allows 5000 ms while the handshake is incomplete, then the idle timeout (60 s, or 10 s on
     * Android), and never less than 1 ms. The returned generation must be passed to
     * disarmReadDeadline.
     */
    private fun armReadDeadline(): Long {
        val timeoutMillis = if (state < KLCOMState.Command) {
            HANDSHAKE_READ_TIMEOUT_MILLIS
        } else {
            (idleReadTimeoutMillisForTesting ?: IDLE_READ_TIMEOUT_MILLIS).coerceAtLeast(1L)
        }
        return synchronized(readDeadlineLock) {
            val generation = readDeadlineGeneration + 1
            readDeadlineGeneration = generation
            readDeadline?.cancel(false)
            // If the shared scheduler rejects the task, the read proceeds with no deadline.
            readDeadline = try {
                PUSH_WRITE_WATCHDOG_EXECUTOR.schedule(
                    Runnable { readDeadlinePassed(generation, timeoutMillis) },
                    timeoutMillis,
                    TimeUnit.MILLISECONDS,
                )
            } catch (_: RejectedExecutionException) {
                null
            }
            generation
        }
    }

    /**
     * Ignores a generation that is no longer current, so it cannot cancel a deadline armed for a
     * later read.
     */
    private fun disarmReadDeadline(generation: Long) {
        synchronized(readDeadlineLock) {
            if (generation != readDeadlineGeneration) {
                return
            }
            readDeadline?.cancel(false)
            readDeadline = null
        }
    }

    /**
     * Closes only if this exact deadline is still armed and the session is open. This prevents a
     * timer that lost the race to a disarm from closing a live session.
     */
    private fun readDeadlinePassed(
        generation: Long,
        timeoutMillis: Long,
    ) {
        val shouldClose = synchronized(readDeadlineLock) {
            generation == readDeadlineGeneration && readDeadline != null && !closed
        }
        if (shouldClose) {
            logWarning {
                if (state < KLCOMState.Command) {
                    "COM session sent no password within $timeoutMillis ms; closed"
                } else {
                    "COM session read timed out after $timeoutMillis ms idle; closed"
                }
            }
            close()
        }
    }

    /**
     * Each push write gets a new generation and a fresh stall timer of 20 s by default. A newer
     * write cancels the previous timer.
     */
    private fun beginPushWriteWatchdog(): Long {
        val timeoutMillis = (
            pushWriteStallTimeoutMillisForTesting ?: PUSH_WRITE_STALL_TIMEOUT_MILLIS
            ).coerceAtLeast(1L)
        return synchronized(pushWriteLock) {
            val generation = pushWriteGeneration + 1
            pushWriteGeneration = generation
            pushWriteInFlight = true
            pushWriteWatchdog?.cancel(false)
            pushWriteWatchdog = PUSH_WRITE_WATCHDOG_EXECUTOR.schedule(
                Runnable { onPushWriteStalled(generation) },
                timeoutMillis,
                TimeUnit.MILLISECONDS,
            )
            generation
        }
    }

    /**
     * Only the watchdog of the current generation is cleared, so a late completion of an older
     * write cannot disarm a newer one.
     */
    private fun completePushWriteWatchdog(generation: Long) {
        synchronized(pushWriteLock) {
            if (generation != pushWriteGeneration) {
                return
            }
            pushWriteInFlight = false
            pushWriteWatchdog?.cancel(false)
            pushWriteWatchdog = null
        }
    }

    /**
     * Closes only when the same write is still in flight after the timeout, and closing the
     * transport is the only way this path ends a stalled write.
     */
    private fun onPushWriteStalled(generation: Long) {
        val shouldClose = synchronized(pushWriteLock) {
            pushWriteInFlight && pushWriteGeneration == generation && !closed
        }
        if (shouldClose) {
            logWarning { "COM push write stalled; closed" }
            close()
        }
    }

    /**
     * The message lambda is evaluated only when warnings reach the file log level and logging is
     * not turned off entirely.
     */
    private fun logWarning(message: () -> String) {
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(message, level)
        }
    }

    /**
     * Pushes one tunnel record as cmd 51 with its JSON in tunnel_info. Nonterminal updates are
     * rate limited, while terminal ones always go out.
     */
    private fun pushTunnelRecord(info: Map<String, Any?>) {
        val record = info["record"] ?: info["tunnel"] ?: return
        val terminal = isTerminalTunnelRecord(record)
        if (!autoPushTunnel || !shouldPushTunnel(terminal)) {
            return
        }
        val packet = KLComPacket()
        packet.cmd = 51
        packet.data = mapOf("tunnel_info" to trafficJSON(gson.toJson(record)))
        sendPacket(packet, 899)
    }

    /**
     * Sends the full dnsInfo as cmd 52. If a push went out within the last 500 ms, a single
     * delayed push is scheduled instead, so the client still receives the final state. A push that
     * does go out cancels any pending delayed one.
     */
    private fun pushDNSRecord() {
        if (!autoPushDNS) {
            return
        }
        if (!shouldPushDNS()) {
            scheduleTrailingDNSPush()
            return
        }
        cancelTrailingDNSPush()
        val packet = KLComPacket()
        packet.cmd = 52
        packet.data = dnsInfo()
        sendPacket(packet, 899)
    }

    /**
     * Records the time before the send is attempted, so the interval counts from the attempt even
     * if the write fails.
     */
    private fun shouldPushDNS(): Boolean {
        val now = System.nanoTime()
        if (lastDNSPushNanos != 0L && now - lastDNSPushNanos < DNS_PUSH_INTERVAL_NANOS) {
            return false
        }
        lastDNSPushNanos = now
        return true
    }

    /**
     * Delays until the interval since the last push ends, plus 10 ms of slack. For example, after
     * a push at 0 ms, an update at 200 ms schedules the push for 300 ms later plus 10 ms, about
     * 510 ms after the first. If one is already scheduled, nothing changes.
     */
    private fun scheduleTrailingDNSPush() {
        val now = System.nanoTime()
        val delay = (lastDNSPushNanos + DNS_PUSH_INTERVAL_NANOS - now).coerceAtLeast(0L)
        synchronized(trailingDNSPushLock) {
            if (closed || trailingDNSPush != null) {
                return
            }
            trailingDNSPush = try {
                PUSH_WRITE_WATCHDOG_EXECUTOR.schedule(
                    Runnable { onTrailingDNSPushDue() },
                    delay + TRAILING_DNS_PUSH_SLACK_NANOS,
                    TimeUnit.NANOSECONDS,
                )
            } catch (_: RejectedExecutionException) {
                null
            }
        }
    }

    private fun cancelTrailingDNSPush() {
        synchronized(trailingDNSPushLock) {
            trailingDNSPush?.cancel(false)
            trailingDNSPush = null
        }
    }

    /**
     * The handle is cleared before re-enqueueing, so if the push is still rate limited, a new
     * delayed push can be scheduled.
     */
    private fun onTrailingDNSPushDue() {
        synchronized(trailingDNSPushLock) {
            trailingDNSPush = null
        }
        enqueueDNSPush()
    }

    /**
     * Pushes one UDP record as cmd 54, wrapped in a single-element tunnels list. A record that
     * cannot be turned into a map is not sent.
     */
    private fun pushUDPRecord(info: Map<String, Any?>) {
        val record = info["record"] ?: info["tunnel"] ?: return
        val terminal = isTerminalUDPRecord(record)
        if (!autoPushUDP || !shouldPushUDP(terminal)) {
            return
        }
        val udpRecord = udpRecordDictionary(info) ?: return
        val packet = KLComPacket()
        packet.cmd = 54
        packet.data = mapOf("tunnels" to listOf(udpRecord))
        sendPacket(packet, 899)
    }

    private fun switchTunnelPush(
        packet: KLComPacket,
        pack: KLComPacket,
    ): Map<String, Boolean> {
        // An invalid or missing switch leaves the flag unchanged, and the reply carries -5 and the
        // current value under "c".
        val enabled = pushSwitchValue(packet, pack, autoPushTunnel) ?: return currentPushSwitch("c", autoPushTunnel)
        val shouldScheduleDrain = synchronized(pushAdmissionLock) {
            autoPushTunnel = enabled
            if (enabled) {
                // Enabling owes a full snapshot, so the client starts from the complete list.
                // Disabling leaves queued records alone; pushTunnelRecord drops them at send time.
                tunnelResyncGeneration += 1
                reservePushDrainIfNeededLocked()
            } else {
                false
            }
        }
        if (shouldScheduleDrain) {
            dispatchPushDrain()
        }
        return mapOf("c" to enabled)
    }

    private fun switchDNSPush(
        packet: KLComPacket,
        pack: KLComPacket,
    ): Map<String, Boolean> {
        val enabled = pushSwitchValue(packet, pack, autoPushDNS) ?: return currentPushSwitch("c", autoPushDNS)
        val shouldScheduleDrain = synchronized(pushAdmissionLock) {
            autoPushDNS = enabled
            if (enabled) {
                // Enabling marks a DNS push pending, so the client gets the current records right
                // away, subject to the rate limit.
                pendingDNSPush = true
                reservePushDrainIfNeededLocked()
            } else {
                false
            }
        }
        if (shouldScheduleDrain) {
            dispatchPushDrain()
        }
        return mapOf("c" to enabled)
    }

    private fun switchUDPPush(
        packet: KLComPacket,
        pack: KLComPacket,
    ): Map<String, Boolean> {
        val enabled = pushSwitchValue(packet, pack, autoPushUDP) ?: return currentPushSwitch("c", autoPushUDP)
        val shouldScheduleDrain = synchronized(pushAdmissionLock) {
            autoPushUDP = enabled
            if (enabled) {
                // Enabling owes a full UDP snapshot, just as enabling tunnel push owes a tunnel
                // snapshot.
                udpResyncGeneration += 1
                reservePushDrainIfNeededLocked()
            } else {
                false
            }
        }
        if (shouldScheduleDrain) {
            dispatchPushDrain()
        }
        return mapOf("c" to enabled)
    }

    private fun currentPushSwitch(key: String, enabled: Boolean): Map<String, Boolean> {
        return mapOf(key to enabled)
    }

    /**
     * Used for record traffic and MITM. A missing or non-boolean "switch" gets -5 and the current
     * value. Otherwise, "c" is whatever applyValue reports after setting, along with the licensed
     * flag.
     */
    private fun <T> switchPush(
        packet: KLComPacket,
        pack: KLComPacket,
        currentValue: () -> T,
        applyValue: (Boolean) -> T,
    ): Map<String, Any?> {
        val value = packet.data?.get("switch")
        if (value == null) {
            pack.code = -5
            return mapOf("c" to currentValue())
        }
        val enabled = value.strictBooleanValue()
        if (enabled == null) {
            pack.code = -5
            return mapOf("c" to currentValue())
        }
        return mapOf(
            "c" to applyValue(enabled),
            "licensed" to licensedFlag(),
        )
    }

    /**
     * On an invalid value, this sets -5 and the current value as pack.data before returning null.
     * Callers then return early without changing anything.
     */
    private fun pushSwitchValue(
        packet: KLComPacket,
        pack: KLComPacket,
        currentValue: Boolean,
    ): Boolean? {
        val value = packet.data?.get("switch")?.strictBooleanValue()
        if (value == null) {
            pack.code = -5
            pack.data = mapOf("c" to currentValue)
        }
        return value
    }

    /**
     * Nonterminal pushes within 300 ms of the last one are dropped, but terminal ones always pass
     * and reset the timer. For example, after a push at 0 ms, an update at 200 ms is dropped and
     * one at 350 ms is sent.
     */
    private fun shouldPushTunnel(terminal: Boolean = false): Boolean {
        val now = System.nanoTime()
        if (!terminal && lastTunnelPushNanos != 0L && now - lastTunnelPushNanos < TUNNEL_PUSH_INTERVAL_NANOS) {
            return false
        }
        lastTunnelPushNanos = now
        return true
    }

    private fun shouldPushUDP(terminal: Boolean = false): Boolean {
        val now = System.nanoTime()
        if (!terminal && lastUDPPushNanos != 0L && now - lastUDPPushNanos < UDP_PUSH_INTERVAL_NANOS) {
            return false
        }
        lastUDPPushNanos = now
        return true
    }

    /**
     * Map keys are converted to strings. A String record is parsed as JSON, and any other object
     * is round-tripped through Gson. A failed conversion gives null.
     */
    private fun udpRecordDictionary(info: Map<String, Any?>): Map<String, Any?>? {
        val record = info["record"] ?: info["tunnel"] ?: return null
        return when (record) {
            is Map<*, *> -> {
                val result = mutableMapOf<String, Any?>()
                record.forEach { (k, v) -> result[k.toString()] = v }
                result
            }
            is String -> runCatching { gson.fromJson<Map<String, Any?>>(record, mapType) }.getOrNull()
            else -> runCatching {
                gson.fromJson<Map<String, Any?>>(gson.toJson(record), mapType)
            }.getOrNull()
        }
    }

    /**
     * A record object counts as terminal when its status is Closed. A map counts as terminal when
     * its numeric status equals Closed.ordinal, or its statusString equals "Closed" ignoring case.
     */
    private fun isTerminalTunnelRecord(record: Any?): Boolean {
        return when (record) {
            is KLTunnelRecord -> record.status == KLTunnelStatus.Closed
            is Map<*, *> ->
                record["status"].strictIntValue() == KLTunnelStatus.Closed.ordinal ||
                    record["statusString"]?.toString().equals("Closed", ignoreCase = true)
            else -> false
        }
    }

    /**
     * A record object counts as terminal for any status other than Invalid, and a map for any
     * non-zero integer status. A missing or non-integer status counts as nonterminal.
     */
    private fun isTerminalUDPRecord(record: Any?): Boolean {
        return when (record) {
            is KLUDPTunnelRecord -> record.status != KLUDPTunnelStatus.Invalid
            is Map<*, *> -> record["status"].strictIntValue()?.let { it != 0 } ?: false
            else -> false
        }
    }

    /**
     * Each read takes pushAdmissionLock, so tests see values consistent with the admission and
     * drain paths.
     */
    internal fun pendingTunnelPushCountForTesting(): Int {
        synchronized(pushAdmissionLock) { return pendingTunnelPushRecords.size }
    }

    internal fun pendingDNSPushForTesting(): Boolean {
        synchronized(pushAdmissionLock) { return pendingDNSPush }
    }

    internal fun pendingUDPPushCountForTesting(): Int {
        synchronized(pushAdmissionLock) { return pendingUDPPushRecords.size }
    }

    internal fun tunnelResyncOwedForTesting(): Boolean {
        synchronized(pushAdmissionLock) { return tunnelResyncGeneration > tunnelResyncAckedGeneration }
    }

    internal fun udpResyncOwedForTesting(): Boolean {
        synchronized(pushAdmissionLock) { return udpResyncGeneration > udpResyncAckedGeneration }
    }

    internal fun pushDrainScheduledForTesting(): Boolean {
        synchronized(pushAdmissionLock) { return pushDrainScheduled }
    }

    internal fun pushDrainScheduleCountForTesting(): Long {
        synchronized(pushAdmissionLock) { return pushDrainScheduleCount }
    }

    internal fun pendingPushLimitForTesting(): Int = PENDING_PUSH_RECORD_LIMIT

    /**
     * Replaces all three flags at once; any flag not passed becomes false. The lock is the same
     * one admission and drains use.
     */
    internal fun setAutoPushForTesting(
        autoPushTunnel: Boolean = false,
        autoPushDNS: Boolean = false,
        autoPushUDP: Boolean = false,
    ) {
        synchronized(pushAdmissionLock) {
            this.autoPushTunnel = autoPushTunnel
            this.autoPushDNS = autoPushDNS
            this.autoPushUDP = autoPushUDP
        }
    }

    companion object {
        /**
         * -13 answers a command that threw, and -12 a packet refused because the queue was full.
         */
        private const val COMMAND_FAILED_CODE = -13
        private const val COMMAND_FAILED_MESSAGE = "the command could not be completed"
        private const val COMMAND_QUEUE_FULL_CODE = -12
        /**
         * The DNS push interval is 500 ms, and tunnel and UDP pushes each use 300 ms, all in
         * nanoseconds to match System.nanoTime.
         */
        private const val DNS_PUSH_INTERVAL_NANOS = 500_000_000L
        const val HANDSHAKE_READ_TIMEOUT_MILLIS = 5000L
        private const val JSON_ARRAY_EMPTY_BYTES = 2L
        /**
         * The byte budget for one JSON string array in a reply or snapshot page, including its
         * brackets and commas.
         */
        private const val MAXIMUM_HISTORY_TUNNEL_JSON_BYTES = 3_000_000L
        private const val MAX_QUEUED_PACKETS = 5
        private const val PUSH_WRITE_STALL_TIMEOUT_MILLIS = 20_000L
        private const val READ_BUFFER_BYTES = 64 * 1024
        private const val TRAILING_DNS_PUSH_SLACK_NANOS = 10_000_000L
        private const val TUNNEL_PUSH_INTERVAL_NANOS = 300_000_000L
        private const val UDP_PUSH_INTERVAL_NANOS = 300_000_000L
        private const val MAX_DUMP_PAYLOAD_BYTES = 2 * 1024 * 1024

        @Volatile
        internal var commandHookForTesting: ((Int) -> Unit)? = null

        /**
         * Only the rewrite and mock list, add and remove commands. Their reply data passes through
         * safeMap.
         */
        private val CONFIGURATION_DERIVED_COMMANDS = setOf(80, 81, 82, 90, 91, 92, 104, 105, 106, 108, 109, 110)
        /**
         * A sentinel compared by identity. It marks a field that is present but not an integer, as
         * distinct from an absent field.
         */
        private val INVALID_INTEGER = InvalidInteger
        /**
         * An optional sign followed by digits, with nothing else. "1.0", " 1" and "" are rejected.
         */
        private val STRICT_INTEGER_PATTERN = Regex("[+-]?[0-9]+")

        // Android sessions use a smaller push queue and a shorter idle read timeout.
        internal val PENDING_PUSH_RECORD_LIMIT = if (isAndroidRuntime()) 256 else 1024
        internal val IDLE_READ_TIMEOUT_MILLIS = if (isAndroidRuntime()) 10_000L else 60_000L

        /**
         * One daemon thread shared by all sessions runs every read deadline, stall watchdog and
         * delayed DNS push. Cancelled tasks are removed from its queue, so frequent re-arming does
         * not pile up dead tasks.
         */
        private val PUSH_WRITE_WATCHDOG_EXECUTOR = ScheduledThreadPoolExecutor(
            1,
            ThreadFactory { runnable ->
                Thread(runnable, "KL.Communication.PushWatchdog").apply { isDaemon = true }
            },
        ).apply { removeOnCancelPolicy = true }
        private val gson = Gson()
        private val mapType: Type = object : TypeToken<Map<String, Any?>>() {}.type

        /**
         * Android is detected from the runtime or VM name in system properties. Missing properties
         * count as not Android.
         */
        private fun isAndroidRuntime(): Boolean {
            val runtime = System.getProperty("java.runtime.name").orEmpty().lowercase()
            val vm = System.getProperty("java.vm.name").orEmpty().lowercase()
            return runtime.contains("android") || vm.contains("dalvik") || vm.contains("art")
        }

        object InvalidInteger

        enum class JSONStringAppendResult {
            APPENDED,
            BUDGET_EXCEEDED,
            ENCODING_FAILED,
        }

        enum class PushRecordKind {
            TUNNEL,
            UDP,
        }

        /**
         * One queued notification: a copy of the notification map, with its terminal status fixed
         * at admission time.
         */
        data class PendingPushRecord(
            val info: Map<String, Any?>,
            val terminal: Boolean,
        )

        /**
         * admitted reports whether the record was stored. droppedRecord reports that some record
         * was lost, either evicted or refused, and droppedTerminal that the lost record was
         * terminal.
         */
        data class PushAdmissionResult(
            val admitted: Boolean,
            val droppedRecord: Boolean = false,
            val droppedTerminal: Boolean = false,
        )

        /**
         * What one drain sends. A non-null generation means that kind's snapshot is owed, in which
         * case its record list is empty.
         */
        data class PushNotificationBatch(
            val tunnelRecords: List<Map<String, Any?>>,
            val pushDNS: Boolean,
            val udpRecords: List<Map<String, Any?>>,
            val tunnelResyncGeneration: Long?,
            val udpResyncGeneration: Long?,
        )

        /**
         * One page of snapshot records. nextCursor indexes the first record not placed on this
         * page.
         */
        data class SnapshotPage(
            val records: List<String>,
            val nextCursor: Int,
            val hasMore: Boolean,
        )
    }
}
