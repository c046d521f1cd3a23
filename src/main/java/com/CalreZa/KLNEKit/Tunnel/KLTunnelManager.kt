/*
 * Keeps the list of live proxy tunnels and controls admission, trimming and shutdown of
 * connections. Public calls hand work to one serial queue through sync or dispatch, and the
 * private *Now helpers do the work on that queue, so the tunnel list, id counters, drain latches
 * and held-socket state are only changed from queue blocks. A new socket takes this path:
 * openTunnel, then openTunnelNow, which may park it in a token-bucket hold while offline, then
 * openTunnelOnQueue, which purges finished tunnels, enforces the count limits and starts a
 * KLTunnel. Each tunnel reports back through tunnelDidClosed, which removes it, stamps its end id
 * and releases drain waiters once the list is empty. Network changes, outages, policy-group
 * switches and rule-table changes each sweep a copy of the list and close the affected tunnels.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLReportManager
import com.CalreZa.KLNEKit.Manager.KLRuleTableChange
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.ProxySocket.KLProxySocket
import com.CalreZa.KLNEKit.Record.KLTunnelCloseReason
import com.CalreZa.KLNEKit.Record.KLTunnelRecord
import com.CalreZa.KLNEKit.Record.KLTunnelStatus
import com.CalreZa.KLNEKit.TUN.KLTunProxySocket
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Acts as the delegate for every tunnel it creates, so close callbacks from tunnels come back to
 * tunnelDidClosed here.
 */
object KLTunnelManager : KLTunnelDelegate {
    /**
     * Idle limit for tunnels still in Invalid, ReadingRequest or WaitingTobeReady, in the units of
     * KLTimerManager.getTime(); tunnels in any other state use their own activeTimeout instead.
     */
    private const val KLTUNNELTIMEOUT = 120f
    /**
     * Above 96 live tunnels, each new tunnel first tries to reclaim one idle tunnel.
     */
    private const val KLTUNNEL_SOFT_LIMIT = 96
    /**
     * Above 160, the list is trimmed down to 159 before the new tunnel is added, force-closing by
     * traffic if idle tunnels are not enough.
     */
    private const val KLTUNNEL_HARD_LIMIT = 160
    /**
     * At 192 or more after purging finished tunnels, new connections are rejected outright.
     */
    private const val KLTUNNEL_ABSOLUTE_LIMIT = 192
    /**
     * Passed to forceFinalizeIfClosingLongerThan, so a tunnel stuck in closing past this grace is
     * finalized and dropped from the list when the next connection opens.
     */
    private const val KLTUNNEL_CLOSE_FINALIZE_GRACE = 2f

    /** Admission tokens regained per second while offline. */
    private const val OUTAGE_ADMISSIONS_PER_SECOND = 8.0

    /** Maximum number of admission tokens. */
    private const val OUTAGE_ADMISSION_BURST = 32.0

    /** How long a held socket waits before it is let in. */
    private const val OUTAGE_ADMISSION_HOLD_SECONDS = 1.0

    /** Interval between checks of the held sockets. */
    private const val OUTAGE_HELD_CHECK_INTERVAL_MILLIS = 100L

    /** Maximum number of sockets held during an outage. */
    private const val OUTAGE_MAX_HELD_SOCKETS = 64

    /**
     * The single serial queue that guards all mutable state in this object.
     */
    private val tunnelQueue: KLSerialQueue by lazy {
        KLSerialQueue("KLTunnelManager")
    }
    /**
     * One daemon thread that only times the 100 ms held-socket checks and hands the real work back
     * to tunnelQueue; its core thread times out after 10 s idle, so no thread stays up while
     * nothing is held.
     */
    private val heldCheckScheduler: ScheduledThreadPoolExecutor by lazy {
        ScheduledThreadPoolExecutor(1, ThreadFactory {
            Thread(it, "KLTunnelManager.held").also { t -> t.isDaemon = true }
        }).apply {
            setKeepAliveTime(10, TimeUnit.SECONDS)
            allowCoreThreadTimeOut(true)
        }
    }

