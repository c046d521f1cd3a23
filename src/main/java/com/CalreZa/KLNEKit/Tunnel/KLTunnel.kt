/*
 * Runs one proxied connection: it pairs an inbound proxy socket with one or more outbound adapter
 * candidates, elects the first candidate to connect as the active adapter, and relays bytes
 * between the two sides. Every socket callback is re-dispatched onto a serial tunnel queue, so
 * routing, DNS results, connects, reads, writes and disconnects are handled one at a time in
 * arrival order. Fields shared with other threads, such as the record, the candidate lists and the
 * close flags, are read and written under synchronized(this). The control path runs didReceive to
 * a routing decision by outbound mode, then optional DNS resolution, then opening candidates, then
 * didConnect electing a winner, and finally didBecomeReadyToForward starting reads on both sides.
 * Closing has two phases: close or forceClose marks the tunnel cancelled and hands socket teardown
 * to the cleanup coordinator, and finalizeCloseFromAnyQueue later marks the record closed,
 * notifies the delegate and shuts the queue down.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLDirectAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLDirectAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLFailAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLMuxedAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLRejectAdapterSocket
import com.CalreZa.KLNEKit.Configurations.kLPolicyNameMatchKey
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLDNSRecordType
import com.CalreZa.KLNEKit.DNS.KLDNSUpstreamRole
import com.CalreZa.KLNEKit.Manager.KLDumpManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLPathBlackholeDetector
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLProtectRefusedException
import com.CalreZa.KLNEKit.Manager.KLReportManager
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLRuleTableChange
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Manager.KLTrafficManager
import com.CalreZa.KLNEKit.Network.KLAddressFamilyHealth
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.ProxySocket.KLHTTPProxySocket
import com.CalreZa.KLNEKit.ProxySocket.KLProxySocket
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocketException
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPDialState
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocketException
import com.CalreZa.KLNEKit.Record.KLTunnelCloseReason
import com.CalreZa.KLNEKit.Record.KLTunnelRecord
import com.CalreZa.KLNEKit.Record.KLTunnelStatus
import com.CalreZa.KLNEKit.TUN.KLTunProxySocket
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A KLTunnel object handles the communication between a local proxy socket and a remote socket.
 */
class KLTunnel() : KLTimerDelegate, KLSocketDelegate {

    /**
     * Checks whether the tunnel is considered as closed.
     *
     * Determine whether the tunnel is considered as closed depending on the status of the proxy
     * socket and the adapter socket. N.B., this is not `record.status.closed`.
     */
    internal fun checkStatus() {
        // Finalizes once both sides report disconnected (see isClosed: a proxy disconnect with no
        // elected adapter also counts). The cleanup drain and the disconnect handler both call
        // this, so whichever caller first sees both sides down does the finalizing; closeFinalized
        // makes later calls no-ops.
        if (isClosed() && !closeFinalized) {
            finalizeCloseFromAnyQueue()
        }
    }

    /**
     * Chooses one member of a selected group or composite adapter factory.
     *
     * The choice is remembered per selected factory so repeated dials of this tunnel reuse the
     * same route.
     */
    private fun chooseMember(selected: KLAdapterFactory, host: String?): KLAdapterFactory {
        // The cache is keyed by factory identity, so a second call for the same group returns the
        // earlier member even when the host differs. For example, a DNS-failure fallback that
        // re-enters with the same group dials the member chosen at routing time.
        chosenRoutes[selected]?.let { return it.member }
        val member = selected.applyFactoryForSessionHost(host)
        // The group choices are computed once here; routeChoices reuses them as long as the same
        // member is asked for.
        chosenRoutes[selected] = ChosenRoute(member, routeChoicesFrom(selected, member))
        return member
    }

    /**
     * Cleans up all other adapter sockets except the adapter socket.
     */
    private fun cleanupBackupAdapters() {
        // The backups are picked and removed under the lock, but are torn down outside it, because
        // discardTrackedSocketAsync takes the lock again and queues cleanup work. If no adapter
        // has been elected yet, chosen is null and every candidate is discarded.
        val candidates = synchronized(this) {
            val chosen = adapterSocket
            val others = adapterSockets.filter { it !== chosen }
            adapterSockets.removeAll(others.toSet())
            others
        }
        // Each backup is force-disconnected, detached from this delegate and untracked by the
        // cleanup drain.
        for (candidate in candidates) {
            discardTrackedSocketAsync(candidate)
        }
    }

    /**
     * Closes the tunnel. This method is to be called when the tunnel doesn't have any use, e.g.,
     * any read data of any opposite side will be ignored.
     */
    fun close() {
        // Uses the default grace of 1000 ms before the delayed finalizer may step in.
        close(CLOSE_FINALIZE_GRACE_MILLIS)
    }

    /**
     * Handles a proxy-level dial failure on the tunnel queue.
     *
     * @param error The error to pass to the proxy protocol.
     * @param defaultReason The close reason recorded for this failure.
     */
    private fun closeAfterDialFailure(error: Exception?, defaultReason: KLTunnelCloseReason) {
        // answerDialFailure returns true when the inbound protocol will write its own error reply;
        // a thrown exception is logged and then treated as false through getOrDefault.
        val result = runCatching {
            proxySocket.answerDialFailure(error, defaultReason)
        }
        result.exceptionOrNull()?.let { failure ->
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[TUNNEL] dial failure handling: $failure" }, KLLogLevel.Warning)
            }
        }
        // When the inbound side cannot answer the failure itself, the tunnel closes at once.
        if (!result.getOrDefault(false)) {
            // forceClose records defaultReason and, since that reason is neither Timeout, Memory
            // nor Manual, also prepares the proxy socket for an error close.
            forceClose(defaultReason)
            return
        }

