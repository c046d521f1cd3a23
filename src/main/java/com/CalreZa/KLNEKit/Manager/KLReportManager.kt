/*
 * Watches connection outcomes, UDP datagrams, config updates, policy-group switches, traffic speed
 * and a few direct signals, and turns patterns in them into report events such as mass connection
 * failure, unavailable node, traffic surge or policy flapping. Public record methods capture their
 * inputs and hand the work to reportQueue. There the detectors update per-key windows and maps.
 * When a threshold is crossed and the key's cooldown has passed, they build an event, enter a
 * cooldown and call dispatchEvent. dispatchEvent stamps the end time, keeps the event in a bounded
 * in-memory ring with a rising sequence number, writes it through KLDBManager, calls the listener
 * and posts KLReportEventNotification. Surge detection runs on onSecondPassed ticks after activate
 * registers with KLTimerManager; stop unregisters and clears the surge baseline.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Record.KLProxySocketRecordType
import com.CalreZa.KLNEKit.Record.KLTunnelCloseReason
import com.CalreZa.KLNEKit.Record.KLTunnelRecord
import com.CalreZa.KLNEKit.Record.KLUDPTunnelCloseReason
import com.CalreZa.KLNEKit.Record.KLUDPTunnelRecord
import com.CalreZa.KLNEKit.Record.KLUDPTunnelStatus
import com.CalreZa.KLNEKit.Utils.KLPlatformGate
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object KLReportManager : KLTimerDelegate, KLNotificationDelegate {

    /**
     * When false, dispatchEvent drops events, but the detectors have already updated their
     * counters and cooldowns by then.
     */
    @Volatile var enabled: Boolean = true

    // region Config
    const val MASS_FAILURE_WINDOW = 60.0
    /**
     * A mass failure needs at least this many failures of one source, protocol and reason within
     * the 60-second window. For TCP, failures must also make up MASS_FAILURE_RATE of all outcomes
     * for that source and protocol: 20 of 50 gives 0.4 and reports, while 20 of 100 gives 0.2 and
     * does not.
     */
    const val MASS_FAILURE_THRESHOLD = 20
    const val MASS_FAILURE_RATE = 0.30

    /**
     * For this many seconds after startup or resetAllAccumulators, per-node unavailable and
     * dial-failure records are dropped.
     */
    const val SERVICE_UNAVAILABLE_GRACE = 60.0

    /**
     * Default cooldown in seconds for every report key. It is also how long node reports stay
     * suppressed after a mass failure, and how long a flapping group's switches are held back.
     */
    const val COOLDOWN_INTERVAL = 120.0

    /**
     * A second's combined bytes must exceed this multiple of the baseline mean, continuously for
     * TRAFFIC_SURGE_DURATION seconds. The baseline holds at most SURGE_BASELINE_WINDOW
     * one-per-second samples.
     */
    const val TRAFFIC_SURGE_MULTIPLIER = 5.0
    const val TRAFFIC_SURGE_DURATION = 60.0
    const val SURGE_BASELINE_WINDOW = 300

    /**
     * Reaching the threshold number of switches of one group within the window reports flapping
     * instead of a single switch.
     */
    const val POLICY_FLAP_WINDOW = 60.0
    const val POLICY_FLAP_THRESHOLD = 3

    /**
     * Failures for one URL needed before a report; there is no time window, and the list empties
     * only on a report or a success.
     */
    const val CONFIG_FAILURE_COUNT = 2
    /**
     * Cooldown after a node's service-unavailable report; recordNodeWorked can shorten it.
     */
    const val SERVICE_UNAVAILABLE_REPEAT = 1800.0

    /**
     * Cap on stored entries per node, applied before pruning to SERVICE_UNAVAILABLE_WINDOW.
     */
    const val MAX_NODE_FAILURES = 128
    /**
     * Set by suppressServiceUnavailable after a mass failure; reportNodeUnavailable sends nothing
     * while now() is before it.
     */
    private var serviceUnavailableSuppressUntil: Double = 0.0

    // region State
    @Volatile
    private var active: Boolean = true

    /**
     * The detector maps, baseline and suppression fields are read and written only inside tasks on
     * this queue or its sync block. The UDP settled counter is the exception: callers touch it
     * directly, so it has its own lock.
     */
    private val reportQueue = KLSerialQueue("KLNEKit.Report")

    /**
     * Proxy-closed or dial failures of one node are counted within this many seconds, and
     * SERVICE_UNAVAILABLE_COUNT of them trigger a report.
     */
    const val SERVICE_UNAVAILABLE_WINDOW = 300.0

    const val SERVICE_UNAVAILABLE_COUNT = 3

    /**
     * A dial closed with an Unknown reason counts as a dial failure only after going unanswered
     * this many seconds.
     */
    const val SERVICE_UNAVAILABLE_DIAL_UNANSWERED = 10.0

    /**
     * Dial failures must cover at least this many distinct hosts before a node is reported.
     */
    const val SERVICE_UNAVAILABLE_DIAL_HOSTS = 2

    /**
     * Maps a report key to the time until which that key stays silent.
     */
    private val cooldownMap = mutableMapOf<String, Double>()

    /**
     * Keys come from accKey. The matching total map uses an empty reason, so a key like TUN|TCP|
     * counts every outcome of that source and protocol.
     */
    private val failureCountMap = mutableMapOf<String, KLReportWindowCount>()

    private val totalCountMap = mutableMapOf<String, KLReportWindowCount>()

    /**
     * Per node, timestamps of proxy-closed connections that became ready but received nothing.
     */
    private val nodeUnavailableMap = mutableMapOf<String, ArrayDeque<Double>>()

    /**
     * Per node, the time and host of each dial failure; recordNodeWorked removes the node's entry.
     */
    private val nodeDialFailureMap = mutableMapOf<String, ArrayDeque<Pair<Double, String>>>()

    /**
     * Connection results queued by weighResult but not yet run; compared with the platform limit
     * to drop the excess.
     */
    private val pendingResults = AtomicInteger()

    private val droppedResults = AtomicLong()

    private val configFailureMap = mutableMapOf<String, MutableList<Double>>()

    private val udpSettledLock = Any()

    /**
     * Counts settled UDP flows and datagrams as the denominator for UDP failure rates; it is
     * written from caller threads, hence udpSettledLock.
     */
    private val udpSettledCount = KLReportWindowCount(MASS_FAILURE_WINDOW)

    /**
     * One sample per second of total bytes, oldest first; surgeBaselineSum tracks their sum, so
     * the mean needs no rescan.
     */
    private val surgeBaselineSamples = ArrayDeque<Double>()

    private var surgeBaselineSum: Double = 0.0

    /**
     * Time of the last sample; null after a reset, so the next tick fills no gap.
     */
    private var lastSurgeSampleTime: Double? = null

    /**
     * Time traffic first exceeded the threshold in the current run; 0.0 means it is not over the
     * threshold.
     */
    private var surgeOverThresholdSince: Double = 0.0

    /**
     * Written by onSecondPassed outside the queue; it lets one idle tick through after traffic
     * stops, so the drop gets sampled.
     */
    @Volatile
    private var trafficWasMoving: Boolean = false

    /**
     * Per policy group, the times of recent switches, pruned to POLICY_FLAP_WINDOW.
     */
    private val policySwitchMap = mutableMapOf<String, MutableList<Double>>()

    private var policyFlapSuppressUntil: Double = 0.0

    /**
     * Only one group can be under flap suppression at a time; a later flap in another group
     * replaces it.
     */
    private var policyFlapSuppressName: String? = null

    @Volatile
    var listener: ((KLReportEvent) -> Unit)? = null

    /**
     * Replaceable together with trafficSpeedProvider; resetTestingOverrides restores both
     * defaults.
     */
    internal var nowProvider: () -> Double = { KLTimerManager.preciseTime }

    internal var trafficSpeedProvider: () -> Pair<Long, Long> =
        { KLTrafficManager.INSTANCE.globalRxSpeed to KLTrafficManager.INSTANCE.globalTxSpeed }

    // Needs nowProvider, so it is initialized after it.
    private var serviceUnavailableGraceUntil: Double = now() + SERVICE_UNAVAILABLE_GRACE

    init {
        // Subscribes to primary adapter changes of policy groups, which receiveNotification
        // handles.
        KLNotificationCenter.register(
            "kFactoryPrimaryAdapterChange",
            this,
        )
    }

    private const val MAX_RECENT_EVENTS: Int = 200

    private val recentEventsLock = Any()

    /**
     * Holds the last MAX_RECENT_EVENTS event maps, in the same form written to the database,
     * guarded by recentEventsLock and dropping the oldest first.
     */
    private val recentEvents = ArrayDeque<Map<String, Any>>()

    private var lastEventSeq: Long = 0

    /**
     * A caller can keep this value and later pass it to recentEventsAfterSeq to fetch only newer
     * events.
     */
    fun latestEventSeq(): Long = synchronized(recentEventsLock) { lastEventSeq }

    fun recentEventsAfterSeq(seq: Long): List<Map<String, Any?>> = synchronized(recentEventsLock) {
        // A seq of 0 or below returns the whole ring; otherwise only events with a larger seq come
        // back, e.g. after 57, events 58 onward that are still held.
        if (seq <= 0) recentEvents.toList() else recentEvents.filter { ((it["seq"] as? Number)?.toLong() ?: 0L) > seq }
    }

    /**
     * since is compared with the stored time, which includes KLTimerManager.startTimeInterval, so
     * it must use that same scale; 0 or below returns everything.
     */
    fun recentEventsSince(since: Double = 0.0): List<Map<String, Any?>> = synchronized(recentEventsLock) {
        if (since <= 0) recentEvents.toList()
        else recentEvents.filter { ((it["time"] as? Number)?.toDouble() ?: 0.0) > since }
    }

    // region Lifecycle

    fun activate() {
        // Re-enables tick handling after stop; queued tick tasks check active again before
        // running.
        active = true
        KLTimerManager.register(this)
    }

    fun stop() {
        // Clearing active first makes already queued tick tasks do nothing. The synchronous reset
        // then empties the baseline, so a later activate starts a fresh one.
        active = false
        KLTimerManager.unregister(this)
        reportQueue.sync { resetSurgeBaseline() }
    }

    // region Recording

    fun recordConnectionResult(record: KLTunnelRecord) = weighResult { recordConnectionOutcome(record) }

    /**
     * REJECT policies are ignored. Timeouts and send failures take the weighed UDP failure path. A
     * forwarding flow closed with Unknown counts only toward the settled total, and any other
     * close is dropped.
     */
    fun recordUDPConnectionResult(record: KLUDPTunnelRecord) {
        if (record.policyName?.startsWith("REJECT") == true) return
        val reason = when (record.closeReason) {
            KLUDPTunnelCloseReason.Timeout -> "timeout"
            KLUDPTunnelCloseReason.AdapterFail, KLUDPTunnelCloseReason.ResolveFail -> "sendFail"
            else -> {
                if (record.status == KLUDPTunnelStatus.Forwarding &&
                    record.closeReason == KLUDPTunnelCloseReason.Unknown) {
                    countUDPDatagramSettled(now())
                }
                return
            }
        }
        weighResult { recordUDPFailure(reason) }
    }

    /**
     * Each datagram sent without a REJECT policy adds to the UDP failure-rate denominator; this
     * runs on the caller's thread, not on the queue.
     */
    fun recordUDPDatagramSent(policyName: String?) {
        if (policyName != null && policyName.startsWith("REJECT")) return
        countUDPDatagramSettled(now())
    }

    private fun countUDPDatagramSettled(time: Double) {
        synchronized(udpSettledLock) {
            udpSettledCount.addAt(time)
        }
    }

    private fun udpDatagramsSettledInWindowEndingAt(time: Double): Int =
        synchronized(udpSettledLock) { udpSettledCount.countInWindowEndingAt(time) }

    /**
     * The map must carry non-empty url and failureReason strings; otherwise recordConfigFailure
     * ignores it.
     */
    fun recordConfigUpdateFailure(errorInfo: Map<String, Any?>) {
        reportQueue.dispatch {
            recordConfigFailure(errorInfo)
        }
    }

    /**
     * A success wipes the URL's failure list, so failures must repeat with no success between them
     * to be reported.
     */
    fun recordConfigUpdateSuccess(url: String) {
        if (url.isEmpty()) return
        reportQueue.dispatch {
            clearConfigFailures(url)
        }
    }

    /**
     * The arguments are handed to the task in swapped order, to match recordExitIPChange(ip,
     * previousIP).
     */
    fun recordExitIPChanged(previousIP: String, ip: String) {
        if (ip.isEmpty()) return
        reportQueue.dispatch {
            recordExitIPChange(ip, previousIP)
        }
    }

    /**
     * Only rules with notification text report. Rule and session values are read on the caller's
     * thread before dispatch. The interval defaults to 300 seconds when the rule's is zero or
     * negative. A missing session gives an empty host, port 0 and no process entry.
     */
    fun recordRuleNotification(rule: KLRule, session: KLConnectSession?) {
        val text = rule.notificationText?.takeIf { it.isNotEmpty() } ?: return
        val ruleDescription = rule.toString()
        val interval = rule.notificationInterval.takeIf { it > 0 } ?: 300.0
        val host = session?.host ?: ""
        val port = session?.port ?: 0
        val policy = rule.direction
        val process = session?.processName ?: ""
        reportQueue.dispatch {
            recordRuleNotificationTask(ruleDescription, interval, text, host, port, policy, process)
        }
    }

    fun recordTailscaleEvent(subType: String, summary: String, detail: String, controlServer: String? = null) {
        if (subType.isEmpty()) return
        reportQueue.dispatch {
            reportTailscaleEventTask(subType, summary, detail, controlServer)
        }
    }

    fun recordTailscaleHomeDERPChange(previousRegion: Int, region: Int, controlServer: String) {
        reportQueue.dispatch {
            recordTailscaleHomeDERPChangeTask(previousRegion, region, controlServer)
        }
    }

    /**
     * windowSeconds is truncated to whole seconds, e.g. 12.9 becomes 12; that value both goes into
     * the event and sets its start time.
     */
    fun recordPathBlackhole(timeoutCount: Int, distinctHosts: Int, windowSeconds: Double, lastHost: String? = null) {
        val windowLength = windowSeconds.toLong()
        reportQueue.dispatch {
            recordPathBlackholeTask(timeoutCount, distinctHosts, windowLength, lastHost)
        }
    }

    fun resetAllAccumulators() {
        reportQueue.dispatch { resetAllAccumulatorsTask() }
    }

    // region Dispatch

    private fun dispatchEvent(event: KLReportEvent) {
        // Events are dropped here while disabled, after callers have already entered cooldowns and
        // reset counters.
        if (!enabled) return
        // endTime is the dispatch moment; startTime, set when the event was built, can be earlier,
        // such as the first failure in a window.
        event.endTime = now()
        val level = KLLogLevel.Developer
        // The message lambda is built only when the Developer level passes the file log level and
        // logging sections are not off.
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({
                "[REPORT] dispatch type=${event.type} scenario=${event.scenarioKey} userInfo=${event.userInfo}"
            }, level)
        }
        // Recorded before the listener and notification run, so both can already find the event in
        // the recent ring.
        recordEvent(event)
        listener?.invoke(event)
        KLNotificationCenter.post(
            "KLReportEventNotification",
            mapOf("event" to event),
        )
    }

    /**
     * Times are shifted by KLTimerManager.startTimeInterval before storing; a startTime of 0 stays
     * 0 instead of becoming the bare offset.
     */
    private fun recordEvent(event: KLReportEvent) {
        val offset = KLTimerManager.startTimeInterval
        val endTime = event.endTime + offset
        val startTime = if (event.startTime > 0) event.startTime + offset else 0.0
        val map = mutableMapOf<String, Any>(
            "time" to endTime,
            "start_time" to startTime,
            "type" to event.type.ordinal,
            "type_name" to event.type.eventTypeName(),
            "scenario" to event.scenarioKey,
            "user_info" to event.userInfo,
        )
        // The sequence number is assigned and the ring trimmed under the lock. An immutable copy
        // is taken, so the database write happens outside the lock.
        val snapshot = synchronized(recentEventsLock) {
            lastEventSeq += 1
            map["seq"] = lastEventSeq
            recentEvents.add(map)
            while (recentEvents.size > MAX_RECENT_EVENTS) {
                recentEvents.removeFirst()
            }
            map.toMap()
        }
        // A failing JSON conversion or database write is swallowed, so dispatch still reaches the
        // listener and notification.
        runCatching {
            KLDBManager.writeReportEvent(
                KLReportManagerJSON.toJson(snapshot),
                event.endTime + offset,
                event.type.ordinal,
                event.scenarioKey,
            )
        }
    }

    /**
     * Gives the snake_case name stored next to the ordinal in each recorded event.
     */
    private fun KLReportEventType.eventTypeName(): String = when (this) {
        KLReportEventType.MassConnectionFailure -> "mass_connection_failure"
        KLReportEventType.ServiceUnavailable -> "service_unavailable"
        KLReportEventType.TrafficSurge -> "traffic_surge"
        KLReportEventType.ConfigAutoUpdateFailed -> "config_auto_update_failed"
        KLReportEventType.PolicyGroupSwitch -> "policy_group_switch"
        KLReportEventType.TailscaleHomeDERPChanged -> "tailscale_home_derp_changed"
        KLReportEventType.ExitIPChanged -> "exit_ip_changed"
        KLReportEventType.TailscaleEvent -> "tailscale_event"
        KLReportEventType.PathBlackhole -> "path_blackhole"
        KLReportEventType.RuleNotification -> "rule_notification"
    }

    // region Internal

    private fun recordConnectionOutcome(record: KLTunnelRecord) {
        val time = now()
        // Offline state is read once, so node tracking and failure counting agree for this record.
        val offline = refusalsExplainFailures()

        // A proxy-closed connection that received nothing counts toward node unavailability.
        // Otherwise, unless being offline explains a dial failure, a dial failure or a confirmed
        // success is applied to the node.
        if (isServiceUnavailableCandidate(record)) {
            recordNodeUnavailable(record, time)
        } else if (!(offline && isNodeDialFailure(record))) {
            if (isNodeDialFailure(record)) {
                recordNodeDialFailure(record, time)
            } else if (isNodeSuccess(record)) {
                recordNodeWorked(record, time)
            }
        }

        val (source, protocol) = sourceAndProtocol(record)
        val totalKey = accKey(source, protocol, "")
        // Every record counts toward its source and protocol total, failure or not, so the rate
        // below has a denominator.
        totalCountMap.getOrPut(totalKey) { KLReportWindowCount(MASS_FAILURE_WINDOW) }.addAt(time)

        // Closes other than timeout, adapter, resolve or IPv6 failures stop here, after being
        // counted in the total.
        val reasonName = failureReasonFromCloseReason(record.closeReason) ?: return
        if (record.dialRefusedByProtect) return
        if (record.dialRefusedByOffline) return
        if (offline) return
        // Timeouts on UDP proxy records, or on connections that already received data, are not
        // counted as failures.
        if (reasonName == "timeout") {
            if (record.proxyRecord?.type == KLProxySocketRecordType.UDP) return
            if (record.proxyRecord?.hasReceive == true) return
        }
        val key = accKey(source, protocol, reasonName)
        val count = failureCountMap.getOrPut(key) { KLReportWindowCount(MASS_FAILURE_WINDOW) }
        count.addAt(time)

        val failureCount = count.countInWindowEndingAt(time)
        val totalCount = totalCountMap[totalKey]?.countInWindowEndingAt(time) ?: 0
        // maxOf with 1 avoids division by zero; e.g. 25 failures among 60 outcomes gives about
        // 0.42.
        val failureRate = failureCount.toDouble() / maxOf(totalCount, 1).toDouble()

        val isUDP = protocol == "UDP"
        val thresholdMet = failureCount >= MASS_FAILURE_THRESHOLD
        // UDP needs only the count threshold.
        val rateMet = isUDP || failureRate >= MASS_FAILURE_RATE
        if (thresholdMet && rateMet) {
            val cooldownKey = "Mass|$key"
            if (!shouldReportForKey(cooldownKey)) return
            // The event starts at the first failure still in the window.
            val event = event(
                type = KLReportEventType.MassConnectionFailure,
                scenario = "massConnectionFailure",
                userInfo = mapOf(
                    "source" to source,
                    "protocol" to protocol,
                    "failureReason" to reasonName,
                    "failureCount" to failureCount,
                    "totalCount" to totalCount,
                    "failureRate" to failureRate,
                    "windowSeconds" to MASS_FAILURE_WINDOW,
                ),
                time = count.firstInWindowEndingAt(time),
            )
            // After reporting, the key enters cooldown and node reports pause for
            // COOLDOWN_INTERVAL. The counter also restarts from zero, so the next report needs a
            // full new threshold of failures.
            enterCooldownForKey(cooldownKey)
            suppressServiceUnavailable()
            count.reset()
            dispatchEvent(event)
        }
    }

    private fun accKey(source: String, protocol: String, failureReason: String): String =
        "$source|$protocol|$failureReason"

    /**
     * A dial failure is an adapter failure, or an Unknown close unanswered for at least 10
     * seconds. The record must also be non-UDP, with no tProxySelected value (null counts as -1).
     * It must not be refused by protect or offline, must never have reached the node, and must not
     * use the TAILSCALE adapter in any letter case.
     */
    private fun isNodeDialFailure(record: KLTunnelRecord): Boolean {
        val timeoutFailure = record.closeReason == KLTunnelCloseReason.AdapterFail
        val timeoutStalled = (record.closeReason == KLTunnelCloseReason.Unknown
                && record.dialUnansweredSeconds >= SERVICE_UNAVAILABLE_DIAL_UNANSWERED)
        if (!(timeoutFailure || timeoutStalled)) return false
        if (record.proxyRecord?.type == KLProxySocketRecordType.UDP) return false
        if ((record.tProxySelected ?: -1f) >= 0f) return false
        if (record.dialRefusedByProtect || record.dialRefusedByOffline) return false
        if (record.nodeReached) return false
        return !record.selectedAdapterName.equals("TAILSCALE", ignoreCase = true)
    }

    /**
     * Success needs a positive tProxyReady and received data; UDP records never count.
     */
    private fun isNodeSuccess(record: KLTunnelRecord): Boolean {
        if (record.proxyRecord?.type == KLProxySocketRecordType.UDP) return false
        return (record.tProxyReady ?: -1f) > 0f &&
            record.proxyRecord?.hasReceive == true
    }

    /**
     * A candidate was closed by the proxy after becoming ready (positive tProxyReady) yet received
     * nothing; UDP records are excluded.
     */
    private fun isServiceUnavailableCandidate(record: KLTunnelRecord): Boolean {
        if (record.closeReason != KLTunnelCloseReason.Proxy) return false
        if (record.proxyRecord?.type == KLProxySocketRecordType.UDP) return false
        if ((record.tProxyReady ?: -1f) <= 0f) return false
        return record.proxyRecord?.hasReceive != true
    }

    private fun isServiceUnavailableSuppressed(): Boolean = now() < serviceUnavailableSuppressUntil

    /**
     * Empty names, DIRECT and any REJECT-prefixed adapter are not tracked as nodes.
     */
    private fun reportableNodeName(record: KLTunnelRecord): String? {
        val name = record.selectedAdapterName
        if (name.isEmpty()) return null
        if (name == "DIRECT") return null
        if (name.startsWith("REJECT")) return null
        return name
    }

    private fun refusalsExplainFailures(): Boolean = KLOfflineGuard.isOffline()

    /**
     * Records are dropped during the grace period. The deque is capped, then pruned to the last
     * 300 seconds. With entries at 10, 100 and 250, a report is tried with 10 as the first failure
     * time. The entries are cleared only if a report was actually sent.
     */
    private fun recordNodeUnavailable(record: KLTunnelRecord, time: Double) {
        val nodeName = reportableNodeName(record) ?: return
        if (time < serviceUnavailableGraceUntil) return
        val timestamps = nodeUnavailableMap.getOrPut(nodeName) { ArrayDeque() }
        timestamps.add(time)
        while (timestamps.size > MAX_NODE_FAILURES) {
            timestamps.removeFirst()
        }
        timestamps.retainAll { it >= time - SERVICE_UNAVAILABLE_WINDOW }
        val count = timestamps.size
        if (count < SERVICE_UNAVAILABLE_COUNT) return
        if (reportNodeUnavailable(nodeName, count, timestamps.first())) {
            timestamps.clear()
        }
    }

    /**
     * Works like recordNodeUnavailable, but the attempts must also span distinct hosts: three
     * failures to a, a and b pass, while three to a alone do not.
     */
    private fun recordNodeDialFailure(record: KLTunnelRecord, time: Double) {
        val nodeName = reportableNodeName(record) ?: return
        if (time < serviceUnavailableGraceUntil) return
        val attempts = nodeDialFailureMap.getOrPut(nodeName) { ArrayDeque() }
        attempts.add(Pair(time, record.host ?: ""))
        while (attempts.size > MAX_NODE_FAILURES) {
            attempts.removeFirst()
        }
        attempts.retainAll { it.first >= time - SERVICE_UNAVAILABLE_WINDOW }
        if (attempts.size < SERVICE_UNAVAILABLE_COUNT) return
        if (!spansDestinations(attempts, SERVICE_UNAVAILABLE_DIAL_HOSTS)) return
        if (reportNodeUnavailable(nodeName, attempts.size, attempts.first().first)) {
            attempts.clear()
        }
    }

    /**
     * Returns false while a mass failure suppresses node reports or the node's cooldown runs;
     * callers then keep their entries and try again on the next failure.
     */
    private fun reportNodeUnavailable(nodeName: String, failureCount: Int, firstFailureTime: Double): Boolean {
        if (isServiceUnavailableSuppressed()) return false
        val cooldownKey = serviceCoalesceKey(nodeName)
        if (!shouldReportForKey(cooldownKey)) return false
        val event = event(
            type = KLReportEventType.ServiceUnavailable,
            scenario = "serviceUnavailable",
            userInfo = mapOf(
                "nodeName" to nodeName,
                "failureCount" to failureCount,
                "firstFailureTime" to firstFailureTime,
                "windowSeconds" to SERVICE_UNAVAILABLE_WINDOW,
            ),
            time = firstFailureTime,
        )
        // Uses the longer SERVICE_UNAVAILABLE_REPEAT rather than the default interval.
        enterCooldownForKey(cooldownKey, SERVICE_UNAVAILABLE_REPEAT)
        dispatchEvent(event)
        return true
    }

    /**
     * A working connection wipes the node's dial failures and caps its cooldown at time + 120; a
     * cooldown ending 1800 s ahead then ends 120 s ahead. Proxy-unavailable timestamps are left as
     * they are.
     */
    private fun recordNodeWorked(record: KLTunnelRecord, time: Double) {
        val nodeName = reportableNodeName(record) ?: return
        nodeDialFailureMap.remove(nodeName)
        val key = serviceCoalesceKey(nodeName)
        cooldownMap[key]?.let { existing ->
            val ceiled = time + COOLDOWN_INTERVAL
            if (existing > ceiled) {
                cooldownMap[key] = ceiled
            }
        }
    }

    /**
     * Returns as soon as count distinct hosts have been seen.
     */
    private fun spansDestinations(attempts: Collection<Pair<Double, String>>, count: Int): Boolean {
        val hosts = mutableSetOf<String>()
        attempts.forEach { pair ->
            hosts += pair.second
            if (hosts.size >= count) return true
        }
        return hosts.size >= count
    }

    private fun sourceAndProtocol(record: KLTunnelRecord): Pair<String, String> {
        // Records without a proxy record count as Unknown over TCP; TUN traffic is split into UDP
        // and TCP.
        val type = record.proxyRecord?.type ?: return Pair("Unknown", "TCP")
        return when (type) {
            KLProxySocketRecordType.HTTP -> Pair("HTTP", "TCP")
            KLProxySocketRecordType.HTTPS -> Pair("HTTPS", "TCP")
            KLProxySocketRecordType.SOCKS5 -> Pair("SOCKS5", "TCP")
            KLProxySocketRecordType.UDP -> Pair("TUN", "UDP")
            KLProxySocketRecordType.TCP -> Pair("TUN", "TCP")
        }
    }

    private fun recordUDPFailure(reasonName: String) {
        val time = now()
        // The failure itself counts as settled before the offline check, so it enters the
        // denominator even when offline.
        countUDPDatagramSettled(time)
        val offline = refusalsExplainFailures()
        if (offline) return
        val source = "TUN"
        val protocol = "UDP"
        val key = accKey(source, protocol, reasonName)
        val count = failureCountMap.getOrPut(key) { KLReportWindowCount(MASS_FAILURE_WINDOW) }
        count.addAt(time)

        val failureCount = count.countInWindowEndingAt(time)
        val settled = udpDatagramsSettledInWindowEndingAt(time)
        // The total can't fall below the failures: 20 failures and 15 settled gives a total of 20
        // and a rate of 1.0. The rate is only reported, since the threshold alone decides.
        val totalCount = maxOf(settled, failureCount)
        val failureRate = failureCount.toDouble() / totalCount.toDouble()

        val thresholdMet = failureCount >= MASS_FAILURE_THRESHOLD
        if (!thresholdMet) return

        val cooldownKey = "Mass|$key"
        if (!shouldReportForKey(cooldownKey)) return

        val event = event(
            type = KLReportEventType.MassConnectionFailure,
            scenario = "massConnectionFailure",
            userInfo = mapOf(
                "source" to source,
                "protocol" to protocol,
                "failureReason" to reasonName,
                "failureCount" to failureCount,
                "totalCount" to totalCount,
                "failureRate" to failureRate,
                "windowSeconds" to MASS_FAILURE_WINDOW,
            ),
            time = count.firstInWindowEndingAt(time),
        )
        enterCooldownForKey(cooldownKey)
        suppressServiceUnavailable()
        count.reset()
        dispatchEvent(event)
    }

    /**
     * Null means the close is not a counted failure, e.g. Proxy closes, which the node checks
     * handle instead.
     */
    private fun failureReasonFromCloseReason(closeReason: KLTunnelCloseReason): String? = when (closeReason) {
        KLTunnelCloseReason.Timeout -> "timeout"
        KLTunnelCloseReason.AdapterFail -> "adapterFail"
        KLTunnelCloseReason.ResolveFail -> "resolveFail"
        KLTunnelCloseReason.IPv6NotEnabled -> "ipv6NotEnabled"
        else -> null
    }

    // region Extended Reports

    private fun suppressServiceUnavailable() {
        serviceUnavailableSuppressUntil = now() + COOLDOWN_INTERVAL
    }

    /**
     * Ends here if url or reason is missing, not a string or empty. Failures pile up per URL with
     * no time limit. At two, if the cooldown allows, one report is sent and the list cleared;
     * under cooldown the list keeps growing, so the later report carries the full count.
     */
    private fun recordConfigFailure(errorInfo: Map<String, Any?>) {
        val url = errorInfo["url"] as? String ?: return
        val reason = errorInfo["failureReason"] as? String
                ?: return
        if (url.isEmpty()) return
        if (reason.isEmpty()) return
        val time = now()
        val list = configFailureMap.getOrPut(url) { mutableListOf() }
        list.add(time)
        if (list.size >= CONFIG_FAILURE_COUNT) {
            val cooldownKey = "Config|$url"
            if (!shouldReportForKey(cooldownKey)) return
            val event = event(
                type = KLReportEventType.ConfigAutoUpdateFailed,
                scenario = "configAutoUpdateFailed",
                userInfo = mapOf(
                    "url" to url,
                    "failureReason" to reason,
                    "failureCount" to list.size,
                ),
                time = list.last(),
            )
            enterCooldownForKey(cooldownKey)
            list.clear()
            dispatchEvent(event)
        }
    }

    private fun clearConfigFailures(url: String) {
        configFailureMap.remove(url)
    }

    /**
     * Runs on the queue with that second's speeds; total is their sum in bytes per second.
     */
    private fun handleTimerTick(download: Long, upload: Long) {
        val time = now()
        val total = (download + upload).toDouble()

        lastSurgeSampleTime?.let { lastTime ->
            if (time < lastTime) {
                resetSurgeBaseline()
            } else {
                // Seconds without a tick count as idle samples.
                val missed = (time - lastTime).toLong() - 1L
                // With the last sample at 100 and now at 104.5, missed = 4 - 1 = 3, so three zeros
                // go in before the current sample; gaps are capped at the window size.
                val fill = missed.coerceIn(0L, SURGE_BASELINE_WINDOW.toLong()).toInt()
                repeat(fill) { appendSurgeSample(0.0) }
            }
        }
        appendSurgeSample(total)
        lastSurgeSampleTime = time

        // The mean includes the current sample.
        val baseline = if (surgeBaselineSamples.isEmpty()) 0.0 else surgeBaselineSum / surgeBaselineSamples.size
        val threshold = baseline * TRAFFIC_SURGE_MULTIPLIER

        // A zero baseline never triggers, so the first moving second after an empty baseline can't
        // start a surge.
        if (total > threshold && baseline > 0) {
            if (surgeOverThresholdSince == 0.0) {
                surgeOverThresholdSince = time
            }
            val duration = time - surgeOverThresholdSince
            // With a baseline of 1000 the threshold is 5000. Totals above 5000 from t=200 report
            // at the first tick at or after t=260 if the cooldown allows; otherwise the run
            // continues and reports once the cooldown ends.
            if (duration >= TRAFFIC_SURGE_DURATION) {
                val cooldownKey = "TrafficSurge|bytesPerSecond"
                if (shouldReportForKey(cooldownKey)) {
                    // Each side is compared alone with the combined threshold; if neither exceeds
                    // it alone, both is reported.
                    val direction = if (download.toDouble() > threshold && upload.toDouble() > threshold) "both" else if (download.toDouble() > threshold) "download" else if (upload.toDouble() > threshold) "upload" else "both"
                    val event = event(
                        type = KLReportEventType.TrafficSurge,
                        scenario = "trafficSurge",
                        userInfo = mapOf(
                            "metric" to "bytesPerSecond",
                            "direction" to direction,
                            "currentRate" to total,
                            "baselineRate" to baseline,
                            "multiplier" to (total / maxOf(baseline, 1.0)),
                            "sustainedSeconds" to duration,
                        ),
                        time = surgeOverThresholdSince,
                    )
                    enterCooldownForKey(cooldownKey)
                    surgeOverThresholdSince = 0.0
                    dispatchEvent(event)
                }
            }
        } else {
            surgeOverThresholdSince = 0.0
        }
    }

    /**
     * Once the deque is full, the oldest sample leaves the sum before the new one enters, so the
     * sum always matches the held samples.
     */
    private fun appendSurgeSample(value: Double) {
        if (surgeBaselineSamples.size == SURGE_BASELINE_WINDOW) {
            surgeBaselineSum -= surgeBaselineSamples.removeFirst()
        }
        surgeBaselineSamples.add(value)
        surgeBaselineSum += value
    }

    private fun resetSurgeBaseline() {
        surgeBaselineSamples.clear()
        surgeBaselineSum = 0.0
        lastSurgeSampleTime = null
        surgeOverThresholdSince = 0.0
        trafficWasMoving = false
    }

    /**
     * Skips dispatch while traffic stays at zero, but one zero tick after movement goes through;
     * later idle seconds are filled in by the gap logic when traffic resumes. Speeds are read
     * here, and active is checked again on the queue in case stop ran in between.
     */
    override fun onSecondPassed(diff: Float) {
        if (!active) return
        val (down, up) = trafficSpeedProvider()
        val movingNow = (down != 0L || up != 0L)
        if (!movingNow && !trafficWasMoving) return
        trafficWasMoving = movingNow
        reportQueue.dispatch {
            if (active) handleTimerTick(download = down, upload = up)
        }
    }

    internal fun pendingResultsForTesting(): Int = pendingResults.get()

    /**
     * Clears every detector's state, including cooldowns and flap suppression, and restarts the
     * node-report grace period; the recent-event ring and sequence are kept.
     */
    private fun resetAllAccumulatorsTask() {
        cooldownMap.clear()
        serviceUnavailableSuppressUntil = 0.0
        serviceUnavailableGraceUntil = now() + SERVICE_UNAVAILABLE_GRACE
        nodeUnavailableMap.clear()
        nodeDialFailureMap.clear()
        failureCountMap.clear()
        totalCountMap.clear()
        synchronized(udpSettledLock) {
            udpSettledCount.reset()
        }
        configFailureMap.clear()
        resetSurgeBaseline()
        surgeOverThresholdSince = 0.0
        policySwitchMap.clear()
        policyFlapSuppressUntil = 0.0
        policyFlapSuppressName = null
    }

    /**
     * A key with no entry may report; otherwise it may report only once now() reaches the stored
     * end.
     */
    private fun shouldReportForKey(key: String): Boolean {
        val existing = cooldownMap[key] ?: return true
        return existing <= now()
    }

    private fun serviceCoalesceKey(nodeName: String): String = "Service|$nodeName"

    /**
     * The cooldown is keyed by the new IP, so returning to the same IP within the cooldown is not
     * reported again.
     */
    private fun recordExitIPChange(ip: String, previousIP: String) {
        val cooldownKey = "ExitIP|$ip"
        if (!shouldReportForKey(cooldownKey)) return
        enterCooldownForKey(cooldownKey)
        val event = event(
            type = KLReportEventType.ExitIPChanged,
            scenario = "exitIPChanged",
            userInfo = mapOf("previousIP" to previousIP, "ip" to ip),
        )
        dispatchEvent(event)
    }

    /**
     * The cooldown is keyed by the rule's string form and uses the rule's own interval.
     */
    private fun recordRuleNotificationTask(ruleDescription: String, interval: Double, text: String, host: String, port: Int, policy: String, processName: String) {
        val time = now()
        val cooldownKey = "ruleNotification|$ruleDescription"
        if (!shouldReportForKey(cooldownKey)) return
        enterCooldownForKey(cooldownKey, customInterval = interval)
        val userInfo = mutableMapOf<String, Any?>().apply {
            this["text"] = text
            this["rule"] = ruleDescription
            this["host"] = host
            this["port"] = port
            this["policy"] = policy
            if (processName.isNotEmpty()) this["process"] = processName
        }
        // Built directly, with startTime taken when the task ran.
        val event = KLReportEvent(
            type = KLReportEventType.RuleNotification,
            scenarioKey = "ruleNotification",
            userInfo = userInfo,
            startTime = time,
        )
        dispatchEvent(event)
    }

    /**
     * One cooldown per subType; an empty or null controlServer is left out.
     */
    private fun reportTailscaleEventTask(subType: String, summary: String, detail: String, controlServer: String?) {
        val cooldownKey = "Tailscale|$subType"
        if (!shouldReportForKey(cooldownKey)) return
        enterCooldownForKey(cooldownKey)
        val map = mutableMapOf<String, Any?>()
        map["subType"] = subType
        map["summary"] = summary
        map["detail"] = detail
        controlServer?.let { if (it.isNotEmpty()) map["controlServer"] = it }
        val event = event(
            type = KLReportEventType.TailscaleEvent,
            scenario = "tailscaleEvent",
            userInfo = map,
        )
        dispatchEvent(event)
    }

    /**
     * No cooldown: every region change is dispatched.
     */
    private fun recordTailscaleHomeDERPChangeTask(previousRegion: Int, region: Int, controlServer: String) {
        val event = event(
            type = KLReportEventType.TailscaleHomeDERPChanged,
            scenario = "tailscaleHomeDERPChanged",
            userInfo = mapOf(
                "previousRegion" to previousRegion,
                "region" to region,
                "controlServer" to controlServer,
            ),
        )
        dispatchEvent(event)
    }

    /**
     * A single cooldown key covers all path blackhole reports.
     */
    private fun recordPathBlackholeTask(timeoutCount: Int, distinctHosts: Int, windowSeconds: Long, lastHost: String?) {
        val cooldownKey = "PathBlackhole"
        if (!shouldReportForKey(cooldownKey)) return
        enterCooldownForKey(cooldownKey)
        val map = mutableMapOf<String, Any?>(
            "timeoutCount" to timeoutCount,
            "distinctHosts" to distinctHosts,
            "windowSeconds" to windowSeconds,
        )
        lastHost?.let { if (it.isNotEmpty()) map["lastHost"] = it }
        // The start time is placed windowSeconds before now.
        val event = event(
            type = KLReportEventType.PathBlackhole,
            scenario = "pathBlackhole",
            userInfo = map,
            time = now() - windowSeconds,
        )
        dispatchEvent(event)
    }

    /**
     * time defaults to now(), which becomes the startTime for events with no earlier moment.
     */
    private fun event(
        type: KLReportEventType,
        scenario: String,
        userInfo: Map<String, Any?>,
        time: Double = now(),
    ): KLReportEvent = KLReportEvent(
        type = type,
        scenarioKey = scenario,
        userInfo = userInfo,
        startTime = time,
    )

    private fun now(): Double = nowProvider()

    /**
     * The interval is floored at 1 second, so a rule interval of 0.2 still holds the key for 1
     * second.
     */
    private fun enterCooldownForKey(key: String, customInterval: Double? = null) {
        val anchor = now()
        cooldownMap[key] = anchor + (customInterval ?: COOLDOWN_INTERVAL).coerceAtLeast(1.0)
    }

    /**
     * Lets a caller wait on reportQueue by running an empty sync block.
     */
    internal fun awaitPendingReports() {
        reportQueue.sync { }
    }

    /**
     * Caps waiting connection results at the platform limit; with a limit of 500, the 501st is
     * rolled back, counted as dropped and left out. The warning is logged only when
     * shouldLogWarningForKey allows it for this key and the 30-second interval. Accepted tasks run
     * on the queue, and the finally releases their slot even if they throw.
     */
    private fun weighResult(task: () -> Unit) {
        val limit = KLPlatformGate.maximumPendingReportResults()
        if (pendingResults.incrementAndGet() > limit) {
            pendingResults.decrementAndGet()
            val dropped = droppedResults.incrementAndGet()
            if (KLLogManager.shouldLogWarningForKey("KLReportManager.dropped", 30.0)) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({
                        "[REPORT] $limit results are waiting to be weighed; more are left out of the counts ($dropped so far)"
                    }, level)
                }
            }
            return
        }
        reportQueue.dispatch { try { task() } finally { pendingResults.decrementAndGet() } }
    }

    internal fun droppedResultsForTesting(): Long = droppedResults.get()

    internal fun runOnReportQueueForTesting(task: () -> Unit) {
        reportQueue.dispatch(task)
    }

    internal fun resetTestingOverrides() {
        nowProvider = { KLTimerManager.preciseTime }
        trafficSpeedProvider = { KLTrafficManager.INSTANCE.globalRxSpeed to KLTrafficManager.INSTANCE.globalTxSpeed }
    }

    // region Notifications

    override fun receiveNotification(key: String, info: Map<String, Any?>) {
        // Only primary adapter changes of named, non-global groups are used; a missing from, to or
        // type becomes an empty string, and the work moves to reportQueue.
        if (key != "kFactoryPrimaryAdapterChange") return
        val groupName = (info["name"] as? String)?.takeIf { it.isNotEmpty() } ?: return
        if (info["global"] == true) return
        val fromNode = info["from"] as? String ?: ""
        val toNode = info["to"] as? String ?: ""
        val reason = info["type"] as? String ?: ""
        reportQueue.dispatch {
            receivePolicySwitch(groupName, fromNode, toNode, reason)
        }
    }

    private fun receivePolicySwitch(groupName: String, fromNode: String, toNode: String, reason: String) {
        val time = now()
        val list = policySwitchMap.getOrPut(groupName) { mutableListOf() }
        list.add(time)
        // Switch times older than the flap window are dropped before counting.
        list.retainAll { it >= time - POLICY_FLAP_WINDOW }

        // While the last flapping group's suppression runs, its switches are still recorded but
        // not reported.
        val inSuppression = groupName == policyFlapSuppressName && time < policyFlapSuppressUntil
        if (inSuppression) return

        // Switches in one group at 0, 20 and 45 make three in the window and a flapping report.
        // Fewer give a single-switch report, limited to one per from->to pair per cooldown.
        if (list.size >= POLICY_FLAP_THRESHOLD) {
            val cooldownKey = "PolicyFlap|$groupName"
            if (!shouldReportForKey(cooldownKey)) return
            val event = event(
                type = KLReportEventType.PolicyGroupSwitch,
                scenario = "policyGroupFlapping",
                userInfo = mapOf(
                    "policyGroupName" to groupName,
                    "switchCount" to list.size,
                    "flapWindowSeconds" to POLICY_FLAP_WINDOW,
                ),
                time = list.last(),
            )
            enterCooldownForKey(cooldownKey)
            // The flapping group's switches are held back for COOLDOWN_INTERVAL, and its list
            // restarts empty.
            policyFlapSuppressName = groupName
            policyFlapSuppressUntil = time + COOLDOWN_INTERVAL
            list.clear()
            dispatchEvent(event)
        } else {
            val cooldownKey = "PolicySwitch|$groupName|$fromNode->$toNode"
            if (!shouldReportForKey(cooldownKey)) return
            val event = event(
                type = KLReportEventType.PolicyGroupSwitch,
                scenario = "policyGroupSwitch",
                userInfo = mapOf(
                    "policyGroupName" to groupName,
                    "fromNode" to fromNode,
                    "toNode" to toNode,
                    "reason" to reason,
                ),
                time = time,
            )
            enterCooldownForKey(cooldownKey)
            dispatchEvent(event)
        }
    }
}