    /**
     * Live tunnels; entries leave through tunnelDidClosedNow or through the purge at the start of
     * openTunnelOnQueue.
     */
    internal var tunnels = mutableListOf<KLTunnel>()
    /**
     * Next open id, starting at 1; a socket that passes the limits consumes an id even if it is
     * then rejected for cleanup admission, so ids can have gaps.
     */
    private var number = 1
    /** End id given to each tunnel's final record as it closes; starts at 1. */
    private var endNumber = 1
    /**
     * Non-empty means a drain is in progress: openTunnelOnQueue rejects new sockets, and every
     * latch here is counted down when the list becomes empty.
     */
    private val drainWaiters = linkedSetOf<CountDownLatch>()
    private val lastClosePendingLogTimes = linkedMapOf<Int, Long>()

    /**
     * Deadline is in seconds on the outageUptime clock.
     */
    class HeldProxySocket(val socket: KLProxySocket, val deadline: Double)
    /**
     * FIFO queue; each entry gets now plus the same hold time, so with a nondecreasing clock the
     * head always has the earliest deadline, which letHeldSocketsIn relies on.
     */
    private val heldSockets = ArrayDeque<HeldProxySocket>()
    /**
     * Token count, from 0 up to OUTAGE_ADMISSION_BURST; starts full so the first 32 sockets of an
     * outage are admitted at once.
     */
    private var outageAdmissions = OUTAGE_ADMISSION_BURST
    /**
     * NaN means no refill time yet, so the first offline admission spends a token without adding
     * any refill.
     */
    private var outageAdmissionsTime = Double.NaN
    /**
     * Keeps at most one held check pending on heldCheckScheduler.
     */
    private var heldCheckScheduled = false

    /** Test override for the local address snapshot; null uses the system's addresses. */
    @Volatile
    internal var localAddressSnapshotProviderForTesting: (() -> Set<String>?)? = null

    /** Deterministic outage clock (seconds); null leaves admission on the host monotonic clock. */
    @Volatile
    internal var outageUptimeProviderForTesting: (() -> Number)? = null

    /**
     * Ordering key built by sortedTunnels and compared by compareSortKeys.
     */
    data class TunnelSortKey(
        val tunnel: KLTunnel,
        val pendingPriority: Int,
        val lastActiveTime: Float
    )

    /**
     * Pending tunnels use the fixed 120 timeout, others their activeTimeout, both measured from
     * tServerReady, else tStart, else 0. Example: a WaitingTobeReady tunnel started at 10 is
     * reclaimable at now 140 (130 > 120). A NaN time makes the comparison false, so such a tunnel
     * is never reclaimed; one with no times counts as active at 0.
     */
    private fun canReclaimTunnel(tunnel: KLTunnel, now: Float): Boolean {
        if (tunnel.isCancelled) return false
        if (tunnel.record.status == KLTunnelStatus.Closed || tunnel.record.status == KLTunnelStatus.Closing) return false

        val lastActiveTime = tunnel.record.tServerReady ?: tunnel.record.tStart ?: 0f
        if (tunnel.record.status == KLTunnelStatus.Invalid ||
            tunnel.record.status == KLTunnelStatus.ReadingRequest ||
            tunnel.record.status == KLTunnelStatus.WaitingTobeReady
        ) {
            return (now - lastActiveTime) > KLTUNNELTIMEOUT
        }

        return (now - lastActiveTime) > tunnel.activeTimeout
    }

    /**
     * Iterates over a copy so tunnels leaving the list during forceClose do not disturb the loop.
     */
    private fun closeAllNow() {
        // Held sockets are dropped, not replayed.
        dropHeldSockets(streamOnly = false)
        tunnels.toList().forEach {
            it.forceClose(KLTunnelCloseReason.Manual)
        }
    }


    /**
     * The latch is registered before closing so that a tunnelDidClosedNow which empties the list
     * counts it down.
     */
    private fun closeAllAndDrainNow(latch: CountDownLatch) {
        drainWaiters.add(latch)
        // Held sockets are dropped here as well.
        dropHeldSockets(streamOnly = false)
        tunnels.toList().forEach {
            it.forceClose(KLTunnelCloseReason.Manual)
        }
        // If nothing was open, no close callback will come, so the latch is released here.
        if (tunnels.isEmpty()) latch.countDown()
    }