        // The reason is written only while the record is not already closing, so a close that
        // began earlier keeps its own reason. The flag makes closeOnQueue leave the proxy socket
        // connected so that the error reply can still be written.
        synchronized(this) {
            if (closeFinalized || isCancelled) {
                return
            }
            if (record.status != KLTunnelStatus.Closing && record.status != KLTunnelStatus.Closed) {
                record.closeReason = defaultReason
            }
            inboundAnsweringDialFailure = true
        }
        // A graceful close that follows the flag set above; the proxy socket is left for its own
        // protocol to close.
        close()
    }

    /**
     * Schedules a delayed finalizer for the current close operation.
     *
     * `forceClose` and `close` both cancel the tunnel immediately, but leave final record
     * flushing to the queue. The delayed finalizer makes sure a cancelled tunnel is finalized
     * even if no disconnect callback finishes it.
     */
    private fun scheduleCloseFinalize(grace: Long = CLOSE_FINALIZE_GRACE_MILLIS) {
        // The task is scheduled before the lock is taken. If finalization won the race in the
        // meantime, the new task is cancelled at once; otherwise it replaces any earlier pending
        // finalizer, so no more than one is kept in closeFinalizeBlock.
        val task = timeoutScheduler.schedule(
            Runnable { finalizeCloseIfCancelled() },
            grace,
            TimeUnit.MILLISECONDS,
        )
        synchronized(this) {
            if (closeFinalized) {
                task.cancel(false)
            } else {
                closeFinalizeBlock?.cancel(false)
                closeFinalizeBlock = task
            }
        }
    }

    /**
     * Chooses between the two constants in the same way onSecondPassed does: 900 s while
     * forwarding and 120 s in every earlier state.
     */
    val activeTimeout: Float
        /**
         * The time out setting for an active tunnel.
         *
         * Get the time out setting for an active tunnel. An active tunnel without read or write in the
         * time out will be considered as closable.
         */
        get() {
            synchronized(this) {
                return if ((record.status == KLTunnelStatus.Forwarding)) KLTUNNELTCPIDLETIMEOUT else KLTUNNELTIMEOUT
            }
        }

    /**
     * Closes the tunnel. This method is to be called when the tunnel doesn't have any use, e.g.,
     * any read data of any opposite side will be ignored.
     *
     * @param grace The time interval before the close is finalized.
     */
    internal fun close(grace: Long) {
        // Only the first close or forceClose gets past this check; later calls return. Clearing
        // resultBlock stops a connect that arrives late from reporting an address through the DNS
        // result callback.
        synchronized(this) {
            if (isCancelled || closeFinalized) {
                return
            }
            isCancelled = true
            record.tClose = KLTimerManager.getTime()
            record.status = KLTunnelStatus.Closing
            resultBlock = null
        }
        // Once close has begun, a late adapter-selection timeout must not fire.
        cancelAdapterSelectTimeout()
        // The finalizer is scheduled before the queue dispatch, so the tunnel is still finalized
        // after the grace period even if the queued teardown or the socket callbacks never
        // complete it.
        scheduleCloseFinalize(grace)
        // Teardown runs on the queue so that it comes after every callback already queued before
        // the close.
        tunnelQueue.dispatch {
            closeOnQueue()
        }
    }

    /**
     * Runs close teardown on the tunnel queue after the close flag is visible there.
     */
    private fun closeOnQueue() {
        // If both sides are already down, this finalizes straight away and the disconnects below
        // are skipped.
        checkStatus()
        if (closeFinalized) {
            return
        }

        // This is a graceful disconnect, so queued writes on the proxy and on the active adapter
        // may still drain. Backup candidates, by contrast, are force-discarded by
        // cleanupBackupAdapters right after.
        disconnectSocketsAsync(listOfNotNull(
            // A rejected inbound tunnel sends its error response before
            // closing. Disconnecting the proxy here would cancel that write.
            if (inboundAnsweringDialFailure) null else proxySocket,
            adapterSocket,
        ))
        cleanupBackupAdapters()
    }

    /**
     * Opens the tunnel on the tunnel queue.
     */
    fun openTunnel() {
        // The open is queued, so it runs after any close already dispatched and then returns
        // without touching the socket.
        tunnelQueue.dispatch {
            openTunnelOnQueue()
        }
    }

    /**
     * Runs [openTunnel] on the tunnel queue.
     */
    private fun openTunnelOnQueue() {
        // The status only advances to ReadingRequest while the tunnel is still open and not
        // closing.
        synchronized(this) {
            if (closeFinalized || isCancelled) {
                return
            }
            if (record.status == KLTunnelStatus.Closing || record.status == KLTunnelStatus.Closed) {
                return
            }
            record.status = KLTunnelStatus.ReadingRequest
        }
        // The lifecycle is checked again after openSocket because a close can happen on another
        // thread while the socket is opening. A retired socket is discarded through the cleanup
        // path.
        if (retireSocketIfLifecycleEnded(proxySocket)) return

        // An inbound socket that has already closed is handled as a disconnect.
        if (proxySocket.isDisconnected() || proxySocket.socket?.isClosed == true) {
            // didDisconnect only dispatches, so the disconnect is handled by a later task on this
            // same queue.
            didDisconnect(proxySocket)
            return
        }

        proxySocket.openSocket()
        if (retireSocketIfLifecycleEnded(proxySocket)) return
        // This is the first record push for the tunnel, made after the inbound socket has started
        // reading its request.
        pushTunnelRecord()
    }

    /**
     * Forces the tunnel to close immediately.
     *
     * Force the tunnel to close immediately. Usually the tunnel closes after one side is closed. This
     * can force the tunnel to close. This function is typically called after an error has occured on
     * one socket.
     */
    internal fun forceClose(reason: KLTunnelCloseReason) {
        // Unlike close, this path stores the reason. It also returns when the record is already
        // closing, so the reason of the first close is kept.
        synchronized(this) {
            if (closeFinalized || isCancelled) {
                return
            }
            if (record.status == KLTunnelStatus.Closing || record.status == KLTunnelStatus.Closed) {
                return
            }
            isCancelled = true
            record.closeReason = reason
            record.tClose = KLTimerManager.getTime()
            record.status = KLTunnelStatus.Closing
            resultBlock = null
        }
        // Timeouts, memory pressure and manual closes need no error response.
        when (reason) {
            KLTunnelCloseReason.Timeout,
            KLTunnelCloseReason.Memory,
            KLTunnelCloseReason.Manual -> Unit
            else -> runCatching { proxySocket.prepareErrorClose() }
        }
        cancelAdapterSelectTimeout()
        // The default 1000 ms grace applies; the reason chosen above does not change it.
        scheduleCloseFinalize()
        // forceCloseOnQueue force-disconnects every tracked socket, the proxy included, whereas
        // close only asks the proxy and the active adapter to disconnect gracefully.
        tunnelQueue.dispatch {
            forceCloseOnQueue()
        }
    }

    /**
     * Closes the tunnel when a rule change routes it to a different policy.
     *
     * Runs on the tunnel queue so it sees the tunnel's own session and selected
     * routes consistently. Closes only when the rule now routes the connection
     * to a different policy than the one already in use.
     */
    internal fun closeIfReroutedByChange(change: KLRuleTableChange) {
        // The change is only examined once the queue reaches it, so a tunnel that closed in the
        // meantime is filtered out by the open check.
        tunnelQueue.dispatch { closeIfReroutedOnQueue(change) }
    }

    /**
     * Runs [closeIfReroutedByChange] on the tunnel queue.
     */
    private fun closeIfReroutedOnQueue(change: KLRuleTableChange) {
        // A tunnel that is cancelled, closing or closed ignores rule changes.
        val open = synchronized(this) {
            !isCancelled && !closeFinalized &&
                record.status != KLTunnelStatus.Closed &&
                record.status != KLTunnelStatus.Closing
        }
        if (!open) {
            return
        }
        // Only rule-routed connections follow the rule table.
        if (record.outboundMode != "RULE MODE") {
            return
        }
        // Once an adapter has been elected, session holds the winner's session and only that one
        // is checked. Before that, every candidate session is checked (candidate routes first,
        // then the optimistic DNS sessions), and the proxy socket's session is used when there are
        // none.
        val preSession = session
        val candidates = when {
            preSession != null -> listOf(preSession)
            else -> {
                // ifEmpty turns an empty list into null so that the elvis below falls back to the
                // proxy socket's session.
                val sessions = candidateSessions().ifEmpty { null }
                sessions ?: listOfNotNull(proxySocket.session)
            }
        }

        var rerouteTarget: String? = null
        for (candidate in candidates) {
            // Candidates with no reroute or an empty target are skipped. The policy currently in
            // use comes from the candidate's rule direction, or else from the record's selected
            // policy name.
            val reroutedTo = change.reroutedPolicyOf(candidate)?.takeIf { it.isNotEmpty() } ?: continue
            val selectedPolicy = candidate.applyRule?.direction?.takeIf { it.isNotEmpty() }
                ?: record.selectedPolicyName?.takeIf { it.isNotEmpty() }
                ?: continue
            // Policy names are compared by their match keys. For example, selected "Proxy"
            // rerouted to "DIRECT" closes the tunnel, while a reroute to a name with the same key
            // moves on to the next candidate. The first candidate whose target differs decides the
            // outcome.
            val activelyHit = reroutedTo.kLPolicyNameMatchKey() ==
                selectedPolicy.kLPolicyNameMatchKey()
            if (!activelyHit) {
                rerouteTarget = reroutedTo
                break
            }
        }
        val newPolicy = rerouteTarget ?: return
        if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "[TUNNEL] closing tunnel ${record.id} for reroute to $newPolicy" },
                KLLogLevel.Verbose,
            )
        }
        // The notice and the Manual reason are written before close, which does not overwrite
        // closeReason. Manual is one of the reasons for which forceClose skips the error reply.
        record.appendNotice("Closing: a rule change routes this connection to $newPolicy")
        record.closeReason = KLTunnelCloseReason.Manual
        // The grace is 3000 ms here instead of the default 1000 ms.
        close(POLICY_SWITCH_CLOSE_GRACE_MILLIS)
    }

    /**
     * Runs [forceClose] on the tunnel queue.
     */
    private fun forceCloseOnQueue() {
        checkStatus()
        if (closeFinalized) {
            return
        }

        // trackedSockets contains the proxy socket and every adapter that is still tracked, so all
        // of them get a forced cleanup.
        val sockets = synchronized(this) { trackedSockets.toList() }
        forceDisconnectSocketsAsync(sockets)
        cleanupBackupAdapters()
    }

    /**
     * Forces a tunnel into its closed state for shutdown.
     *
     * Marks the tunnel as cancelled when no close has begun yet and finalizes the close so its
     * record and queue are released, but skips closeOnQueue(). No-op when the tunnel already
     * finalized its close.
     */
    internal fun forceFinalizeForShutdown(reason: KLTunnelCloseReason = KLTunnelCloseReason.Manual): Boolean {
        // Returns false only when the close is already finalized or the record is already Closed.
        // Finalization then runs synchronously on the caller's thread with no disconnect pass
        // first; finalizeCloseFromAnyQueue force-discards every tracked socket afterwards.
        synchronized(this) {
            if (closeFinalized || record.status == KLTunnelStatus.Closed) {
                return false
            }
            if (!isCancelled && record.status != KLTunnelStatus.Closing) {
                isCancelled = true
                record.closeReason = reason
                record.tClose = KLTimerManager.getTime()
                record.status = KLTunnelStatus.Closing
                resultBlock = null
            }
        }
        finalizeCloseFromAnyQueue()
        return true
    }

    /**
     * Finalizes a tunnel that has been closing for at least [threshold] seconds at [now].
     *
     * @return `true` when the close was finalized here.
     */
    fun forceFinalizeIfClosingLongerThan(threshold: Float, now: Float): Boolean {
        // Applies only to a tunnel that is cancelled or Closing and has a positive tClose. For
        // example, with threshold 30 and tClose 100, now = 125 gives wait 25 and returns false,
        // while now = 135 gives wait 35 and finalizes.
        val wait: Float
        synchronized(this) {
            if (closeFinalized || record.status == KLTunnelStatus.Closed) {
                return false
            }
            if (!isCancelled && record.status != KLTunnelStatus.Closing) {
                return false
            }
            // A missing or non-positive close time means the wait cannot be measured, so nothing
            // is done.
            val closeTime = record.tClose ?: return false
            if (closeTime <= 0f) {
                return false
            }
            wait = now - closeTime
            if (wait < threshold) {
                return false
            }
        }
        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "Tunnel manager force finalized stale close id=${record.id} " +
                    "host=${KLLogManager.boundedString(record.host, 253)}:${record.port ?: 0} " +
                    "status=${record.status} reason=${record.closeReason} wait=$wait " +
                    "trackedSockets=${trackedSocketCount()}"
            }, KLLogLevel.Warning)
        }
        // The record fields in the log line are read outside the lock; finalization takes the lock
        // itself.
        finalizeCloseFromAnyQueue()
        return true
    }

    /**
     * Read under the lock because cleanup threads add and remove sockets concurrently.
     */
    internal fun trackedSocketCount(): Int {
        return synchronized(this) { trackedSockets.size }
    }

    /**
     * Only the secondary constructor assigns this. onSecondPassed checks isInitialized before
     * using it; every other method assumes it is set.
     */
    lateinit var proxySocket: KLProxySocket
    /**
     * Non-direct members already dialled for one optimistic DNS session. The set compares by
     * identity, so distinct factory objects never collapse into one entry.
     */
    private val optimisticNonDirectFactories = Collections.newSetFromMap(IdentityHashMap<KLAdapterFactory, Boolean>())
    /**
     * The active outbound socket. It represents the final outbound socket used in the TCP stack.
     */
    @Volatile private var adapterSocket: KLAdapterSocket? = null
    /**
     * Candidates that have been published but not elected. The winner is removed when it is
     * elected or promoted, so after election the list holds only backups.
     */
    private val adapterSockets = mutableListOf<KLAdapterSocket>()
    /**
     * Adapters that ever connected, held with weak keys. Failure and abandonment reporting skips
     * them so that a connected dial is never counted as unreachable.
     */
    private val connectedAdapters = Collections.newSetFromMap(WeakHashMap<KLSocket, Boolean>())
    /**
     * The record of this tunnel.
     *
     * This property can be used to obtain some stats of this tunnel.
     */
    var record: KLTunnelRecord = KLTunnelRecord(-1)
    /**
     * Connect session of the connection, e.g., target IP address, domain, etc.
     */
    var session: KLConnectSession? = null
    /**
     * The DNS result callback from the latest resolution. The first connected adapter takes it and
     * copies it to dialledAddressReport; close clears it.
     */
    private var resultBlock: ((String) -> Unit)? = null
    /**
     * Kept after election so that a promoted backup can also report the address it dialled.
     */
    private var dialledAddressReport: ((String) -> Unit)? = null
    /**
     * Client bytes read before any adapter was elected, capped at 64 chunks and written to the
     * elected adapter in FIFO order by flushPendingProxyUpload.
     */
    internal val pendingProxyUpload = ArrayDeque<ByteArray>()
    /**
     * Sockets this tunnel owns, each holding a cleanup reservation. trackSocket admits new ones
     * only while the tunnel is neither cancelled nor finalized.
     */
    private val trackedSockets = mutableSetOf<KLSocket>()
    private val chosenRoutes = IdentityHashMap<KLAdapterFactory, ChosenRoute>()
    /**
     * The route each candidate was opened with. The winner's route is applied when it connects,
     * and the map is then cleared.
     */
    private val candidateRoutes = IdentityHashMap<KLAdapterSocket, CandidateRoute>()
    @Volatile var engineGeneration: Long = 0
    private var delegate: KLTunnelDelegate? = null
    /**
     * Per-socket cleanup flags and reservation, keyed by identity. The entry stays after
     * untracking, so a later cleanup request still finds the completed flags instead of redoing
     * the work.
     */
    private val socketCleanupStates = IdentityHashMap<KLSocket, SocketCleanupState>()
    /**
     * Created on first use. Every method named *OnQueue runs here, and finalization shuts it down.
     */
    private val tunnelQueue by lazy { KLSharedSerialQueue("KLTunnel") }

    /**
     * Whether the tunnel has been cancelled.
     */
    @Volatile var isCancelled = false
    /**
     * The last active time of this tunnel.
     *
     * Record the last active time of this tunnel. This is used to determine whether the tunnel has been
     * inactivated for a period of time.
     */
    @Volatile private var lastActiveTime: Float = 0f
    /**
     * The pending adapter-selection deadline. It is null when none is pending and is cleared by
     * the deadline itself or by cancelAdapterSelectTimeout.
     */
    @Volatile private var adapterSelectTimeoutBlock: ScheduledFuture<*>? = null
    /**
     * The pending delayed finalizer; cancelCloseFinalize cancels it and clears it.
     */
    @Volatile private var closeFinalizeBlock: ScheduledFuture<*>? = null
    /**
     * Whether the proxy socket is ready to forward.
     */
    private var proxyReady = false
    /**
     * How many ready signals have been received.
     *
     * Forwarding starts once both the proxy socket and the adapter socket are ready.
     */
    private var readySignal = 0
    /**
     * Seconds with traffic since the record was last pushed.
     */
    private var recordSentCount = 0
    /**
     * A list of `ConnectSession` to try.
     */
    private val sessions = mutableListOf<KLConnectSession>()
    /**
     * Limits the IPv4 substitute lookup to one attempt per tunnel, so openAdapterForSessionOnQueue
     * cannot loop back into it.
     */
    private var addressFamilyFallbackAttempted = false
    /**
     * The group member chosen before DNS. openAdapterForSessionOnQueue uses it ahead of
     * chooseMember, and resolveSessionOnQueue uses it to pick the DNS upstream role.
     */
    private var preselectedApplyFactory: KLAdapterFactory? = null
    /**
     * Limits the resolve-before-direct-dial to one attempt. Without it, a lookup that returns
     * nothing would send openAdapterForSessionOnQueue back into resolveSession again and again.
     */
    private var justInTimeResolveAttempted = false
    /**
     * The rule already written into the record. Rule explanations are skipped while this is set,
     * and compared by text when a winner connects.
     */
    private var explainedRule: KLRule? = null
    /**
     * Set after an IPv4 substitution in rule mode, so the rule that is matched again is recorded
     * without a second rule notification.
     */
    private var routeRerecordedQuietly = false
    /**
     * The time of the last traffic-driven or explicit push, used to limit traffic pushes to one
     * per second.
     */
    private var lastTrafficRecordPushTime: Float = 0f
    /**
     * The snapshot taken at finalization; finalRecordWithEndId builds on it.
     */
    private var finalRecordSnapshot: KLTunnelRecord? = null
    /**
     * Set once, under the lock, by finalizeCloseFromAnyQueue. Being volatile, it is also read
     * without the lock in quick early-return checks.
     */
    @Volatile private var closeFinalized = false
    /**
     * Group-to-member choices of the first opened route, replaced by the winner's choices when it
     * connects.
     */
    @Volatile var routeGroupChoices: Map<String, String> = emptyMap()
    /**
     * Makes only the first opened route set routeGroupChoices and chainPath; an IPv4 substitution
     * in rule mode resets it.
     */
    private var routeRecorded = false
    /**
     * When the first candidate was published. It is used to measure how long dials went unanswered
     * and as the start of the protect-refusal lookback.
     */
    private var firstDialTime: Float? = null
    /**
     * Set once client bytes reach an adapter. After that, late candidates are discarded, backups
     * are cleaned up, the silent-client request is skipped, and losing the active adapter closes
     * the tunnel instead of promoting a backup.
     */
    private var hasForwardedClientData = false
    /**
     * Keeps closeOnQueue from disconnecting the proxy socket while it writes its dial-failure
     * reply.
     */
    @Volatile private var inboundAnsweringDialFailure = false
    /**
     * Set when a direct candidate had no address and was the last session. The final close reason
     * then becomes ResolveFail instead of AdapterFail.
     */
    @Volatile private var directDialHadNoAddress = false
    /**
     * True when the constructor could not get a cleanup reservation. Such a tunnel is detached
     * from its proxy socket, is not registered with the timer, and keeps record id -1.
     */
    @Volatile internal var cleanupAdmissionFailed = false
        private set

    /**
     * Initialize the tunnel with a proxy socket and the delegate to handle the events.
     *
     * @param socket The proxy socket.
     * @param delegate The object to handle the event.
     */
    constructor(socket: KLProxySocket, delegate: KLTunnelDelegate) : this() {
        // The delegate is set before tracking so that no callback is lost, and is unset on failure
        // so the proxy socket's callbacks stop reaching a tunnel that never admitted it.
        this.proxySocket = socket
        this.delegate = delegate
        this.proxySocket.delegate = this
        if (!trackSocket(socket)) {
            this.proxySocket.delegate = null
            cleanupAdmissionFailed = true
            return
        }

        // Timer registration and record setup happen only after admission succeeded; finalization
        // unregisters the timer.
        this.lastActiveTime = KLTimerManager.getTime()
        KLTimerManager.register(this)
        this.record.id = socket.tunnelId ?: -1
        this.record.proxyRecord = socket.record
        this.record.tStart = KLTimerManager.getTime()
    }

    /**
     * Collects the sessions from the candidate routes first, then the optimistic DNS sessions, and
     * drops repeats by identity while keeping the first-seen order.
     */
    private fun candidateSessions(): List<KLConnectSession> {
        val seen = Collections.newSetFromMap(IdentityHashMap<KLConnectSession, Boolean>())
        val result = mutableListOf<KLConnectSession>()
        candidateRoutes.keys.mapNotNull { it.session }
            .plus(sessions)
            .forEach { candidateSession ->
                if (seen.add(candidateSession)) {
                    result.add(candidateSession)
                }
            }
        return result
    }

    /**
     * Runs on the cleanup coordinator. Each pass claims the outstanding work under the lock and
     * marks it completed before doing it, so a request that arrives mid-pass is taken by the next
     * pass instead of by a second task. When nothing is left, taskQueued is cleared and, if the
     * socket was untracked meanwhile, the reservation held back by untrackSocket is released here.
     */
    private fun drainSocketCleanup(socket: KLSocket, state: SocketCleanupState) {
        while (true) {
            val work: SocketCleanupWork?
            val completedReservation: KLTunnelCleanupCoordinator.Reservation?
            synchronized(this) {
                // Force outranks graceful. For example, graceful done and then force requested
                // runs the force; force done and then graceful requested runs nothing.
                val forceWork = state.forceRequested && !state.forceCompleted
                val gracefulWork = !forceWork && state.gracefulRequested &&
                    !state.gracefulCompleted && !state.forceCompleted
                val discardWork = state.discardRequested && !state.discardCompleted
                if (!forceWork && !gracefulWork && !discardWork) {
                    state.taskQueued = false
                    work = null
                    completedReservation = if (state.untracked) {
                        val completed = state.reservation
                        state.reservation = null
                        completed
                    } else {
                        null
                    }
                } else {
                    if (forceWork) {
                        state.forceCompleted = true
                    }
                    if (gracefulWork) {
                        state.gracefulCompleted = true
                    }
                    if (discardWork) {
                        state.discardCompleted = true
                    }
                    work = SocketCleanupWork(
                        force = forceWork,
                        graceful = gracefulWork,
                        discard = discardWork,
                    )
                    completedReservation = null
                }
            }

            // The reservation is released outside the lock, after the last pass found no work.
            if (work == null) {
                completedReservation?.release()
                return
            }

            try {
                if (work.discard) {
                    // The delegate is detached first, so a discarded socket's disconnect does not
                    // call back into this tunnel.
                    socket.delegate = null
                }
                if (work.force) {
                    forceDisconnectTrackedSocket(socket)
                } else if (work.graceful && !socket.isDisconnected()) {
                    // A graceful close may still need queued data to drain.
                    socket.disconnect()
                }
            } catch (throwable: Throwable) {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "[TUNNEL] cleanup failed for ${socket.name}: $throwable" },
                        KLLogLevel.Warning,
                    )
                }
                // Only ThreadDeath propagates; any other failure is logged, the finally block
                // still runs, and the loop goes on to the next pass.
                if (throwable is ThreadDeath) {
                    throw throwable
                }
            } finally {
                // Untracking runs even when disconnect threw. Because taskQueued is still true at
                // this point, untrackSocket leaves the reservation for the end of the loop.
                if (work.discard) {
                    untrackSocket(socket)
                }
                // Each disconnect may have completed the last open side, so the finalize check is
                // queued again.
                if (work.force || work.graceful) {
                    // Re-check on the tunnel queue whether the tunnel can be finalized now.
                    tunnelQueue.dispatch {
                        checkStatus()
                    }
                }
            }
        }
    }

    /**
     * Records the requested cleanup for a socket and queues one drain task for it.
     */
    private fun enqueueSocketCleanup(socket: KLSocket, force: Boolean, discard: Boolean) {
        // A socket that is already disconnected needs no drain; it is untracked at once, and
        // detached first when a discard was asked for.
        if (socket.isDisconnected()) {
            if (discard) {
                socket.delegate = null
            }
            untrackSocket(socket)
            return
        }
        // Requests are merged into the flags: force always sets its flag, and graceful is recorded
        // only when no force was requested.
        val state = synchronized(this) {
            val state = socketCleanupStates.getOrPut(socket) { SocketCleanupState() }
            if (force) {
                state.forceRequested = true
            } else if (!state.forceRequested) {
                state.gracefulRequested = true
            }
            if (discard) {
                state.discardRequested = true
            }
            // No more than one drain task is queued per socket. A queued task will see the new
            // flags, and nothing is queued when every requested kind is already complete.
            if (state.taskQueued || cleanupSatisfied(state)) {
                return
            }
            state.taskQueued = true
            state
        }
        KLTunnelCleanupCoordinator.dispatch { drainSocketCleanup(socket, state) }
    }

    /**
     * Finalizes tunnel record state after all required socket cleanup has been handed off.
     */
    private fun finalizeCloseFromAnyQueue() {
        // The first caller wins under the lock; the others return. Speeds are overwritten with
        // lifetime averages, for example rx 10,000,000 bytes over tStart 10 to tEnd 20 gives
        // rxSpeed 1,000,000. A zero or negative duration keeps the last per-second values.
        val sockets: List<KLSocket>
        val delegateToNotify: KLTunnelDelegate?
        val snapshot: KLTunnelRecord
        synchronized(this) {
            if (closeFinalized) {
                return
            }
            closeFinalized = true
            isCancelled = true
            record.tEnd = KLTimerManager.getTime()
            record.status = KLTunnelStatus.Closed
            if (record.tEnd != null && record.tStart != null) {
                val duration = record.tEnd!! - record.tStart!!
                if (duration > 0) {
                    record.rxSpeed = (record.rx / duration).toLong()
                    record.txSpeed = (record.tx / duration).toLong()
                }
            }
            // proxyRecord is refreshed so the final snapshot carries the proxy socket's latest
            // record.
            record.proxyRecord = proxySocket.record
            sockets = trackedSockets.toList()
            adapterSockets.clear()
            pendingProxyUpload.clear()
            // The snapshot is taken under the lock so it cannot mix states; finalRecordWithEndId
            // later builds on it.
            snapshot = record.snapshot()
            finalRecordSnapshot = snapshot
            delegateToNotify = delegate
        }
        // Both timers are cancelled after closeFinalized is set, so a timer that fires in between
        // only finds a finalized tunnel.
        cancelAdapterSelectTimeout()
        cancelCloseFinalize()
        KLTimerManager.unregister(this)
        // With a delegate, the delegate receives the closed tunnel and no snapshot is pushed here;
        // without one, the final snapshot goes straight to the push coordinator. The delegate is
        // cleared only if it was not replaced during the call.
        if (delegateToNotify != null) {
            delegateToNotify.tunnelDidClosed(this)
            synchronized(this) {
                if (delegate === delegateToNotify) {
                    delegate = null
                }
            }
        } else {
            pushTunnelRecordSnapshot(snapshot)
        }
        // Every socket that was still tracked is force-discarded after the notification.
        for (socket in sockets) {
            discardTrackedSocketAsync(socket)
        }
        // The queue is shut down last, after all socket cleanup has been handed to the
        // coordinator.
        tunnelQueue.shutdown()
    }

    /**
     * Flush pending data.
     *
     * Flush the pending data while ensuring the ordering of data sent.
     */
    private fun flushPendingProxyUpload() {
        // Without an elected adapter this does nothing, and the buffered chunks wait for the next
        // call.
        val active = adapterSocket ?: return
        if (!pendingProxyUpload.isEmpty()) {
            // The first flush with data counts as forwarding client data, so the backups are
            // discarded right then; the flag makes this happen only once.
            val shouldCleanupBackups = synchronized(this) {
                if (hasForwardedClientData) {
                    false
                } else {
                    hasForwardedClientData = true
                    true
                }
            }
            if (shouldCleanupBackups) {
                cleanupBackupAdapters()
            }
        }
        // Chunks go out in arrival order and without a completion callback.
        while (!pendingProxyUpload.isEmpty()) {
            active.write(pendingProxyUpload.removeFirst(), null)
        }
    }

    /**
     * Applies the rule explanation to the tunnel record.
     */
    private fun applyRuleExplanation(
        rule: KLRule,
        currentSession: KLConnectSession,
        matchSource: String? = null,
        save: Boolean = true,
    ) {
        // The source comes from the explicit argument first, then the rule's own match source,
        // then "normal".
        val source = matchSource ?: rule.matchSource ?: "normal"
        val matchedRule = rule.toString()
        val matchedType = diagnosticName(rule.type)
        val sourceName = rule.ruleSetSource.orEmpty()
        val scriptResult = rule.scriptRuleResult ?: "none"
        val policyName = rule.direction
        val dnsSource = currentSession.dnsSource
        val dnsCacheHit = currentSession.dnsCacheHit
        val id: Int
        // The record is written only while the tunnel is open; a closed tunnel still reaches none
        // of the steps below, the log included.
        synchronized(this) {
            if (closeFinalized || isCancelled) {
                return
            }
            record.ruleMatchSource = source
            record.matchedRuleString = matchedRule
            record.matchedRuleType = matchedType
            record.ruleSetSource = sourceName
            record.scriptRuleResult = scriptResult
            record.ruleInfo = matchedRule
            record.selectedPolicyName = policyName
            // An earlier DNS source is kept when the session has none.
            record.dnsSource = dnsSource ?: record.dnsSource
            record.dnsCacheHit = dnsCacheHit
            id = record.id
        }
        if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "[TUNNEL] rule id=$id match=$source type=$matchedType rule=$matchedRule " +
                    "policy=$policyName dns=$dnsSource cacheHit=$dnsCacheHit"
            }, KLLogLevel.Developer)
        }
        // Callers pass save = false when a winner's rule is explained again or when a rule is
        // re-recorded quietly, so each notification fires once.
        if (save && !rule.notificationText.isNullOrEmpty()) {
            KLReportManager.recordRuleNotification(rule, currentSession)
        }
    }

    /**
     * Returns the configuration keyword of a rule type for diagnostics.
     */
    private fun diagnosticName(type: KLRuleType): String {
        // The keyword is stored as matchedRuleType. Because the when over the enum is an
        // expression, a new rule type needs a branch here before the code compiles.
        return when (type) {
            KLRuleType.Domain -> "DOMAIN"
            KLRuleType.DomainSuffix -> "DOMAIN-SUFFIX"
            KLRuleType.DomainKeyword -> "DOMAIN-KEYWORD"
            KLRuleType.IPCIDR -> "IP-CIDR"
            KLRuleType.GEOIP -> "GEOIP"
            KLRuleType.UserAgent -> "USER-AGENT"
            KLRuleType.URLRegex -> "URL-REGEX"
            KLRuleType.ProcessName -> "PROCESS-NAME"
            KLRuleType.DestPort -> "DEST-PORT"
            KLRuleType.SRCIP -> "SRC-IP"
            KLRuleType.InPort -> "IN-PORT"
            KLRuleType.RuleSet -> "RULE-SET"
            KLRuleType.DomainSet -> "DOMAIN-SET"
            KLRuleType.SRCPort -> "SRC-PORT"
            KLRuleType.DomainWildcard -> "DOMAIN-WILDCARD"
            KLRuleType.DomainRegex -> "DOMAIN-REGEX"
            KLRuleType.ProcessPath -> "PROCESS-PATH"
            KLRuleType.Protocol -> "PROTOCOL"
            KLRuleType.AND -> "AND"
            KLRuleType.OR -> "OR"
            KLRuleType.NOT -> "NOT"
            KLRuleType.IPASN -> "IP-ASN"
            KLRuleType.Subnet -> "SUBNET"
            KLRuleType.ProcessNameRegex -> "PROCESS-NAME-REGEX"
            KLRuleType.HostnameType -> "HOSTNAME-TYPE"
            KLRuleType.InType -> "IN-TYPE"
            KLRuleType.InUser -> "IN-USER"
            KLRuleType.InName -> "IN-NAME"
            KLRuleType.Script -> "SCRIPT"
            KLRuleType.Final -> "FINAL"
            KLRuleType.Unknown -> "UNKNOWN"
        }
    }

    /**
     * Records the route of the candidate that won the adapter race.
     */
    private fun applyWinningRoute(route: CandidateRoute, connectedSession: KLConnectSession?) {
        // The winner's group choices are published even when the tunnel is already closing; only
        // the record writes below are skipped.
        routeGroupChoices = route.groupChoices
        synchronized(this) {
            if (closeFinalized || isCancelled) {
                return
            }
            record.chainPath = route.chainPath
        }
        val rule = route.rule ?: return
        val explained = explainedRule
        // Rules are compared by their text, so a winner whose rule prints the same as the one
        // already explained is not recorded again.
        if (explained != null && explained.toString() == rule.toString()) {
            return
        }
        // Falls back to the tunnel's session; with neither session there is nothing to explain
        // against.
        val targetSession = connectedSession ?: session ?: return
        applyRuleExplanation(rule, targetSession, save = false)
        explainedRule = rule
    }

    /**
     * True when every requested kind is complete, with a completed force also counting for a
     * graceful request. For example, graceful requested and force completed gives true; discard
     * requested but not completed gives false.
     */
    private fun cleanupSatisfied(state: SocketCleanupState): Boolean =
        (!state.forceRequested || state.forceCompleted) &&
            (!state.gracefulRequested || state.gracefulCompleted || state.forceCompleted) &&
            (!state.discardRequested || state.discardCompleted)

    /**
     * Cancels the pending close finalizer, if any.
     */
    private fun cancelCloseFinalize() {
        synchronized(this) {
            closeFinalizeBlock?.cancel(false)
            closeFinalizeBlock = null
        }
    }
    /**
     * Records nodeReached when the adapter reports that its server answered; callers use the
     * result to skip DNS blame.
     */
    private fun noteServerReached(adapterSocket: KLAdapterSocket): Boolean {
        if (!adapterSocket.serverWasReached()) {
            return false
        }
        record.nodeReached = true
        return true
    }
    /**
     * readySignal counts ready callbacks from the proxy and from adapters. The first adapter
     * signal makes the proxy reply to that adapter, and the second signal of any kind starts
     * forwarding. Any signal after that comes from a surplus candidate, which is discarded. For
     * example: adapter ready (1) leads to respondTo, proxy ready (2) leads to Forwarding, another
     * adapter (3) is discarded.
     */
    private fun didBecomeReadyToForwardOnQueue(socket: KLSocket) {
        val shouldDiscard: Boolean
        val shouldReadProxy: Boolean
        val shouldRespond: Boolean
        val readyAdapterSocket: KLAdapterSocket?
        val now = KLTimerManager.getTime()
        synchronized(this) {
            if (closeFinalized || isCancelled) {
                return
            }
            if (socket is KLProxySocket) {
                proxyReady = true
            }
            readySignal++
            if (readySignal > 2) {
                adapterSockets.remove(socket)
                readyAdapterSocket = null
                shouldDiscard = true
                shouldReadProxy = false
                shouldRespond = false
            } else if (readySignal == 2) {
                record.tProxyReady = now
                record.status = KLTunnelStatus.Forwarding
                val activeAdapter = adapterSocket
                // The negotiated protocol is copied only when it is not empty, so an earlier value
                // stays otherwise.
                activeAdapter?.negotiatedProxyProtocol
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { record.proxyProtocol = it }
                readyAdapterSocket = adapterSocket
                shouldDiscard = false
                shouldReadProxy = true
                shouldRespond = false
            } else {
                readyAdapterSocket = null
                shouldDiscard = false
                shouldReadProxy = false
                shouldRespond = socket is KLAdapterSocket
            }
        }
        lastActiveTime = now

        if (shouldDiscard) {
            discardTrackedSocketAsync(socket)
            return
        }
        if (shouldReadProxy) {
            // The flags are checked again between the steps because another thread may close the
            // tunnel while the proxy starts reading.
            if (closeFinalized || isCancelled) {
                return
            }
            proxySocket.readData()
            if (!closeFinalized && !isCancelled) {
                readyAdapterSocket?.readData()
                readyAdapterSocket?.let { scheduleSilentClientRequest(it) }
            }
            return
        }
        if (shouldRespond && socket is KLAdapterSocket) {
            val preparedAdapter = socket
            // A muxed adapter with a pool key is registered with the pool before the proxy
            // replies, and only while the tunnel is open.
            if (preparedAdapter is KLMuxedAdapterSocket && preparedAdapter.poolEndpointKey != null &&
                !closeFinalized && !isCancelled
            ) {
                KLConnectionPoolManager.registerPooledConnection(preparedAdapter)
            }
            if (retireSocketIfLifecycleEnded(preparedAdapter)) {
                return
            }
            pushTunnelRecord()
            if (!closeFinalized && !isCancelled) {
                proxySocket.respondTo(preparedAdapter)
            }
        }
    }

    private fun didConnectOnQueue(socket: KLSocket) {
        // Only adapter connects matter. The socket is added to connectedAdapters before the lock,
        // so later failure reporting skips it even if it loses the race.
        if (socket !is KLAdapterSocket) return

        connectedAdapters.add(socket)
        KLPathBlackholeDetector.noteOutboundConnectSuccess()
        if (KLAddressFamilyHealth.enabled) {
            // With settled = true, only a dial whose transport was answered is reported as
            // connected.
            dialledAddressOf(socket, settled = true)?.let { dialled ->
                KLAddressFamilyHealth.noteDialConnected(dialled.address, dialled.port)
            }
        }
        val now = KLTimerManager.getTime()
        val connectedSession = socket.session
        val connectedAddressReport: ((String) -> Unit)?
        val shouldDiscard: Boolean
        val isWinner: Boolean
        synchronized(this) {
            if (closeFinalized || isCancelled) {
                return
            }
            // Late connectors stay as backups while no client data has gone out, because the
            // active adapter may still be lost and then replaced.
            if (adapterSocket != null) {
                // A late candidate is only discarded once client data has been committed to the winner.
                shouldDiscard = hasForwardedClientData
                if (shouldDiscard) {
                    adapterSockets.remove(socket)
                }
                isWinner = false
                connectedAddressReport = null
            } else {
                // The first connector wins: it takes the DNS result callback, the record timings
                // and its session, and leaves the backup list.
                connectedAddressReport = resultBlock
                resultBlock = null
                record.tProxySelected = now
                record.tProxyReady = now
                record.policyName = socket.name
                socket.name?.let { record.selectedAdapterName = it }
                session = connectedSession
                record.ruleInfo = connectedSession?.applyRule.toString()
                record.ipAddr = connectedSession?.ipAddress
                adapterSocket = socket
                adapterSockets.remove(socket)
                dialledAddressReport = connectedAddressReport
                // A reject adapter still wins the race, but the close reason records the reject.
                if (socket is KLRejectAdapterSocket) {
                    record.closeReason = KLTunnelCloseReason.RejectPolicy
                }
                shouldDiscard = false
                isWinner = true
            }
        }

        if (shouldDiscard) {
            discardTrackedSocketAsync(socket)
            return
        }

        if (isWinner) {
            // The winner's route is applied and the routes of the other candidates are dropped.
            val winningRoute = candidateRoutes.remove(socket)
            if (winningRoute != null) {
                applyWinningRoute(winningRoute, connectedSession)
            }
            candidateRoutes.clear()
            lastActiveTime = now
            // The selection deadline no longer applies once an adapter has been elected.
            cancelAdapterSelectTimeout()
            if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[TUNNEL] connected session=${connectedSession} socket=${socket.name}" },
                    KLLogLevel.Verbose,
                )
            }
            // The lifecycle is checked again around each step because a close can arrive while
            // reporting or starting the adapter; a retired winner is discarded.
            if (retireSocketIfLifecycleEnded(socket)) {
                return
            }
            reportDialledAddress(socket, connectedAddressReport)
            if (retireSocketIfLifecycleEnded(socket)) {
                return
            }
            socket.startAdapter()
            if (retireSocketIfLifecycleEnded(socket)) {
                return
            }
            // Client bytes buffered before the election are written only after startAdapter.
            flushPendingProxyUpload()
            pushTunnelRecord()
        }
    }

    /**
     * The socket leaves the backup list under the lock first, so promotion cannot pick a socket
     * that is being discarded.
     */
    private fun discardTrackedSocketAsync(socket: KLSocket) {
        synchronized(this) {
            adapterSockets.remove(socket)
        }
        enqueueSocketCleanup(socket, force = true, discard = true)
    }

    /**
     * A socket is about to become disconnected
     *
     * @param socket The socket which is about to close
     */
    private fun didDisconnectOnQueue(socket: KLSocket) {
        // Asked for every adapter disconnect when the inbound side is an HTTP proxy. When true,
        // losing the active adapter after data has flowed does not close the tunnel here.
        val remoteDidDisconnectBeforeTunnelClose = socket is KLAdapterSocket &&
            (proxySocket as? KLHTTPProxySocket)?.remoteDidDisconnectBeforeTunnelClose() == true
        // The TUN variant applies only while the tunnel is open and the disconnecting adapter is
        // the active one; when true, that disconnect only triggers a status check.
        val activeRemoteDidDisconnectBeforeTunnelClose = socket is KLAdapterSocket &&
            synchronized(this) {
                !closeFinalized && !isCancelled && adapterSocket === socket
            } &&
            (proxySocket as? KLTunProxySocket)?.remoteDidDisconnectBeforeTunnelClose() == true
        val selectedAdapterName: String
        val disconnectedPolicyName: String?
        val disconnectedAdapterName: String?
        var backupsToAbandon = emptyList<KLAdapterSocket>()
        var candidateUnansweredSeconds = 0.0
        val dialUnanswered: Boolean
        val allCandidatesFailed: Boolean
        val shouldCheckStatus: Boolean
        val shouldPromoteBackup: Boolean
        synchronized(this) {
            if (closeFinalized) {
                return
            }
            selectedAdapterName = record.selectedAdapterName
            disconnectedPolicyName = record.selectedPolicyName
            disconnectedAdapterName = adapterSocket?.let { it.name ?: "" }
            val candidateDialStartedAt = firstDialTime
            // This measures an abandoned dial: the client side disconnected while candidates were
            // still dialling and none had been elected. tProxySelected defaults to -1 when it is
            // unset. The elapsed time is clamped at zero, and every remaining candidate is noted
            // as abandoned.
            if (socket is KLProxySocket &&
                adapterSocket == null &&
                adapterSockets.isNotEmpty() &&
                candidateDialStartedAt != null &&
                (record.tProxySelected ?: -1f) < 0f
            ) {
                candidateUnansweredSeconds =
                    (KLTimerManager.getTime() - candidateDialStartedAt)
                        .coerceAtLeast(0f)
                        .toDouble()
                backupsToAbandon = adapterSockets.toList()
            }
            // The socket is untracked first; its reservation is released now or when its cleanup
            // drain ends.
            untrackSocket(socket)
            // Once cancelled, a disconnect only drives the finalize check.
            if (isCancelled) {
                dialUnanswered = false
                allCandidatesFailed = false
                shouldCheckStatus = true
                shouldPromoteBackup = false
            } else if (socket is KLAdapterSocket) {
                dialUnanswered = adapterSocket == null
                adapterSockets.remove(socket)

                // The tunnel fails only when the last candidate goes. For example, with three
                // optimistic candidates the first two failures only check status, and the third
                // goes through the dial-failure path.
                if (adapterSocket == null) {
                    allCandidatesFailed = adapterSockets.isEmpty()
                    shouldCheckStatus = true
                    shouldPromoteBackup = false
                } else if (adapterSocket === socket && !activeRemoteDidDisconnectBeforeTunnelClose) {
                    if (!hasForwardedClientData) {
                        record.appendNotice("Selected adapter disconnected before request payload was forwarded.")
                        adapterSocket = null
                        record.tProxyReady = null
                        record.status = KLTunnelStatus.WaitingTobeReady
                        readySignal = if (proxyReady) 1 else 0
                        allCandidatesFailed = false
                        shouldCheckStatus = false
                        shouldPromoteBackup = true
                    } else {
                        allCandidatesFailed = false
                        shouldCheckStatus = remoteDidDisconnectBeforeTunnelClose
                        shouldPromoteBackup = false
                    }
                } else {
                    allCandidatesFailed = false
                    shouldCheckStatus = true
                    shouldPromoteBackup = false
                }
            } else {
                // A proxy-side disconnect falls through to the close below.
                dialUnanswered = false
                allCandidatesFailed = false
                shouldCheckStatus = false
                shouldPromoteBackup = false
            }
        }

        // Failure reporting happens outside the lock; it skips sockets that ever connected.
        if (dialUnanswered) {
            reportUnreachableAddress(socket)
            noteDialFailed(
                socket,
                if (socket is KLAdapterSocket) socket.lastCloseError else null,
            )
        }
        backupsToAbandon.forEach { candidate ->
            noteDialAbandoned(candidate, candidateUnansweredSeconds)
        }

        // The error and the adapter name used for the log come from the last failing candidate, or
        // from the record's selected name when that socket has none.
        if (allCandidatesFailed) {
            val adapterErr = (socket as? KLAdapterSocket)?.lastCloseError
            val adapterMessage =
                socket.name
                    ?.takeIf { it.isNotEmpty() }
                    ?: selectedAdapterName
            // An offline refusal is logged quietly: every dial fails the same way while offline.
            val wentOffline = dialRefusedByOffline(socket)
            if (wentOffline) {
                if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { forceCloseLogMessage(adapterMessage, disconnectedPolicyName, adapterErr) },
                        KLLogLevel.Developer,
                    )
                }
            } else {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { forceCloseLogMessage(adapterMessage, disconnectedPolicyName, adapterErr) },
                        KLLogLevel.Warning,
                    )
                }
            }
            // The protect refusal is read from the socket's error or, without one, from the
            // refusals seen since the first dial.
            if (dialRefusedByProtect(socket)) {
                record.dialRefusedByProtect = true
                record.appendNotice(
                    "The dial was not made: its socket could not be kept out " +
                        "of the TUN (protect refused).",
                )
            }
            if (wentOffline) {
                record.dialRefusedByOffline = true
                record.appendNotice("The dial was not made: there is no network.")
            }
            // The reason is ResolveFail only when a direct candidate had no address to dial.
            closeAfterDialFailure(
                adapterErr,
                if (directDialHadNoAddress) {
                    KLTunnelCloseReason.ResolveFail
                } else {
                    KLTunnelCloseReason.AdapterFail
                },
            )
            return
        }

        // A status check covers cancelled tunnels, non-final candidate failures and the
        // remote-disconnect cases; none of these close the tunnel here.
        if (shouldCheckStatus) {
            checkStatus()
            return
        }

        if (shouldPromoteBackup) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[TUNNEL] selected adapter of tunnel ${record.id} disconnected, promoting backup adapter" },
                    KLLogLevel.Warning,
                )
            }
            // A backup that is already established takes over without a new dial.
            if (promoteBackupAdapterIfPossible()) {
                return
            }

            // While other backups are still dialling, the tunnel waits for them under the 35 s
            // selection deadline.
            val shouldWaitForBackupSelection = synchronized(this) {
                !closeFinalized && !isCancelled && adapterSockets.isNotEmpty()
            }
            if (shouldWaitForBackupSelection) {
                scheduleAdapterSelectTimeoutIfNeeded()
                return
            }
            // With an HTTP remote disconnect and no backup left, the tunnel is not closed here.
            if (remoteDidDisconnectBeforeTunnelClose) {
                return
            }
        }

        val shouldClose = synchronized(this) {
            if (!closeFinalized && !isCancelled) {
                // Preserve a close reason that was already recorded.
                if (record.closeReason == KLTunnelCloseReason.Unknown) {
                    // The measured duration is stored, and the notice is added only from 10 s on.
                    // For example, 12.4 s gives "12s" in the notice and "12.4s" in the log.
                    if (candidateUnansweredSeconds > 0) {
                        record.dialUnansweredSeconds = candidateUnansweredSeconds
                        if (candidateUnansweredSeconds >= 10.0) {
                            val adapter = selectedAdapterName.ifEmpty { "the adapter" }
                            record.appendNotice(
                                "The client gave up after the dial to $adapter went " +
                                    "unanswered for ${String.format(Locale.ROOT, "%.0f", candidateUnansweredSeconds)}s.",
                            )
                        }
                    }
                    // With no client bytes forwarded, the reason stays Unknown. Otherwise a
                    // proxy-socket disconnect sets Server and an adapter disconnect sets Proxy.
                    if (!hasForwardedClientData) {
                        record.appendNotice("Closed before any client payload was forwarded.")
                    } else if (socket is KLProxySocket) {
                        record.closeReason = KLTunnelCloseReason.Server
                    } else if (socket is KLAdapterSocket) {
                        record.closeReason = KLTunnelCloseReason.Proxy
                    }
                }
                true
            } else {
                false
            }
        }
        if (shouldClose) {
            // An adapter that closed with an error makes the proxy socket prepare an error close
            // before the graceful close.
            if (socket is KLAdapterSocket && socket.lastCloseError != null) {
                runCatching { proxySocket.prepareErrorClose() }
            }
            val logDetails =
                if (disconnectedAdapterName == null && candidateUnansweredSeconds > 0) {
                    val adapter =
                        selectedAdapterName
                            .ifEmpty { null }
                            ?.let { KLLogManager.boundedString(it, 96) }
                            ?: "none"
                    "none dialled=$adapter unanswered=" +
                        "${String.format(Locale.ROOT, "%.1f", candidateUnansweredSeconds)}s"
                } else {
                    record.selectedAdapterName.ifEmpty { "none" }
                }
            // Long unanswered dials (10 s or more) are logged as warnings; every other disconnect
            // is logged at developer level.
            if (candidateUnansweredSeconds >= 10.0) {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ disconnectLogMessage(socket, logDetails) }, KLLogLevel.Warning)
                }
            } else {
                if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ disconnectLogMessage(socket, logDetails) }, KLLogLevel.Developer)
                }
            }
            close()
        }
        // Checking status after close lets the tunnel finalize at once when both sides are already
        // down.
        checkStatus()
    }

    private fun didForwardClientDataOnQueue() {
        // didForwardClientData already set the flag on the caller's thread, so this only discards
        // the backups.
        cleanupBackupAdapters()
    }

    private fun didReadOnQueue(data: ByteArray, socket: KLSocket) {
        if (closeFinalized || isCancelled) {
            return
        }
        // Empty reads do not count as activity and are not forwarded.
        if (data.isEmpty()) {
            return
        }
        lastActiveTime = KLTimerManager.getTime()
        if (socket is KLProxySocket) {
            if (KLLogLevel.Developing.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[TUNNEL] proxy read" }, KLLogLevel.Developing)
            }
            if (adapterSocket == null) {
                // No adapter yet: keep the client data until one connects.
                if (pendingProxyUpload.size >= MAX_PENDING_PROXY_UPLOAD_CHUNKS) {
                    if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller(
                            {
                                "[TUNNEL] pending upload overflow: ${data.size} bytes with " +
                                    "${pendingProxyUpload.size} chunks buffered"
                            },
                            KLLogLevel.Warning,
                        )
                    }
                    forceClose(KLTunnelCloseReason.Proxy)
                    return
                }
                pendingProxyUpload.addLast(data.copyOf())
                if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "[TUNNEL] buffered upload of ${data.size} bytes (${pendingProxyUpload.size} chunks)" },
                        KLLogLevel.Developer,
                    )
                }
                return
            }
            // Dumping is skipped while the proxy socket is intercepting the traffic itself.
            if (!proxySocket.isMitmActive && KLDumpManager.shouldDumpData(record)) {
                record.proxyRecord?.hasSend = true
                KLDumpManager.appendSendData(data, record.id)
            }
            // The first client bytes sent to an adapter discard the backups, once.
            val shouldCleanupBackups = synchronized(this) {
                if (!hasForwardedClientData) {
                    hasForwardedClientData = true
                    true
                } else {
                    false
                }
            }
            if (shouldCleanupBackups) {
                cleanupBackupAdapters()
            }
            adapterSocket?.write(data, null)
        } else if (socket is KLAdapterSocket) {
            if (KLLogLevel.Developing.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[TUNNEL] adapter read" }, KLLogLevel.Developing)
            }
            if (!proxySocket.isMitmActive && KLDumpManager.shouldDumpData(record)) {
                record.proxyRecord?.hasReceive = true
                KLDumpManager.appendReceiveData(data, record.id)
            }
            // With a TUN proxy, the next adapter read is issued at once only when the download
            // read-ahead was accepted and the TUN socket is open. Otherwise, and for every other
            // proxy type, reading resumes from didWriteOnQueue once the proxy finishes writing.
            val tcpProxySocket = proxySocket as? KLTunProxySocket
            val acceptedDownloadReadAhead =
                tcpProxySocket?.reserveDownloadReadAhead(data.size) == true
            proxySocket.write(data, null)
            // Keep reading only while the download read-ahead was accepted and the TUN side is open.
            if (acceptedDownloadReadAhead && tcpProxySocket != null) {
                val localTun = tcpProxySocket.tunSocket
                if (localTun != null && !localTun.isClosed) {
                    socket.readData()
                }
            }
        }
    }

    /**
     * True when the tunnel is cancelled or finalized, in which case the socket is dropped from the
     * backups and discarded; callers stop their current step on true.
     */
    private fun retireSocketIfLifecycleEnded(socket: KLSocket): Boolean {
        val lifecycleEnded = synchronized(this) {
            (closeFinalized || isCancelled).also {
                if (it) {
                    adapterSockets.remove(socket)
                }
            }
        }
        if (lifecycleEnded) {
            discardTrackedSocketAsync(socket)
        }
        return lifecycleEnded
    }
    private fun scheduleSilentClientRequest(socket: KLAdapterSocket) {
        // A delay of zero or less turns the silent-client request off for this adapter.
        val delay = socket.silentClientRequestDelayMillis()
        if (delay <= 0L) {
            return
        }
        // The timer holds only a weak reference, so a pending request does not keep the socket
        // alive. The future is not kept, so close does not cancel it; the run-time check decides
        // instead.
        val weakSocket = WeakReference(socket)
        timeoutScheduler.schedule(
            Runnable {
                tunnelQueue.dispatch { sendSilentClientRequestOnQueue(weakSocket) }
            },
            delay,
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Routes a received connect session on the tunnel queue.
     */
    private fun didReceiveOnQueue(session: KLConnectSession) {
        // Host and port are recorded only while the tunnel is open; a closed tunnel ignores the
        // session.
        val now = KLTimerManager.getTime()
        val accepted = synchronized(this) {
            if (!closeFinalized && !isCancelled) {
                record.status = KLTunnelStatus.WaitingTobeReady
                record.tServerReady = now
                record.host = session.host
                record.port = session.port
                true
            } else {
                false
            }
        }
        if (!accepted) {
            return
        }
        pushTunnelRecord()
        // The push may have overlapped with a close, so the flags are read again before routing.
        val ended = synchronized(this) {
            closeFinalized || isCancelled
        }
        if (ended) {
            return
        }
        lastActiveTime = now
        // A session answered locally needs no adapter.
        if (session.answeredLocally) {
            return
        }
        when (KLPolicyManager.outboundMode) {
            // Direct mode always resolves the name first and then dials through the direct
            // factory.
            KLOutboundMode.Direct -> {
                record.outboundMode = "DIRECT MODE"
                record.ruleMatchSource = "direct-mode"
                record.selectedPolicyName = "DIRECT"
                record.tRuleFound = KLTimerManager.getTime()
                resolveSession(session, KLDirectAdapterFactory)
            }
            // Proxy mode picks the group member now. DNS runs only when that member is direct; any
            // other member is dialled with the name, and resolution is marked as skipped.
            KLOutboundMode.Proxy -> {
                record.outboundMode = "PROXY MODE"
                record.ruleMatchSource = "proxy-mode"
                record.tRuleFound = KLTimerManager.getTime()
                val policyFactory = KLPolicyManager.selectPolicyFactory
                if (policyFactory == null) {
                    if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller(
                            { "[TUNNEL] proxy mode without policy for ${session.host}" },
                            KLLogLevel.Warning,
                        )
                    }
                    record.appendNotice("Proxy mode: no proxy policy is configured.")
                    forceClose(KLTunnelCloseReason.AdapterFail)
                    return
                }
                record.selectedPolicyName = policyFactory.name ?: ""
                val member = chooseMember(policyFactory, session.host)
                preselectedApplyFactory = member
                if (member === KLDirectAdapterFactory) {
                    resolveSession(session, policyFactory)
                } else {
                    if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "[TUNNEL] resolution skipped for proxy" }, KLLogLevel.Developer)
                    }
                    noteResolutionSkipped(session)
                    record.tDNSResolved = KLTimerManager.getTime()
                    this.session = session
                    openAdapterForSession(session, policyFactory)
                }
            }
            // For an IP destination, the full rule list, final rule included, is matched at once.
            // For a name, the final rule is left out; with no match, the name is resolved and the
            // full list is matched later in openAdapterForSessionOnQueue, when an address is
            // known.
            KLOutboundMode.Rule -> {
                record.outboundMode = "RULE MODE"
                if (session.oriIsIP) {
                    if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "[TUNNEL] origin IP rule" }, KLLogLevel.Developer)
                    }
                    // The destination IP is its own resolved address, marked as coming from the
                    // destination.
                    session.ipAddress = session.host
                    session.ipAddressFromDestination = true
                    record.ipAddr = session.ipAddress
                    updateDNSDiagnostics(session, "origin-ip", fromCache = false)
                    record.tDNSResolved = KLTimerManager.getTime()
                    val rule = KLRuleManager.ruleOf(session)
                    record.tRuleFound = KLTimerManager.getTime()
                    session.applyRule = rule
                    applyRuleExplanation(rule, session)
                    openAdapterForSession(session, rule.directionFactory ?: KLDirectAdapterFactory)
                } else {
                    val rule = KLRuleManager.ruleNoFinalOf(session)
                    if (rule != null) {
                        record.tRuleFound = KLTimerManager.getTime()
                        session.applyRule = rule
                        applyRuleExplanation(rule, session)
                        val member = rule.directionFactory?.let { chooseMember(it, session.host) }
                            ?: KLDirectAdapterFactory
                        preselectedApplyFactory = member
                        if (member === KLDirectAdapterFactory) {
                            // The rule's group factory is passed on; openAdapterForSessionOnQueue
                            // then uses the member already preselected.
                            resolveSession(session, rule.directionFactory ?: member)
                        } else {
                            if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                                KLLogManager.logSection != KLLogSection.None.mask
                            ) {
                                KLLogManager.logFromCaller({ "[TUNNEL] rule resolution skipped" }, KLLogLevel.Developer)
                            }
                            noteResolutionSkipped(session)
                            record.tDNSResolved = KLTimerManager.getTime()
                            this.session = session
                            openAdapterForSession(session, rule.directionFactory ?: KLDirectAdapterFactory)
                        }
                    } else {
                        // No rule matched without the final rule, so resolution runs with no
                        // policy and the rule is matched once an address is known.
                        resolveSession(session, null)
                    }
                }
            }
        }
    }

    /**
     * Runs a socket write callback on the tunnel queue.
     */
    private fun didWriteOnQueue(socket: KLSocket) {
        if (closeFinalized || isCancelled) {
            return
        }
        lastActiveTime = KLTimerManager.getTime()
        // A completed write on one side starts the next read on the other side, so each direction
        // reads only as fast as its writer drains.
        if (socket is KLProxySocket) {
            if (KLLogLevel.Developing.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[TUNNEL] proxy wrote" }, KLLogLevel.Developing)
            }
            adapterSocket?.readData()
        } else if (socket is KLAdapterSocket) {
            if (KLLogLevel.Developing.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[TUNNEL] adapter wrote" }, KLLogLevel.Developing)
            }
            proxySocket.readData()
        }
    }

    /**
     * Records bytes after a component has accepted responsibility for moving them.
     */
    override fun recordDataLength(length: Long, write: Boolean) {
        // Bytes are counted against the active adapter's name; without an active adapter nothing
        // is counted.
        val active = adapterSocket
        if (active == null) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[TUNNEL] data recorded without adapter" }, KLLogLevel.Warning)
            }
            return
        }
        val updated = synchronized(this) {
            if (closeFinalized) {
                return@synchronized false
            }
            if (write) {
                record.tx = record.tx + length
            } else {
                record.rx = record.rx + length
                // A received count marks the proxy record only while forwarding.
                if (record.status == KLTunnelStatus.Forwarding) {
                    record.proxyRecord?.hasReceive = true
                }
            }
            true
        }
        if (!updated) return
        if (write) {
            KLTrafficManager.INSTANCE.recordTx(length, active.name)
        } else {
            KLTrafficManager.INSTANCE.recordRx(length, active.name)
        }
        // Traffic pushes are limited to one per second by pushTunnelRecordForTraffic.
        pushTunnelRecordForTraffic()
    }

    /**
     * Records asynchronous proxy metadata once the record becomes available.
     */
    override fun didResolveProcessInfo(socket: KLSocket) {
        // Only the tunnel's own proxy socket triggers a push.
        if (socket !== proxySocket) {
            return
        }
        pushTunnelRecord()
    }

    /**
     * This and the socket callbacks below only dispatch onto the tunnel queue, so every event is
     * handled serially in the order it arrived.
     */
    override fun didBecomeReadyToForward(socket: KLSocket) {
        tunnelQueue.dispatch { didBecomeReadyToForwardOnQueue(socket) }
    }

    override fun didConnect(socket: KLSocket) {
        tunnelQueue.dispatch { didConnectOnQueue(socket) }
    }

    override fun didDisconnect(socket: KLSocket) {
        tunnelQueue.dispatch { didDisconnectOnQueue(socket) }
    }

    override fun didForwardClientData(socket: KLSocket) {
        if (socket is KLProxySocket) {
            // The flag is set on the caller's thread, so the first forward counts even before the
            // queued cleanup runs.
            val firstForward = synchronized(this) {
                if (!closeFinalized && !isCancelled && !hasForwardedClientData) {
                    hasForwardedClientData = true
                    true
                } else {
                    false
                }
            }
            if (firstForward) {
                tunnelQueue.dispatch { didForwardClientDataOnQueue() }
            }
        }
    }

    override fun didRead(data: ByteArray, socket: KLSocket) {
        tunnelQueue.dispatch { didReadOnQueue(data, socket) }
    }

    override fun didReceive(session: KLConnectSession, socket: KLSocket) {
        tunnelQueue.dispatch { didReceiveOnQueue(session) }
    }

    override fun didWrite(data: ByteArray?, socket: KLSocket) {
        tunnelQueue.dispatch { didWriteOnQueue(socket) }
    }

    /**
     * Updates speeds, closes idle tunnels and periodically pushes the record.
     */
    override fun onSecondPassed(time: Float) {
        // Read before the lock. Activity reported by the proxy socket itself can move
        // lastActiveTime forward, but never back.
        val relayedActivityTime = if (this::proxySocket.isInitialized) proxySocket.relayedActivityTime else null
        var timedOut = false
        var snapshot: KLTunnelRecord? = null
        synchronized(this) {
            if (isCancelled || closeFinalized || record.status == KLTunnelStatus.Closed ||
                record.status == KLTunnelStatus.Closing
            ) {
                return
            }
            if (relayedActivityTime != null && relayedActivityTime > lastActiveTime) {
                lastActiveTime = relayedActivityTime
            }
            // The speeds are per-tick deltas. For example, rx 5000 with lastRx 3000 gives rxSpeed
            // 2000.
            val wasMoving = record.rxSpeed != 0L || record.txSpeed != 0L
            record.rxSpeed = record.rx - record.lastRx
            record.txSpeed = record.tx - record.lastTx
            if (record.rxMaxSpeed < record.rxSpeed) {
                record.rxMaxSpeed = record.rxSpeed
            }
            if (record.txMaxSpeed < record.txSpeed) {
                record.txMaxSpeed = record.txSpeed
            }
            record.lastRx = record.rx
            record.lastTx = record.tx
            // For example, while forwarding with lastActiveTime 100, time 1001 is past 100 + 900,
            // so the tunnel times out; before forwarding the limit is 120 s.
            val timeout = if (record.status == KLTunnelStatus.Forwarding) KLTUNNELTCPIDLETIMEOUT else KLTUNNELTIMEOUT
            timedOut = lastActiveTime + timeout < time
            if (timedOut) {
                record.closeReason = KLTunnelCloseReason.Timeout
            }
            val moving = record.rxSpeed != 0L || record.txSpeed != 0L
            if (moving) {
                recordSentCount++
            }
            // A snapshot is pushed after 10 ticks with traffic (idle ticks are not counted) or on
            // the first idle tick after traffic.
            if (recordSentCount >= 10 || wasMoving && !moving) {
                recordSentCount = 0
                record.proxyRecord = proxySocket.record
                snapshot = record.snapshot()
            }
        }
        // forceClose runs outside the lock and keeps the Timeout reason already stored.
        if (timedOut) {
            forceClose(KLTunnelCloseReason.Timeout)
        }
        snapshot?.let { pushTunnelRecordSnapshot(it) }
    }

    /**
     * Schedules the adapter selection deadline when candidates are dialling and none was selected.
     */
    private fun scheduleAdapterSelectTimeoutIfNeeded() {
        // At most one deadline is pending, and it is set only while candidates are dialling and
        // none has been elected; it fires after 35 s.
        synchronized(this) {
            if (adapterSelectTimeoutBlock != null) {
                return
            }
            if (closeFinalized || isCancelled || adapterSocket != null || adapterSockets.isEmpty()) {
                return
            }
            adapterSelectTimeoutBlock = timeoutScheduler.schedule(
                Runnable {
                    // The deadline fires on the shared timer thread and hands the check to the
                    // tunnel queue.
                    tunnelQueue.dispatch {
                        adapterSelectTimedOut()
                    }
                },
                ADAPTER_SELECT_TIMEOUT_SECONDS.toLong(),
                TimeUnit.SECONDS,
            )
        }
    }

    /**
     * Closes the tunnel when no adapter was selected before the deadline.
     */
    private fun adapterSelectTimedOut() {
        // The conditions are checked again when the deadline fires, since a winner may have
        // connected since it was scheduled.
        val shouldClose = synchronized(this) {
            adapterSelectTimeoutBlock = null
            !closeFinalized && !isCancelled && adapterSocket == null && adapterSockets.isNotEmpty()
        }
        if (!shouldClose) {
            return
        }
        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "[TUNNEL] Adapter select timeout after ${ADAPTER_SELECT_TIMEOUT_SECONDS}s for ${record.host}" },
                KLLogLevel.Warning,
            )
        }
        val pendingCandidates: List<KLAdapterSocket>
        synchronized(this) {
            pendingCandidates = adapterSockets.toList()
        }
        val timeoutError = SocketTimeoutException("No adapter connected in time")
        // Each pending candidate is reported as failed with the timeout error, which skips the
        // candidates that ever connected.
        pendingCandidates.forEach { candidate ->
            reportUnreachableAddress(candidate)
            noteDialFailed(candidate, timeoutError)
        }
        record.appendNotice("Adapter select timeout.")
        // The inbound side may answer the failure itself; otherwise the tunnel is force-closed
        // with AdapterFail.
        closeAfterDialFailure(SocketTimeoutException("No adapter connected in time"), KLTunnelCloseReason.AdapterFail)
    }

    /**
     * Cancels the active connected-adapter selection deadline, if one is pending.
     */
    private fun cancelAdapterSelectTimeout() {
        // The task is swapped out under the lock and cancelled outside it; cancelling without
        // interrupt leaves a task that is already running alone.
        val task = synchronized(this) {
            adapterSelectTimeoutBlock.also { adapterSelectTimeoutBlock = null }
        }
        task?.cancel(false)
    }

    /**
     * Produces the log message for a disconnected socket.
     *
     * @param socket The socket being closed.
     * @param adapter The adapter description for the log line.
     */
    private fun disconnectLogMessage(socket: KLSocket, adapter: String): String {
        // For example: "Tunnel receive disconnect from proxy for host:443 adapter=name tunnelId=7
        // socket=…".
        val source = disconnectSource(socket)
        val host = KLLogManager.boundedString(record.host, 253)
        val port = record.port ?: 0
        val status = disconnectDetails(socket)
        return buildString {
            append("Tunnel receive disconnect from ")
            append(source)
            append(" for ")
            append(host)
            append(':')
            append(port)
            append(" adapter=")
            append(adapter)
            append(' ')
            append(status)
        }
    }

    /**
     * Reports whether the dial failed because its socket could not be protected.
     *
     * @param socket The socket being closed.
     */
    private fun dialRefusedByProtect(socket: KLSocket): Boolean {
        // An error on the socket decides on its own, without the time lookback.
        val error = (socket as? KLAdapterSocket)?.lastCloseError
        if (error != null) return KLProtectRefusedException.isProtectRefusal(error)
        // Without an error, attribute the failure to protect refusals seen since the first dial.
        val since = synchronized(this) { firstDialTime }
        // With no dial made yet, the failure is not blamed on protect.
        return since != null && KLNetworkProtectManager.refusedSince(since)
    }

    /**
     * Reports whether the connect failure was the offline guard refusing
     * the dial.
     */
    private fun dialRefusedByOffline(socket: KLSocket): Boolean {
        // A socket that is not an adapter passes a null error to isOfflineRefusal.
        val error = (socket as? KLAdapterSocket)?.lastCloseError
        return KLOfflineRefusedException.isOfflineRefusal(error)
    }

    /**
     * Returns the address one adapter socket actually dialled, or null when the socket dialled
     * through another proxy or has no matching address to report.
     *
     * @param settled Whether the dial was answered; otherwise only unanswered dials are reported.
     */
    private fun dialledAddressOf(socket: KLSocket, settled: Boolean): DialledAddress? {
        // Adapters chained through another proxy return null. A direct adapter reports its session
        // IP, and when unsettled it also gives the host if that is a name, while an answered
        // transport returns null. Any other adapter reports its server address only when its dial
        // state matches: Answered for settled, Unanswered for unsettled.
        val adapter = socket as? KLAdapterSocket ?: return null
        if (adapter.underlyingProxyFactory != null) {
            return null
        }
        if (adapter is KLDirectAdapterSocket) {
            val session = adapter.session ?: return null
            val address = session.ipAddress?.takeIf { it.isNotEmpty() } ?: return null
            if (!settled && adapter.transportDialState() == KLTCPDialState.Answered) return null
            val name =
                if (settled) {
                    null
                } else {
                    session.host?.takeIf { it.isNotEmpty() && !KLUtils.isIP(it) }
                }
            return DialledAddress(address, session.port ?: 0, name)
        }
        val address = adapter.serverAddress?.takeIf { it.isNotEmpty() } ?: return null
        if (adapter.transportDialState() != if (settled) KLTCPDialState.Answered else KLTCPDialState.Unanswered) {
            return null
        }
        return DialledAddress(address, adapter.serverAddressPort, if (settled) null else adapter.serverDomain)
    }

    /**
     * Reports a dial the client gave up on before it was answered.
     */
    private fun noteDialAbandoned(socket: KLSocket, seconds: Double) {
        // A dial that connected is never counted as abandoned; noteServerReached may still mark
        // the record as having reached the node.
        if (connectedAdapters.contains(socket)) {
            return
        }
        if (socket is KLAdapterSocket) {
            noteServerReached(socket)
        }
        if (KLAddressFamilyHealth.enabled) {
            dialledAddressOf(socket, settled = false)?.let { dialled ->
                KLAddressFamilyHealth.noteDialAbandoned(dialled.address, dialled.port, dialled.name, seconds)
            }
        }
    }

    /**
     * Reports a dial that failed before it connected.
     */
    private fun noteDialFailed(socket: KLSocket, error: Throwable?) {
        // Only failures with an error, on sockets that never connected, reach the blackhole
        // detector and the address-family health.
        if (error != null && !connectedAdapters.contains(socket)) {
            KLPathBlackholeDetector.noteOutboundConnectFailure(socket.session?.host, error)
        }
        if (KLAddressFamilyHealth.enabled && error != null && !connectedAdapters.contains(socket)) {
            dialledAddressOf(socket, settled = false)?.let { dialled ->
                KLAddressFamilyHealth.noteDialFailed(dialled.address, dialled.port, dialled.name, error)
            }
        }
    }

    /**
     * Formats diagnostic details for a disconnected tunnel socket.
     *
     * @param socket The socket being closed.
     */
    private fun disconnectDetails(socket: KLSocket): String {
        // Remote address, port and TCP close reason come from the wrapped socket only when it is a
        // KLTCPSocket; otherwise they read "unknown" and -1.
        val tcpSocket = socket.socket as? KLTCPSocket
        val routeDetails =
            socket.session?.let {
                "session=${it.host}:${it.port} " +
                    "resolved=${it.ipAddress ?: "unknown"}"
            } ?: "session=unknown"
        val tunnelId = record.id
        val socketName = socket.name ?: socket::class.simpleName
        val status = socket.status
        val tcpClosed = socket.isDisconnected()
        val remoteAddress = tcpSocket?.host ?: "unknown"
        val remotePort = tcpSocket?.port ?: -1
        val tcpReason = tcpSocket?.closeReason ?: "unknown"
        val closeReason = record.closeReason

        return "tunnelId=${tunnelId} socket=${socketName} status=${status} socketClosed=${tcpClosed} tcp=${remoteAddress}:${remotePort} " +
            "tcpReason=${tcpReason} closeReason=${closeReason} ${routeDetails}"
    }
    /**
     * Requests an ordered disconnection for several candidate or active sockets.
     */
    private fun disconnectSocketsAsync(sockets: List<KLSocket>) {
        // distinct drops repeats, such as a proxy socket listed twice, before cleanup requests are
        // made.
        sockets.distinct().forEach { socket ->
            enqueueSocketCleanup(socket, force = false, discard = false)
        }
    }

    /**
     * Identifies which side closed the socket.
     *
     * @param socket The socket being closed.
     * @return The fixed remote-side label.
     */
    private fun disconnectSource(socket: KLSocket): String {
        // Adapter sockets are labelled "proxy"; every other socket is labelled "server".
        return when (socket) {
            is KLAdapterSocket -> "proxy"
            is KLProxySocket -> "server"
            else -> "server"
        }
    }

    /**
     * Requests a forceful disconnection for more than one socket.
     */
    private fun forceDisconnectSocketsAsync(sockets: List<KLSocket>) {
        sockets.distinct().forEach { socket ->
            enqueueSocketCleanup(socket, force = true, discard = false)
        }
    }

    /**
     * Detaches and disconnects a socket, closing its wrapped transport unless it is multiplexed.
     *
     * @param socket The socket being force-disconnected.
     */
    private fun forceDisconnectTrackedSocket(socket: KLSocket) {
        // The delegate is detached before disconnect, so no callback comes back. A multiplexed
        // adapter's wrapped transport is left open.
        socket.delegate = null
        socket.disconnect()
        if (!(socket is KLAdapterSocket && socket.isMultiplexed)) {
            socket.socket?.close()
        }
    }

    /**
     * Sends a request on behalf of a client that has not sent anything yet.
     */
    private fun sendSilentClientRequestOnQueue(socketReference: WeakReference<KLAdapterSocket>) {
        // The socket may already be collected; the request is sent only while it is still the
        // active adapter and the client has sent nothing.
        val socket = socketReference.get() ?: return
        val shouldSend =
            synchronized(this) {
                !closeFinalized && !isCancelled && !hasForwardedClientData && adapterSocket === socket
            }
        if (!shouldSend) {
            return
        }
        socket.sendRequestForSilentClient()
    }

    /**
     * Returns a snapshot of the final record carrying the given end id.
     *
     * @param endId The end id to record.
     */
    internal fun finalRecordWithEndId(endId: Int): KLTunnelRecord {
        // The end id goes on the live record and on the stored snapshot. The caller receives its
        // own copy and another copy is stored, so changes to the returned record do not reach the
        // stored one. Before finalization, the live record is copied.
        synchronized(this) {
            record.endId = endId
            val snapshot = (finalRecordSnapshot ?: record).snapshot()
            snapshot.endId = endId
            finalRecordSnapshot = snapshot.snapshot()
            return snapshot
        }
    }

    /**
     * Returns a diagnostic for a failed connection with no selected adapter.
     */
    private fun forceCloseLogMessage(adapterName: String, policyName: String?, error: Exception?): String {
        val host = KLLogManager.boundedString(record.host, 253)
        val port = record.port ?: 0
        // Empty names print "none"; longer names are cut down to 96 characters by boundedString.
        val adapter = adapterName.ifEmpty { null }?.let { KLLogManager.boundedString(it, 96) } ?: "none"
        val policy = policyName?.ifEmpty { null }?.let { KLLogManager.boundedString(it, 96) } ?: "none"
        return buildString {
            append("Tunnel force close: no adapter established for ")
            append(host)
            append(':')
            append(port)
            append(" adapter=")
            append(adapter)
            append(" policy=")
            append(policy)
            append(" errDomain=")
            append(errorDomain(error))
            append(" errCode=")
            append(errorCode(error))
        }
    }

    /**
     * Returns a stable log category for a socket error.
     *
     * @param error The error associated with the disconnected socket.
     */
    private fun errorDomain(error: Exception?): String {
        if (error != null) {
            // The simple class name serves as the category; no error gives "none".
            return error.javaClass.simpleName
        }
        return "none"
    }

    /**
     * Returns the code carried by a policy-specific error.
     *
     * @param error The error associated with the disconnected socket.
     */
    private fun errorCode(error: Exception?): Int {
        // Only the policy TCP and UDP exceptions carry a code; every other error gives 0.
        if (error is KLPolicyTCPSocketException) {
            return error.code
        }
        if (error is KLPolicyUDPSocketException) {
            return error.code
        }
        return 0
    }

    /**
     * Adds one socket to the owned population, keeping its cleanup reservation.
     *
     * @param socket The socket claimed by this tunnel.
     * @param reservation The cleanup reservation for the socket.
     */
    private fun trackSocket(
        socket: KLSocket,
        reservation: KLTunnelCleanupCoordinator.Reservation? = KLTunnelCleanupCoordinator.reserve(),
    ): Boolean {
        // The default reservation is taken from the coordinator when the call is made. Without
        // one, the socket is refused and the caller must discard it.
        if (reservation == null) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[TUNNEL] no cleanup reservation for ${socket.name}" },
                    KLLogLevel.Warning,
                )
            }
            return false
        }
        var accepted = false
        val reservationAdopted =
            synchronized(this) {
                val state = socketCleanupStates.getOrPut(socket) { SocketCleanupState() }
                // A socket keeps the first reservation it got; a second one is released below, so
                // each socket holds no more than one. The untracked flag is reset, since the
                // socket is owned again.
                val adopted = if (state.reservation == null) {
                    state.reservation = reservation
                    true
                } else {
                    false
                }
                state.untracked = false
                // Once cancelled, the socket is refused but its reservation stays in its cleanup
                // state; callers discard it, and untracking releases the reservation.
                if (!closeFinalized && !isCancelled) {
                    trackedSockets.add(socket)
                    accepted = true
                }
                adopted
            }
        if (!reservationAdopted) {
            reservation.release()
        }
        return accepted
    }

    /**
     * Removes one socket from the owned population exactly once.
     *
     * @param socket The socket to release.
     */
    private fun untrackSocket(socket: KLSocket) {
        // While a drain task is queued, the release is left to the end of the drain, which sees
        // the untracked flag.
        val reservation =
            synchronized(this) {
                trackedSockets.remove(socket)
                val state = socketCleanupStates[socket]
                if (state == null) {
                    null
                } else {
                    state.untracked = true
                    if (state.taskQueued) {
                        null
                    } else {
                        state.reservation.also { state.reservation = null }
                    }
                }
            }
        reservation?.release()
    }

    /**
     * Pushes a snapshot of the tunnel record.
     */
    fun pushTunnelRecord() {
        // Resets both counters, so the timer and traffic pushes count from this push.
        val snapshot =
            synchronized(this) {
                if (closeFinalized) {
                    return
                }
                recordSentCount = 0
                lastTrafficRecordPushTime = KLTimerManager.getTime()
                record.proxyRecord = proxySocket.record
                record.snapshot()
            }
        pushTunnelRecordSnapshot(snapshot)
    }

    /**
     * Pushes the record for traffic at most once per push interval.
     */
    private fun pushTunnelRecordForTraffic() {
        val now = KLTimerManager.getTime()
        val snapshot =
            synchronized(this) {
                // At most one push per 1.0 s. For example, a push at 10.2 means traffic at 10.9 is
                // skipped and traffic at 11.3 pushes.
                if (closeFinalized || now - lastTrafficRecordPushTime < TRAFFIC_RECORD_PUSH_INTERVAL_SECONDS) {
                    return@synchronized null
                }
                recordSentCount = 0
                lastTrafficRecordPushTime = now
                record.proxyRecord = proxySocket.record
                return@synchronized record.snapshot()
            }
        snapshot?.let(::pushTunnelRecordSnapshot)
    }

    /**
     * Sends a tunnel record snapshot to the push coordinator.
     */
    internal fun pushTunnelRecordSnapshot(snapshot: KLTunnelRecord) {
        // The tunnel is passed with the snapshot to the push coordinator.
        KLTunnelRecordPushCoordinator.enqueue(snapshot, this)
    }

    /**
     * Reports an address dialled by a connected direct-adapter candidate.
     */
    private fun reportDialledAddress(socket: KLAdapterSocket, report: ((String) -> Unit)?) {
        // Only direct adapters report, and only when the DNS result callback is still present.
        if (report == null || socket !is KLDirectAdapterSocket) return
        socket.session?.ipAddress?.takeIf { it.isNotEmpty() }?.let(report)
    }

    /**
     * Reports an unreachable address to DNS health tracking.
     */
    private fun reportUnreachableAddress(socket: KLSocket) {
        // Nothing is reported for sockets that connected, for protect refusals, or while offline.
        // A direct adapter reports its IP for the name it was resolved from (never for an IP
        // literal), and any other adapter reports its server address for its domain unless its
        // server was reached.
        when {
            connectedAdapters.contains(socket) -> return
            dialRefusedByProtect(socket) -> return
            dialRefusedByOffline(socket) || KLOfflineGuard.isOffline() -> return
            socket is KLDirectAdapterSocket -> {
                val resolveSession = socket.session ?: return
                val host = resolveSession.host
                val address = resolveSession.ipAddress
                if (!address.isNullOrEmpty() && !host.isNullOrEmpty() && !KLUtils.isIP(host)) {
                    KLDNSManager.connectionFailedOnIP(address, host)
                }
            }
            socket is KLAdapterSocket -> {
                if (noteServerReached(socket)) return
                val domain = socket.serverDomain
                val address = socket.serverAddress
                if (!domain.isNullOrEmpty() && !address.isNullOrEmpty()) {
                    KLDNSManager.connectionFailedOnIP(address, domain)
                }
            }
            else -> return
        }
    }

    /**
     * Resolves the destination for a connect session on the tunnel queue.
     */
    private fun resolveSession(session: KLConnectSession, apply: KLAdapterFactory?) {
        // Dispatched so that resolution starts after the current task on the queue.
        tunnelQueue.dispatch {
            resolveSessionOnQueue(session, apply)
        }
    }

    /**
     * Resolves the session's destination and opens adapters for it.
     */
    private fun resolveSessionOnQueue(session: KLConnectSession, apply: KLAdapterFactory?) {
        if (closeFinalized || isCancelled) {
            return
        }
        // An IP destination needs no lookup: it is dialled at its own address.
        if (session.oriIsIP) {
            if (session.ipAddress.isNullOrEmpty()) {
                session.ipAddress = session.host
            }
            session.ipAddressFromDestination = true
            record.ipAddr = session.ipAddress
            updateDNSDiagnostics(session, "origin-ip", fromCache = false)
            record.tDNSResolved = KLTimerManager.getTime()
            this.session = session
            openAdapterForSession(session, apply)
            return
        }
        if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[TUNNEL] resolving session" }, KLLogLevel.Developer)
        }
        // A session that already has an address is dialled without a lookup.
        if (!session.ipAddress.isNullOrEmpty()) {
            if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[TUNNEL] session already has ip ${session.ipAddress}" },
                    KLLogLevel.Developer,
                )
            }
            this.record.ips = mutableListOf(session.ipAddress!!)
            this.record.ipAddr = session.ipAddress
            // oriIsIP was handled above and returned, so at this point the source is always
            // "pre-resolved".
            val diagnosticSource = if (!session.oriIsIP) "pre-resolved" else "origin-ip"
            updateDNSDiagnostics(session, diagnosticSource, fromCache = false)
            this.record.tDNSResolved = KLTimerManager.getTime()
            this.session = session
            openAdapterForSession(session, apply)
            return
        }

        val domain = session.host ?: ""
        // The preselected member decides the DNS upstream: Direct when it is the direct factory,
        // Primary otherwise.
        val policy = preselectedApplyFactory ?: apply?.applyFactory()
        val role =
            if (policy === KLDirectAdapterFactory) {
                KLDNSUpstreamRole.Direct
            } else {
                KLDNSUpstreamRole.Primary
            }
        // The callback may run on any thread; resolveSessionResult moves the result back onto the
        // tunnel queue.
        KLDNSManager.query(
            domain,
            KLDNSRecordType.All,
            role,
        ) { success, cacheHit, ips, resultBlock ->
            resolveSessionResult(session, apply, domain, success, cacheHit, ips, resultBlock)
        }
    }

    /**
     * Applies DNS resolution output and continues routing on the tunnel queue.
     */
    private fun resolveSessionResult(
        session: KLConnectSession,
        apply: KLAdapterFactory?,
        domain: String,
        success: Boolean,
        fromCache: Boolean,
        ips: List<String>,
        resolvedResultBlock: ((String) -> Unit)?,
    ) {
        tunnelQueue.dispatch {
            // A result is dropped once the tunnel is closed, or when an adapter has already won
            // and the answer did not come from cache; otherwise its result callback is stored.
            val shouldApplyResult = synchronized(this) {
                if ((adapterSocket != null && !fromCache) || closeFinalized || isCancelled) {
                    false
                } else {
                    resultBlock = resolvedResultBlock
                    true
                }
            }
            if (!shouldApplyResult) {
                return@dispatch
            }
            // On failure, the published final rule takes over only when it is marked dnsFailed,
            // the mode is Rule, and its chosen member is not direct; otherwise the original policy
            // is dialled.
            if (!success || ips.isEmpty()) {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "[TUNNEL] no ips for $domain" }, KLLogLevel.Warning)
                }
                updateDNSDiagnostics(session, if (fromCache) "cache" else "udp", fromCache)
                record.tDNSResolved = KLTimerManager.getTime()
                // The flag keeps the dial that follows from asking for another resolution.
                justInTimeResolveAttempted = true
                val finalRule = KLRuleManager.publishedFinalRule()
                val finalPolicy = finalRule.directionFactory
                val member = finalPolicy?.let {
                    if (finalRule.dnsFailed &&
                        KLPolicyManager.outboundMode == KLOutboundMode.Rule
                    ) {
                        chooseMember(it, domain)
                    } else {
                        null
                    }
                }
                var openPolicy = apply
                if (finalPolicy != null && member != null && member !== KLDirectAdapterFactory) {
                    if (KLLogLevel.Info.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller(
                            { "[TUNNEL] dns failed for $domain, using rule $finalRule" },
                            KLLogLevel.Info,
                        )
                    }
                    session.applyRule = finalRule
                    applyRuleExplanation(finalRule, session, "dns-failed")
                    explainedRule = finalRule
                    preselectedApplyFactory = member
                    openPolicy = finalPolicy
                }
                openAdapterForSession(session, openPolicy)
                return@dispatch
            }

            // Addresses are ordered for the current network before either dialling strategy uses
            // them.
            val ipAddressesInOrder = KLNetworkUtils.orderIPsForCurrentNetwork(ips)
            if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[TUNNEL] ordered ips for $domain: $ipAddressesInOrder" },
                    KLLogLevel.Verbose,
                )
            }
            record.ips = ipAddressesInOrder.toMutableList()
            val diagnosticSource = if (fromCache) "cache" else "udp"
            updateDNSDiagnostics(session, diagnosticSource, fromCache)
            record.tDNSResolved = KLTimerManager.getTime()

            // Without optimistic DNS, only the first ordered address is dialled.
            if (!KLRunManager.optimisticDNS) {
                if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "[TUNNEL] non-optimistic dns for $domain" },
                        KLLogLevel.Verbose,
                    )
                }
                session.ipAddress = ipAddressesInOrder.first()
                session.ipAddressFromDestination = false
                if (session.dnsRecordType == null) {
                    session.dnsRecordType = KLUtils.dnsRecordTypeForAddress(ipAddressesInOrder.first())
                }
                openAdapterForSession(session, apply)
            } else {
                // With optimistic DNS, each of the first five addresses gets its own session copy
                // and is dialled in parallel; the first to connect wins. For example, 7 addresses
                // give 5 sessions. The loop then opens every session in the list.
                optimisticDNSCandidates(ipAddressesInOrder).forEach { ip ->
                    val sessionCopy = session.copy()
                    sessionCopy.ipAddress = ip
                    sessionCopy.ipAddressFromDestination = false
                    if (sessionCopy.dnsRecordType == null) {
                        sessionCopy.dnsRecordType = KLUtils.dnsRecordTypeForAddress(ip)
                    }
                    sessions.add(sessionCopy)
                }
                for (s in sessions) {
                    openAdapterForSession(s, apply)
                }
            }
        }
    }

    /**
     * Opens an adapter for the session on the tunnel queue.
     */
    private fun openAdapterForSession(session: KLConnectSession, apply: KLAdapterFactory? = null) {
        tunnelQueue.dispatch {
            openAdapterForSessionOnQueue(session, apply)
        }
    }

    /**
     * Chooses the route for a session and starts dialling its adapter.
     */
    private fun openAdapterForSessionOnQueue(session: KLConnectSession, apply: KLAdapterFactory?) {
        // The record is pushed before routing so that DNS timings show up even if no adapter
        // opens.
        if (closeFinalized || isCancelled) {
            return
        }
        pushTunnelRecord()
        var rule: KLRule? = null
        // An explicit policy wins. Otherwise the outbound mode decides, and in rule mode the full
        // rule list, final rule included, is matched now that the session may carry an address.
        val policy: KLAdapterFactory = apply ?: when (KLPolicyManager.outboundMode) {
            KLOutboundMode.Direct -> {
                record.outboundMode = "DIRECT MODE"
                record.tRuleFound = KLTimerManager.getTime()
                KLDirectAdapterFactory
            }
            KLOutboundMode.Proxy -> {
                record.outboundMode = "PROXY MODE"
                record.tRuleFound = KLTimerManager.getTime()
                KLPolicyManager.selectPolicyFactory ?: KLDirectAdapterFactory
            }
            KLOutboundMode.Rule -> {
                record.outboundMode = "RULE MODE"
                record.tRuleFound = KLTimerManager.getTime()
                val matched = KLRuleManager.ruleOf(session)
                session.applyRule = matched
                if (explainedRule == null) {
                    applyRuleExplanation(matched, session, save = !routeRerecordedQuietly)
                    explainedRule = matched
                }
                rule = matched
                matched.directionFactory ?: KLDirectAdapterFactory
            }
        }
        // A member preselected before DNS is kept, so resolution and dial go through the same
        // member.
        val member = preselectedApplyFactory ?: chooseMember(policy, session.host)
        val choices = routeChoices(policy, member)
        val isDirect = member === KLDirectAdapterFactory
        // A direct dial needs an address: resolve the name once before dialling.
        if (isDirect && session.ipAddress.isNullOrEmpty() && !session.host.isNullOrEmpty() &&
            !justInTimeResolveAttempted
        ) {
            // The member is preselected so the resolved session comes back through this method
            // with the same member.
            justInTimeResolveAttempted = true
            preselectedApplyFactory = member
            if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[TUNNEL] resolving ${session.host} just in time for ${member.name}" },
                    KLLogLevel.Developer,
                )
            }
            resolveSession(session, policy)
            return
        }
        // Tried once: a name-derived public IPv6 address is replaced by its A record while IPv6 is
        // marked degraded.
        if (isDirect && !addressFamilyFallbackAttempted && shouldDialNameOnIPv4Instead(session)) {
            addressFamilyFallbackAttempted = true
            dialNameOnIPv4Instead(session, apply)
            return
        }
        // Optimistic DNS dials each non-direct member only once.
        if (!isDirect && sessions.size > 1 && sessions.contains(session) &&
            !optimisticNonDirectFactories.add(member)
        ) {
            if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[TUNNEL] skipping repeated dial of ${member.name} for ${session.ipAddress}" },
                    KLLogLevel.Developer,
                )
            }
            // The duplicate session is dropped from the optimistic list so it is not counted as a
            // candidate later.
            sessions.remove(session)
            return
        }
        if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "[TUNNEL] opening adapter ${member.name} for ${session.host}" },
                KLLogLevel.Verbose,
            )
        }
        // Proxy and rule routing already named the policy; only otherwise does the factory name
        // fill it in.
        if (record.selectedPolicyName.isNullOrEmpty()) {
            record.selectedPolicyName = policy.name
        }
        val chainPath = KLAdapterFactory.chainPath(member) ?: ""
        val route = CandidateRoute(policy, rule, choices, chainPath)
        // Only the first route fills in the group choices and chain path; the winner's route
        // replaces them when it connects.
        if (!routeRecorded) {
            routeRecorded = true
            routeGroupChoices = choices
            record.chainPath = chainPath
        }
        // Pooled members first try an existing stream. Without a reservation the pool is not
        // searched, and when no stream is found the reservation is released and a fresh dial
        // follows.
        if (member.usesConnectionPool) {
            val reservation = KLTunnelCleanupCoordinator.reserve()
            val endpointKey = if (reservation != null) member.connectionPoolEndpointKey(session) else null
            val stream = endpointKey?.let { KLConnectionPoolManager.acquireStreamForEndpointKey(it) }
            if (stream != null) {
                if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "[TUNNEL] reusing pooled stream $stream for ${member.name}" },
                        KLLogLevel.Verbose,
                    )
                }
                val socket = try {
                    // A failed pooled socket releases its reservation and force-closes the tunnel
                    // instead of trying a fresh dial.
                    member.makePooledAdapterSocket(stream, checkNotNull(endpointKey))
                } catch (error: Throwable) {
                    reservation?.release()
                    if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller(
                            { "[TUNNEL] pooled adapter for ${policy.name} failed: $error" },
                            KLLogLevel.Warning,
                        )
                    }
                    forceClose(KLTunnelCloseReason.AdapterFail)
                    return
                }
                socket.delegate = this
                socket.fromHTTP = proxySocket is KLHTTPProxySocket
                candidateRoutes[socket] = route
                // The pooled socket is opened only when both tracking and publishing succeed;
                // otherwise it is discarded.
                if (trackSocket(socket, reservation) &&
                    publishTrackedAdapterCandidate(socket) {
                        record.tProxyReady = KLTimerManager.getTime()
                        record.policyName = policy.name
                    }
                ) {
                    if (retireSocketIfLifecycleEnded(socket)) {
                        return
                    }
                    socket.openSocket(session)
                    if (retireSocketIfLifecycleEnded(socket)) {
                        return
                    }
                    pushTunnelRecord()
                    return
                }
                discardTrackedSocketAsync(socket)
                return
            }
            reservation?.release()
        }
        member.prepareForSessionHost(session.host)
        // Each fresh dial holds its own reservation from here until its cleanup ends; without one,
        // the tunnel fails.
        val reservation = KLTunnelCleanupCoordinator.reserve()
        if (reservation == null) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[TUNNEL] no cleanup reservation for an adapter of ${policy.name}" },
                    KLLogLevel.Warning,
                )
            }
            forceClose(KLTunnelCloseReason.AdapterFail)
            return
        }
        try {
            // The factory may hand the socket out on another thread; adoptHandedOutAdapter tracks
            // it there and then moves to the tunnel queue.
            member.getAdapterSocketAsync { handedOut ->
                adoptHandedOutAdapter(member, reservation, session, policy, route, handedOut)
            }
        } catch (error: Throwable) {
            reservation.release()
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[TUNNEL] adapter for ${policy.name} failed: $error" },
                    KLLogLevel.Warning,
                )
            }
            forceClose(KLTunnelCloseReason.AdapterFail)
        }
    }

    /**
     * Tracks an adapter socket handed out by a factory and starts it on the tunnel queue.
     */
    private fun adoptHandedOutAdapter(
        member: KLAdapterFactory,
        reservation: KLTunnelCleanupCoordinator.Reservation,
        session: KLConnectSession,
        policy: KLAdapterFactory,
        route: CandidateRoute,
        handedOut: KLAdapterSocket,
    ) {
        // The factory's preparation runs before tracking, so the prepared socket is the one
        // tracked.
        val socket = member.prepareAdapterSocket(handedOut)
        if (!trackSocket(socket, reservation)) {
            discardTrackedSocketAsync(socket)
            return
        }
        tunnelQueue.dispatch {
            startAdapterCandidateOnQueue(socket, session, policy, route)
        }
    }

    /**
     * Configures a candidate adapter socket and opens it for the session.
     */
    private fun startAdapterCandidateOnQueue(
        socket: KLAdapterSocket,
        session: KLConnectSession,
        policy: KLAdapterFactory,
        route: CandidateRoute,
    ) {
        // A socket handed out after close is discarded right away.
        if (closeFinalized || isCancelled) {
            discardTrackedSocketAsync(socket)
            return
        }
        // The fail adapter counts as a failed candidate. With optimistic sessions it removes its
        // own session, and the tunnel's failure path runs only when no session remains; with no
        // optimistic sessions it runs at once.
        if (socket == KLFailAdapterSocket) {
            if (sessions.isNotEmpty()) {
                sessions.remove(session)
            }
            if (sessions.isEmpty()) {
                didDisconnect(socket)
            }
            return
        }
        socket.initInternalSocket()
        policy.egressInterfaceName?.let { socket.egressInterfaceName = it }
        if (policy.allowOtherInterface) {
            socket.allowOtherInterface = true
        }
        socket.delegate = this
        socket.fromHTTP = proxySocket is KLHTTPProxySocket
        candidateRoutes[socket] = route
        // A direct adapter with no address counts as a failed candidate in the same way, and marks
        // the close reason as a resolve failure when it is the last.
        if (socket is KLDirectAdapterSocket && session.ipAddress.isNullOrEmpty()) {
            if (sessions.isNotEmpty()) {
                sessions.remove(session)
            }
            if (sessions.isEmpty()) {
                directDialHadNoAddress = true
                didDisconnect(socket)
            }
            return
        }
        // The record's adapter name is written only if the socket is published.
        if (!publishTrackedAdapterCandidate(socket) { record.selectedAdapterName = socket.name ?: policy.name }) {
            discardTrackedSocketAsync(socket)
            return
        }
        pushTunnelRecord()
        if (retireSocketIfLifecycleEnded(socket)) {
            return
        }
        socket.openSocket(session)
        if (retireSocketIfLifecycleEnded(socket)) {
            return
        }
        // The deadline is scheduled only when this is the sole candidate and none has been
        // elected; later candidates share it.
        if (adapterSockets.size == 1 && adapterSocket == null) {
            scheduleAdapterSelectTimeoutIfNeeded()
        }
        if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "[TUNNEL] opened ${socket.name} via ${policy.name} for ${session.host}" },
                KLLogLevel.Verbose,
            )
        }
    }

    /**
     * Looks up an IPv4 address for the session's name when IPv6 is not answering.
     */
    private fun dialNameOnIPv4Instead(session: KLConnectSession, apply: KLAdapterFactory?) {
        val ipAddress = session.ipAddress ?: ""
        val host = session.host ?: ""
        if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "[TUNNEL] looking up an A record for $host instead of $ipAddress" },
                KLLogLevel.Developer,
            )
        }
        // Only IPv4 records are asked for, from the Direct upstream.
        KLDNSManager.query(host, KLDNSRecordType.IPv4, KLDNSUpstreamRole.Direct) { success, cacheHit, ips, resultBlock ->
            tunnelQueue.dispatch {
                dialNameOnIPv4InsteadOnQueue(success, ips, session, ipAddress, host, cacheHit, apply, resultBlock)
            }
        }
    }

    /**
     * Substitutes an IPv4 address for the session's IPv6 destination and opens the adapter.
     */
    private fun dialNameOnIPv4InsteadOnQueue(
        success: Boolean,
        ips: List<String>,
        session: KLConnectSession,
        ipAddress: String,
        host: String,
        fromCache: Boolean,
        apply: KLAdapterFactory?,
        resolvedResultBlock: ((String) -> Unit)?,
    ) {
        // A result that arrives after a winner connected or after close is ignored.
        if (closeFinalized || isCancelled || adapterSocket != null) {
            return
        }
        var candidates: List<String> = if (success) ips.filter { KLUtils.isIPv4(it) } else emptyList()
        // A name learned from reverse DNS only keeps addresses that belong to the original destination.
        if (candidates.isNotEmpty() && session.hostFromReverseDNS) {
            // A null answer gives no matching addresses, which keeps the IPv6 destination.
            val matching = KLDNSManager.addressesAmong(candidates, ipAddress, host) ?: emptyList()
            if (matching.size != candidates.size) {
                val allCandidates = candidates
                if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        {
                            "[TUNNEL] reverse-DNS name $host keeps ${matching.size} of " +
                                "${allCandidates.size} A records for $ipAddress"
                        },
                        KLLogLevel.Developer,
                    )
                }
            }
            candidates = matching
        }
        // The substitute is used only if IPv6 is still degraded when the answer arrives.
        if (candidates.isNotEmpty() && KLAddressFamilyHealth.ipv6Degraded) {
            val substitute = candidates.first()
            val source = if (fromCache) "cache" else "udp"
            synchronized(this) {
                if (closeFinalized || isCancelled) {
                    return
                }
                resultBlock = resolvedResultBlock
                session.ipAddress = substitute
                session.ipAddressFromDestination = false
                session.dnsRecordType = KLUtils.dnsRecordTypeForAddress(substitute)
                session.dnsSource = source
                session.dnsCacheHit = fromCache
                record.ips = candidates.toMutableList()
                record.ipAddr = substitute
                record.dnsSource = source
                record.dnsCacheHit = fromCache
                record.tDNSResolved = KLTimerManager.getTime()
            }
            record.appendNotice(
                "IPv6 is not answering on this network: dialled $substitute, " +
                    "the name's A record, instead of $ipAddress.",
            )
            KLAddressFamilyHealth.noteIPv6DestinationSubstituted(ipAddress, session.port ?: 0)
            // In rule mode (no explicit policy), the route state is cleared so the rule is matched
            // again against the IPv4 address, without a second notification.
            if (apply == null) {
                routeRecorded = false
                explainedRule = null
                routeRerecordedQuietly = true
            }
            if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[TUNNEL] dialling $host at $substitute instead of $ipAddress" },
                    KLLogLevel.Verbose,
                )
            }
        } else {
            if (KLLogLevel.Developer.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "[TUNNEL] no usable A record for $host (success=$success ips=$ips), keeping $ipAddress" },
                    KLLogLevel.Developer,
                )
            }
        }
        // The adapter opens in every case; addressFamilyFallbackAttempted keeps it from coming
        // back here.
        openAdapterForSession(session, apply)
    }

    /**
     * Reports whether a name-derived IPv6 destination should be dialled over IPv4 instead.
     */
    private fun shouldDialNameOnIPv4Instead(session: KLConnectSession): Boolean {
        if (!KLAddressFamilyHealth.ipv6Degraded) {
            return false
        }
        val host = session.host
        // Only an address that came from a name in the destination, for a session that did not
        // start as an IP, qualifies; an IP host does not.
        if (session.ipAddressFromDestination && !session.oriIsIP && !host.isNullOrEmpty() && !KLUtils.isIP(host)) {
            return KLAddressFamilyHealth.isPublicIPv6Address(session.ipAddress)
        }
        return false
    }

    /**
     * Promotes an already established backup adapter to the active adapter.
     *
     * @return `true` when a backup adapter took over.
     */
    private fun promoteBackupAdapterIfPossible(): Boolean {
        // Only backups that are still connected and Established are tried; the first one that
        // passes the locked check takes over.
        val candidates = synchronized(this) { adapterSockets.toList() }
        for (socket in candidates) {
            if (socket.isDisconnected() || socket.status != KLSocketStatus.Established) {
                continue
            }
            val now = KLTimerManager.getTime()
            val promoted = synchronized(this) {
                if (!closeFinalized && !isCancelled && adapterSocket == null && adapterSockets.contains(socket)) {
                    record.tProxySelected = now
                    record.tProxyReady = now
                    record.policyName = socket.name
                    socket.name?.let { record.selectedAdapterName = it }
                    session = socket.session
                    record.ruleInfo = session?.applyRule.toString()
                    record.ipAddr = session?.ipAddress
                    adapterSocket = socket
                    if (socket is KLRejectAdapterSocket) {
                        record.closeReason = KLTunnelCloseReason.RejectPolicy
                    } else if (record.closeReason == KLTunnelCloseReason.RejectPolicy) {
                        record.closeReason = KLTunnelCloseReason.Unknown
                    }
                    adapterSockets.remove(socket)
                    true
                } else {
                    false
                }
            }
            if (promoted) {
                if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "[TUNNEL] promoted backup adapter ${socket.name}" },
                        KLLogLevel.Verbose,
                    )
                }
                if (retireSocketIfLifecycleEnded(socket)) {
                    return false
                }
                // The DNS result callback kept from the first election lets the promoted backup
                // report its address.
                val report = synchronized(this) { dialledAddressReport }
                reportDialledAddress(socket, report)
                socket.startAdapter()
                if (retireSocketIfLifecycleEnded(socket)) {
                    return false
                }
                flushPendingProxyUpload()
                pushTunnelRecord()
                return true
            }
        }
        return false
    }

    /**
     * Publishes a tracked socket as an adapter candidate while the tunnel is still open.
     */
    private fun publishTrackedAdapterCandidate(socket: KLAdapterSocket, onPublish: () -> Unit): Boolean {
        // onPublish runs inside the lock, so its record writes and the list addition are seen
        // together.
        synchronized(this) {
            if (closeFinalized || isCancelled || !trackedSockets.contains(socket)) {
                return false
            }
            onPublish()
            adapterSockets.add(socket)
            if (firstDialTime == null) {
                firstDialTime = KLTimerManager.getTime()
            }
            return true
        }
    }

    /**
     * True when the proxy is down and either no adapter was elected or the elected one is down as
     * well.
     */
    private fun isClosed(): Boolean {
        if (!proxySocket.isDisconnected()) {
            return false
        }
        if (adapterSocket == null) {
            return true
        }
        return adapterSocket?.isDisconnected() == true
    }

    private fun routeChoices(selected: KLAdapterFactory, member: KLAdapterFactory): Map<String, String> {
        val chosen = chosenRoutes[selected]
        // Cached choices are reused only for the same member; any other member has its choices
        // computed again.
        if (chosen != null && chosen.member === member) {
            return chosen.groupChoices
        }
        return routeChoicesFrom(selected, member)
    }

    private fun routeChoicesFrom(selected: KLAdapterFactory, member: KLAdapterFactory): Map<String, String> {
        return KLAdapterFactory.routeGroupChoicesThroughMember(selected, member)
    }

    private fun noteResolutionSkipped(session: KLConnectSession) {
        // A session whose source is already "fake" keeps that label and is marked as coming from
        // cache.
        if (session.dnsSource == "fake") {
            updateDNSDiagnostics(session, "fake", fromCache = true)
            return
        }
        updateDNSDiagnostics(session, "skipped", fromCache = false)
    }

    private fun updateDNSDiagnostics(session: KLConnectSession, source: String, fromCache: Boolean) {
        // Session and record are changed together, and only while the tunnel is open.
        synchronized(this) {
            if (closeFinalized || isCancelled) {
                return
            }
            session.dnsSource = source
            session.dnsCacheHit = fromCache
            record.dnsSource = source
            record.dnsCacheHit = fromCache
        }
    }

    internal fun activeAdapterForNetworkChange(): KLAdapterSocket? = adapterSocket

    internal fun adapterSelectTimeoutForTesting(): ScheduledFuture<*>? = adapterSelectTimeoutBlock

    /**
     * Moves firstDialTime back by the given seconds, starting from now when no dial has been made.
     */
    internal fun backdateFirstDialForTesting(seconds: Float) {
        synchronized(this) {
            firstDialTime = (firstDialTime ?: KLTimerManager.getTime()) - seconds
        }
    }

    internal fun fireAdapterSelectTimeoutForTesting() {
        tunnelQueue.dispatch { adapterSelectTimedOut() }
    }

    internal fun hasCleanupReservationForTesting(socket: KLSocket): Boolean =
        synchronized(this) { socketCleanupStates[socket]?.reservation != null }

    internal fun installActiveAdapterForTesting(socket: KLAdapterSocket) {
        adapterSocket = socket
    }

    internal fun installBackupAdapterForTesting(socket: KLAdapterSocket): Boolean =
        trackSocket(socket) && publishTrackedAdapterCandidate(socket) {}

    internal fun installDNSResultBlockForTesting(block: (String) -> Unit) {
        synchronized(this) {
            resultBlock = block
        }
    }

    internal fun pendingCleanupCountForTesting(socket: KLSocket): Int =
        synchronized(this) { if (socketCleanupStates[socket]?.taskQueued == true) 1 else 0 }

    internal fun scheduleAdapterSelectTimeoutForTesting() {
        scheduleAdapterSelectTimeoutIfNeeded()
    }

    /**
     * Finalizes a cancelled tunnel whose close was not finalized within the grace period.
     */
    private fun finalizeCloseIfCancelled() {
        // Runs on the timer thread after the grace period and finalizes only a tunnel that is
        // still cancelled and not finalized.
        val shouldFinalize = synchronized(this) {
            isCancelled && !closeFinalized
        }
        if (!shouldFinalize) {
            return
        }
        if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "[TUNNEL] finalizing cancelled close of tunnel ${record.id}" },
                KLLogLevel.Warning,
            )
        }
        finalizeCloseFromAnyQueue()
    }

    /**
     * The route a candidate was opened with; the winner's route fills in the record's chain path,
     * group choices and rule.
     */
    class CandidateRoute(
        val policy: KLAdapterFactory,
        val rule: KLRule?,
        val groupChoices: Map<String, String>,
        val chainPath: String,
    )

    /**
     * The member chosen for one selected factory, together with the group choices that lead to it.
     */
    class ChosenRoute(
        val member: KLAdapterFactory,
        val groupChoices: Map<String, String>,
    )

    /**
     * name is set only for unanswered dials, when the dialled host is a name.
     */
    class DialledAddress(
        val address: String,
        val port: Int,
        val name: String?,
    )

    /**
     * The requested and completed flags for the three kinds of cleanup, the socket's reservation,
     * whether a drain task is queued, and whether the socket has been untracked; every field is
     * read and written under the tunnel's lock.
     */
    internal class SocketCleanupState {
        var discardCompleted = false
        var discardRequested = false
        var forceCompleted = false
        var forceRequested = false
        var gracefulCompleted = false
        var gracefulRequested = false
        var reservation: KLTunnelCleanupCoordinator.Reservation? = null
        var taskQueued = false
        var untracked = false
    }

    /**
     * The work one drain pass claimed; force and graceful are never both true.
     */
    data class SocketCleanupWork(
        val force: Boolean,
        val graceful: Boolean,
        val discard: Boolean,
    )

    companion object {
        /**
         * The 35 s selection deadline, the 1000 ms default and 3000 ms reroute grace periods, the
         * 900 s and 120 s idle timeouts, the 64-chunk upload buffer, the five-address optimistic
         * limit and the 1.0 s traffic push interval.
         */
        const val ADAPTER_SELECT_TIMEOUT_SECONDS = 35
        private const val CLOSE_FINALIZE_GRACE_MILLIS = 1000L
        private const val KLTUNNELOPTIMISTICLIMIT = 5
        const val KLTUNNELTCPIDLETIMEOUT = 900.0f
        const val KLTUNNELTIMEOUT = 120.0f
        private const val MAX_PENDING_PROXY_UPLOAD_CHUNKS = 64
        const val POLICY_SWITCH_CLOSE_GRACE_MILLIS = 3000L
        private const val TRAFFIC_RECORD_PUSH_INTERVAL_SECONDS = 1.0f

        /**
         * One daemon thread runs the timers of every tunnel; removeOnCancelPolicy removes
         * cancelled tasks from its queue at once.
         */
        internal val timeoutScheduler: ScheduledThreadPoolExecutor by lazy {
            ScheduledThreadPoolExecutor(1) { runnable ->
                Thread(runnable, "KLTunnel-Timeout").apply { isDaemon = true }
            }.apply {
                removeOnCancelPolicy = true
            }
        }

        /**
         * Keeps the first five ordered addresses; shorter lists are returned whole.
         */
        internal fun optimisticDNSCandidates(ips: List<String>): List<String> =
            ips.take(KLTUNNELOPTIMISTICLIMIT)
    }
}