    /**
     * Runs after the wait; on timeout the remaining tunnels are force-finalized. Removing the
     * latch ends the drain for this caller, so new connections are accepted again once no other
     * waiter is left.
     */
    private fun awaitDrainStep(finished: Boolean, latch: CountDownLatch, timeoutMillis: Long): Boolean {
        if (!finished) {
            val stragglers = tunnels.toList()
            if (stragglers.isNotEmpty()) {
                val level = KLLogLevel.Warning
                // Messages are only built, lazily through the lambda, when the level passes the
                // file log level and logging sections are not turned off; the same guard repeats
                // throughout.
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "Tunnel drain timed out after ${timeoutMillis}ms; " +
                                "force-finalizing ${stragglers.size} straggler(s)"
                    }, level)
                }
                stragglers.forEach { it.forceFinalizeForShutdown() }
            }
        }
        return drainWaiters.remove(latch)
    }

    /**
     * Walks tunnels in sortedTunnels order, computed once up front, and closes up to maxCount
     * reclaimable ones with reason Memory. Returns how many were actually closed, which
     * trimTunnelsIfNeededForNewTunnel uses to decide on further force-closes.
     */
    private fun closeReclaimableTunnels(maxCount: Int, now: Float): Int {
        var count = 0
        for (entry in sortedTunnels()) {
            if (count >= maxCount) break
            val tunnel = entry.tunnel
            if (!canReclaimTunnel(tunnel, now)) continue
            tunnel.record.closeReason = KLTunnelCloseReason.Memory
            tunnel.forceClose(KLTunnelCloseReason.Memory)
            count++
        }
        return count
    }

    /**
     * Uses the plain close rather than forceClose; held sockets that are not TUN sockets stay
     * held.
     */
    private fun closeTUNTunnelsNow() {
        // Only held TUN sockets are dropped.
        dropHeldSockets(streamOnly = true)
        tunnels.filter { it.proxySocket is KLTunProxySocket }.forEach {
            it.close()
        }
    }

    /**
     * Closes the tunnels that were routed through [fromAdapterName] under the
     * [factoryName] group, each with a notice and a Manual close reason.
     */
    private fun closeTunnelsForFactorySwitchNow(
        factoryName: String,
        fromAdapterName: String,
        allowClosingRouteMove: Boolean = false
    ) {
        // In (a) && binds tighter than ||, so it is group name and old member together. (b) and
        // (c) require non-empty names, and (c) also needs allowClosingRouteMove and a proxy-mode
        // rule match.
        tunnels.filter {
            // (a) the flow selected this group and resolved to the old member.
            it.record.selectedPolicyName == factoryName &&
                    it.record.policyName == fromAdapterName ||
                    // (b) the flow's route-group choice for this group is the old member.
                    (fromAdapterName.isNotEmpty() && factoryName.isNotEmpty() &&
                            it.routeGroupChoices[factoryName] == fromAdapterName) ||
                    // (c) a proxy-mode flow whose selected policy is the old member.
                    (allowClosingRouteMove &&
                            fromAdapterName.isNotEmpty() &&
                            it.record.ruleMatchSource == "proxy-mode" &&
                            it.record.selectedPolicyName == fromAdapterName)
        }.forEach {
            it.record.appendNotice("Closing: policy group $factoryName switched from $fromAdapterName")
            it.record.closeReason = KLTunnelCloseReason.Manual
            it.close(3000L)
        }
    }

    /**
     * Runs later on the queue, so it checks again that the engine is running and that this outage
     * is still the open one; if the network came back or a newer outage started, nothing is
     * closed. Tunnels dialled to a loopback host are kept.
     */
    private fun closeTunnelsForOutageNow(outage: Long) {
        if (!KLRunManager.running) {
            return
        }
        val guard = KLOfflineGuard
        if (!guard.isOffline() || guard.openOutage != outage) {
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[OFFLINE] Outage $outage was over before its connections were closed; kept" }, level)
            }
            return
        }
        var closed = 0
        var kept = 0
        tunnels.toList().forEach { tunnel ->
            if (tunnel.isCancelled ||
                tunnel.record.status == KLTunnelStatus.Closed ||
                tunnel.record.status == KLTunnelStatus.Closing
            ) return@forEach
            if (isDialledToThisDevice(tunnel)) {
                kept++
                return@forEach
            }
            tunnel.record.appendNotice("Tunnel closed because there is no network.")
            tunnel.forceClose(KLTunnelCloseReason.NetworkChanged)
            closed++
        }
        // Each close sends the client a reset of its own.
        KLOfflineGuard.noteConnectionsClosed(closed)
        val level = KLLogLevel.Notify
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "[OFFLINE] Outage $outage: closed $closed connection(s), " +
                        "each with a reset to its client; kept $kept to this device"
            }, level)
        }
    }

    /**
     * Lets every live tunnel close itself if the rule table change reroutes it.
     */
    private fun closeTunnelsReroutedNow(change: KLRuleTableChange) {
        tunnels.toList().forEach { it.closeIfReroutedByChange(change) }
    }

    private fun isPathOrphanTunnel(tunnel: KLTunnel, currentLocalAddresses: Set<String>): Boolean {
        if (currentLocalAddresses.isEmpty() ||
            tunnel.record.status != KLTunnelStatus.Forwarding
        ) return false
        val adapter = tunnel.activeAdapterForNetworkChange() ?: return false
        if (adapter.sourceAddressIsInsideTunnel) return false
        // Normalized the same way as the address set, so textual forms of the same IPv6 address
        // compare equal.
        val source = normalizeAddress(adapter.sourceIPAddress) ?: return false
        return source !in currentLocalAddresses
    }

    private fun currentTunnelRecordSnapshotsStatic(): List<Map<String, Any?>> {
        return tunnels.map { it.record.snapshot().toMap() }
    }

    /**
     * Sockets are collected first and torn down after removal; each teardown step is wrapped in
     * runCatching so one failing step does not skip the rest or the other sockets.
     */
    private fun dropHeldSockets(streamOnly: Boolean) {
        if (heldSockets.isEmpty()) return
        val dropped = mutableListOf<KLProxySocket>()
        // With streamOnly, only KLTunProxySocket entries are removed and the rest stay held.
        heldSockets.removeAll { held ->
            val remove = !streamOnly || held.socket is KLTunProxySocket
            if (remove) dropped.add(held.socket)
            remove
        }
        dropped.forEach { socket ->
            runCatching { socket.prepareErrorClose() }
            runCatching { socket.disconnect() }
            runCatching { socket.socket?.close() }
        }
    }

    /**
     * Despite the name, each round picks the open tunnel with the least rx+tx traffic, ties broken
     * by the lowest id, and force-closes it with reason Memory. The list is filtered afresh each
     * round; when no candidate is left, return@repeat only ends that round.
     */
    private fun forceCloseOldestTunnels(count: Int) {
        repeat(count) {
            val candidate = tunnels
                .filter { !it.isCancelled }
                .filter { it.record.status != KLTunnelStatus.Closed && it.record.status != KLTunnelStatus.Closing }
                .minWithOrNull(compareBy<KLTunnel> {
                    // Least traffic first, then the lowest id.
                    saturatedTraffic(it.record.rx, it.record.tx)
                }.thenBy { it.record.id }) ?: return@repeat
            candidate.record.closeReason = KLTunnelCloseReason.Memory
            candidate.forceClose(KLTunnelCloseReason.Memory)
        }
    }

    /**
     * While offline, new sockets are admitted from a token bucket; once it is empty they
     * wait in [heldSockets] until their deadline. Returns true if the socket was held.
     */
    private fun holdSocketForOutage(socket: KLProxySocket): Boolean {
        // Going online refills the bucket and clears the refill time, so the next outage starts
        // with a full burst.
        val guard = KLOfflineGuard
        if (!guard.isOffline()) {
            outageAdmissions = OUTAGE_ADMISSION_BURST
            outageAdmissionsTime = Double.NaN
            return false
        }
        val now = outageUptime()
        if (!outageAdmissionsTime.isNaN()) {
            // Refill is elapsed seconds times 8, capped at 32. Example: 0.5 tokens and 0.25 s
            // elapsed gives 0.5 + 2 = 2.5, the socket is admitted and 1.5 remain.
            outageAdmissions = min(
                OUTAGE_ADMISSION_BURST,
                outageAdmissions + (now - outageAdmissionsTime) * OUTAGE_ADMISSIONS_PER_SECOND
            )
        }
        outageAdmissionsTime = now
        if (outageAdmissions >= 1.0) {
            outageAdmissions -= 1.0
            return false
        }
        // With 64 sockets already held, further sockets are admitted at once instead of being
        // held.
        if (heldSockets.size >= OUTAGE_MAX_HELD_SOCKETS) return false
        heldSockets.addLast(HeldProxySocket(socket, now + OUTAGE_ADMISSION_HOLD_SECONDS))
        guard.noteConnectionDelayed()
        scheduleHeldCheck()
        return true
    }

    /**
     * Ascending by pendingPriority, then by lastActiveTime, then by record id, so the order is
     * total and stable.
     */
    private fun compareSortKeys(lhs: TunnelSortKey, rhs: TunnelSortKey): Int {
        val pendingPriorityCompare = lhs.pendingPriority.compareTo(rhs.pendingPriority)
        if (pendingPriorityCompare != 0) return pendingPriorityCompare
        val lastActiveTimeCompare = lhs.lastActiveTime.compareTo(rhs.lastActiveTime)
        if (lastActiveTimeCompare != 0) return lastActiveTimeCompare
        return lhs.tunnel.record.id.compareTo(rhs.tunnel.record.id)
    }

    /**
     * An adapter, socket or host that is missing or empty counts as not dialled to this device.
     */
    private fun isDialledToThisDevice(tunnel: KLTunnel): Boolean {
        val host = tunnel.activeAdapterForNetworkChange()
            ?.socket?.host?.takeIf { it.isNotEmpty() }
            ?: return false
        return KLOfflineGuard.isLoopbackHost(host)
    }

    /**
     * When back online every held socket is let in; while offline only those whose deadline has
     * passed, in FIFO order. They go straight to openTunnelOnQueue, so a released socket is not
     * held again.
     */
    private fun letHeldSocketsIn() {
        if (heldSockets.isEmpty()) return
        val online = !KLOfflineGuard.isOffline()
        val now = outageUptime()
        while (heldSockets.isNotEmpty() && (online || heldSockets.first().deadline <= now)) {
            openTunnelOnQueue(heldSockets.removeFirst().socket)
        }
    }

    /**
     * Addresses from the test provider or the system are normalized; a provider returning null
     * falls back to the system list. UDP forwarding tunnels are left alone, Forwarding tunnels
     * close only when orphaned, and pending tunnels always close.
     */
    private fun networkChangedNow() {
        val boundaryTime = KLTimerManager.getTime()
        val currentLocalAddresses = localAddressSnapshotProviderForTesting?.invoke()?.mapNotNull {
            normalizeAddress(it)
        }?.toSet() ?: KLSystemNetwork.currentLocalIPAddresses().mapNotNull {
            normalizeAddress(it)
        }.toSet()
        // Iterate over a snapshot of the live list.
        tunnels.toList().forEach { tunnel ->
            if (tunnel.isCancelled) return@forEach
            if (tunnel.record.status == KLTunnelStatus.Closed || tunnel.record.status == KLTunnelStatus.Closing) return@forEach
            if (tunnel.record.status == KLTunnelStatus.ForwardUDP) return@forEach
            if (tunnel.record.status == KLTunnelStatus.Forwarding) {
                if (isPathOrphanTunnel(tunnel, currentLocalAddresses)) {
                    tunnel.record.appendNotice("Tunnel closed because its source interface vanished after a network change.")
                    tunnel.forceClose(KLTunnelCloseReason.NetworkChanged)
                }
                return@forEach
            }
            if (shouldCloseTunnelForNetworkChanged(tunnel, boundaryTime)) {
                tunnel.record.appendNotice("Tunnel closed because network changed.")
                tunnel.forceClose(KLTunnelCloseReason.NetworkChanged)
            }
        }
    }

    /**
     * Drops any zone suffix after '%', rejects blank and non-IP input, then canonicalizes the
     * literal through InetAddress. Example: "fe80::1%wlan0" becomes "fe80:0:0:0:0:0:0:1". Any
     * exception gives null.
     */
    private fun normalizeAddress(address: String?): String? {
        if (address == null) return null
        val stripped = address.substringBefore('%', address).ifBlank { return null }
        if (!KLUtils.isIP(stripped)) return null
        return runCatching {
            val hostAddress = InetAddress.getByName(stripped).hostAddress
            hostAddress.substringBefore('%', hostAddress)
        }.getOrNull()
    }

    private fun openTunnelNow(proxySocket: KLProxySocket) {
        // While draining, the socket goes straight to openTunnelOnQueue, which rejects it.
        if (drainWaiters.isEmpty() && holdSocketForOutage(proxySocket)) return
        openTunnelOnQueue(proxySocket)
    }

    /**
     * The order matters: reject while draining, purge finished and stale-closing tunnels, check
     * the absolute limit against the purged count, trim, then assign an id and start the tunnel.
     */
    private fun openTunnelOnQueue(proxySocket: KLProxySocket) {
        if (drainWaiters.isNotEmpty()) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Tunnel manager is draining; rejecting new connection" }, level)
            }
            proxySocket.disconnect()
            return
        }
        val now = KLTimerManager.getTime()
        var forceFinalized = 0
        // Iterates over a copy because entries are removed from tunnels inside the loop.
        tunnels.toList().forEach { tunnel ->
            if (tunnel.record.status == KLTunnelStatus.Closed) {
                tunnels.remove(tunnel)
            } else if (tunnel.forceFinalizeIfClosingLongerThan(KLTUNNEL_CLOSE_FINALIZE_GRACE, now)) {
                tunnels.remove(tunnel)
                forceFinalized++
            }
        }
        if (forceFinalized > 0) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "[MANAGER] Force-finalized $forceFinalized stale closing tunnels" }, level)
            }
        }
        // Checked after the purge, so tunnels already closed do not count toward the limit.
        if (tunnels.size >= KLTUNNEL_ABSOLUTE_LIMIT) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Tunnel count ${tunnels.size} exceeds absolute limit ${KLTUNNEL_ABSOLUTE_LIMIT}, rejecting new connection" }, level)
            }
            proxySocket.disconnect()
            return
        }

        trimTunnelsIfNeededForNewTunnel(now)
        // The id is set on the socket before the KLTunnel is built from it.
        val tunnelId = number++
        proxySocket.tunnelId = tunnelId
        val tunnel = KLTunnel(proxySocket, this)
        if (tunnel.cleanupAdmissionFailed) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Tunnel cleanup admission exhausted; rejecting new connection" }, level)
            }
            proxySocket.disconnect()
            return
        }
        // Records the engine generation before the tunnel joins the list;
        // liveTunnelCountsByGeneration groups on it.
        tunnel.engineGeneration = KLRunManager.getActiveGeneration()
        tunnels.add(tunnel)
        val level = KLLogLevel.Developer
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "Tunnel opened id=$tunnelId total=${tunnels.size}" }, level)
        }
        tunnel.openTunnel()
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[COUNT]: [+]${tunnels.size}" }, level)
        }
    }

    /**
     * A test provider's Number is converted to Double; otherwise System.nanoTime in seconds, whose
     * origin is arbitrary, so only differences such as refill time and deadlines are meaningful.
     */
    private fun outageUptime(): Double = outageUptimeProviderForTesting?.invoke()?.toDouble() ?:
            (System.nanoTime() / 1_000_000_000.0)

    private fun resetOutageAdmissionNow() {
        // Held sockets do not survive the reset.
        dropHeldSockets(streamOnly = false)
        outageAdmissions = OUTAGE_ADMISSION_BURST
        outageAdmissionsTime = Double.NaN
    }

    private fun heldSocketCountNow(): Int = heldSockets.size

    /**
     * Adds rx and tx, returning Long.MAX_VALUE instead of wrapping when both are non-negative and
     * the sum would overflow. Example: (MAX − 5) + 10 gives MAX. Negative inputs are added as they
     * are.
     */
    private fun saturatedTraffic(left: Long, right: Long): Long {
        return if (left >= 0L && right >= 0L && left > Long.MAX_VALUE - right) {
            Long.MAX_VALUE
        } else {
            left + right
        }
    }

    /**
     * Each check clears the flag, lets due sockets in and schedules itself again while anything is
     * still held, so checks run every 100 ms until the queue is empty.
     */
    private fun scheduleHeldCheck() {
        if (heldCheckScheduled || heldSockets.isEmpty()) return
        heldCheckScheduled = true
        heldCheckScheduler.schedule(
            {
                tunnelQueue.dispatch {
                    heldCheckScheduled = false
                    letHeldSocketsIn()
                    scheduleHeldCheck()
                }
            },
            OUTAGE_HELD_CHECK_INTERVAL_MILLIS,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Closes only tunnels still pending: Invalid, ReadingRequest or WaitingTobeReady.
     */
    private fun shouldCloseTunnelForNetworkChanged(tunnel: KLTunnel, now: Float): Boolean {
        return when (tunnel.record.status) {
            KLTunnelStatus.Invalid,
            KLTunnelStatus.ReadingRequest,
            KLTunnelStatus.WaitingTobeReady -> true
            else -> false
        }
    }

    /**
     * NaN times are mapped to 0. Example: a pending tunnel started at 50 sorts before a forwarding
     * tunnel ready at 10, because the pending priority is compared first.
     */
    private fun sortedTunnels(): List<TunnelSortKey> {
        return tunnels.map { tunnel ->
            // 1 while still pending; XORed so pending tunnels sort first,
            // then by last active time, then by id.
            val pendingPriority = if (tunnel.record.status == KLTunnelStatus.Invalid ||
                tunnel.record.status == KLTunnelStatus.ReadingRequest ||
                tunnel.record.status == KLTunnelStatus.WaitingTobeReady
            ) 1 else 0
            TunnelSortKey(
                tunnel = tunnel,
                pendingPriority = pendingPriority xor 1,
                lastActiveTime = (tunnel.record.tServerReady ?: tunnel.record.tStart ?: 0f).takeIf { !it.isNaN() } ?: 0f
            )
        }.sortedWith(::compareSortKeys)
    }

    /**
     * Example: with 170 tunnels, forceCloseCount is 170 − 159 = 11; if only 4 are reclaimable, 7
     * more are force-closed by traffic. Between 97 and 160 at most one tunnel is reclaimed per new
     * connection.
     */
    private fun trimTunnelsIfNeededForNewTunnel(now: Float) {
        if (tunnels.size <= KLTUNNEL_SOFT_LIMIT) return
        if (tunnels.size <= KLTUNNEL_HARD_LIMIT) {
            closeReclaimableTunnels(1, now)
            return
        }
        val forceCloseCount = tunnels.size - (KLTUNNEL_HARD_LIMIT - 1)
        val closedCount = closeReclaimableTunnels(forceCloseCount, now)
        if (closedCount < forceCloseCount) {
            forceCloseOldestTunnels(forceCloseCount - closedCount)
        }
    }

    /**
     * The end id comes from a separate counter, so it follows close order rather than open order.
     * When the list becomes empty, every registered drain latch is released.
     */
    private fun tunnelDidClosedNow(tunnel: KLTunnel) {
        tunnels.remove(tunnel)
        val endId = endNumber++
        val record = tunnel.finalRecordWithEndId(endId)
        tunnel.pushTunnelRecordSnapshot(record)
        KLReportManager.recordConnectionResult(record)
        val level = KLLogLevel.Developer
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "Tunnel closed total=${tunnels.size} reason=${record.closeReason}" }, level)
        }
        // Full record description for the trace log.
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[DESC] ${record.getToDescription()}" }, level)
        }
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "[COUNT]: [-]${tunnels.size}" }, level)
        }
        if (tunnels.isEmpty()) {
            drainWaiters.forEach { it.countDown() }
        }
    }

    // public API
    /**
     * Drops the held sockets and force-closes every tunnel on the tunnel queue.
     * Does not wait for the tunnels to finish closing.
     */
    fun closeAll() {
        tunnelQueue.sync {
            closeAllNow()
        }
    }

    /**
     * A negative timeout is treated as 0. The wait happens outside any queue block so close
     * callbacks can still run on tunnelQueue. An interrupt restores the flag and counts as not
     * finished. Queued records are flushed before returning whether everything closed in time.
     */
    fun closeAllAndDrain(timeoutMillis: Long): Boolean {
        val timeout = timeoutMillis.coerceAtLeast(0L)
        val latch = CountDownLatch(1)
        tunnelQueue.sync {
            closeAllAndDrainNow(latch)
        }
        val finished = try {
            latch.await(timeout, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        tunnelQueue.sync { awaitDrainStep(finished, latch, timeout) }
        KLTunnelRecordPushCoordinator.flush()
        return finished
    }

    fun closeTUNTunnels() {
        tunnelQueue.sync {
            closeTUNTunnelsNow()
        }
    }

    /**
     * Returns false when no live tunnel has that record id; the tunnel is closed with the plain
     * close.
     */
    fun closeTunnel(id: Int): Boolean {
        return tunnelQueue.sync {
            val tunnel = tunnels.firstOrNull { it.record.id == id } ?: return@sync false
            tunnel.close()
            true
        }
    }

    fun closeTunnelsForFactorySwitch(
        factoryName: String,
        fromAdapterName: String,
        allowClosingRouteMove: Boolean = false
    ) {
        tunnelQueue.sync {
            closeTunnelsForFactorySwitchNow(factoryName, fromAdapterName, allowClosingRouteMove)
        }
    }

    /**
     * Asynchronous, so the outage may be over by the time it runs; closeTunnelsForOutageNow checks
     * for that.
     */
    fun closeTunnelsForOutage(outage: Long) {
        tunnelQueue.dispatch {
            closeTunnelsForOutageNow(outage)
        }
    }

    /**
     * A null change is ignored.
     */
    fun closeTunnelsReroutedByChange(change: KLRuleTableChange?) {
        if (change == null) return
        tunnelQueue.dispatch { closeTunnelsReroutedNow(change) }
    }

    internal fun currentTunnelRecordSnapshots(): List<Map<String, Any?>> {
        return tunnelQueue.sync {
            currentTunnelRecordSnapshotsStatic()
        }
    }

    /**
     * Report accumulators are reset at once on the caller's thread; the tunnel sweep runs later on
     * the queue.
     */
    fun networkChanged() {
        KLReportManager.resetAllAccumulators()
        tunnelQueue.dispatch {
            networkChangedNow()
        }
    }

    /**
     * Asynchronous; the socket may be held, rejected or opened once the queue runs it.
     */
    fun openTunnel(socket: KLProxySocket) {
        tunnelQueue.dispatch {
            openTunnelNow(socket)
        }
    }

    internal fun resetOutageAdmissionForTesting() {
        tunnelQueue.sync {
            resetOutageAdmissionNow()
        }
    }

    internal fun heldSocketCountForTesting(): Int {
        return tunnelQueue.sync {
            heldSocketCountNow()
        }
    }

    fun getCount(): Int {
        return tunnelQueue.sync {
            tunnels.size
        }
    }

    /**
     * Keyed by the engineGeneration stamped in openTunnelOnQueue.
     */
    fun liveTunnelCountsByGeneration(): Map<Long, Int> {
        return tunnelQueue.sync {
            tunnels.groupingBy { it.engineGeneration }.eachCount()
        }
    }

    internal fun testingUpdateRecord(number: Int, update: (KLTunnelRecord) -> Unit): Boolean {
        return tunnelQueue.sync {
            val tunnel = tunnels.firstOrNull { it.record.id == number } ?: return@sync false
            update(tunnel.record)
            true
        }
    }

    internal fun testingUpdateTunnel(number: Int, update: (KLTunnel) -> Unit): Boolean {
        return tunnelQueue.sync {
            val tunnel = tunnels.firstOrNull { it.record.id == number } ?: return@sync false
            update(tunnel)
            true
        }
    }

    /**
     * Called by a tunnel when it finishes closing; blocks the caller until the removal and record
     * push are done on the queue.
     */
    override fun tunnelDidClosed(tunnel: KLTunnel) {
        tunnelQueue.sync {
            tunnelDidClosedNow(tunnel)
        }
    }
}
