package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Network.KLSessionTransport
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class KLURLTestAdapterFactory(
    private val factories: List<KLAdapterFactory>,
    private val url: String,
    private val interval: Long,
    private val tolerance: Double,
    private val timeout: Long,
    private val lazy: Boolean = false,
    private val maxFailedTimes: Long = -1,
    private val expectedStatus: String = "",
    // When no activity was seen for this many seconds (non-positive =
    // disabled), timer-driven rounds are skipped.
    private val idleTimeout: Long = -1,
    // Group clock in seconds; defaults to the timer manager's time.
    private val clock: () -> Float = { KLTimerManager.getTime() },
    // Schedules the expiry of a challenger's comparison window.
    private val windowScheduler: KLURLTestWindowScheduler = defaultWindowScheduler,
    private val testQueue: KLGroupTestQueue = KLGroupTestQueue.serial("KL.URLTest"),
) : KLAdapterFactory(), KLTimerDelegate, KLSocketDelegate, KLLatencyTestingFactory {

    internal companion object {
        /** One shared scheduling thread for all url-test groups. */
        private val windowExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KL.URLTest.Window").apply { isDaemon = true }
        }

        /** The shared window-timer source. */
        private val defaultWindowScheduler = KLURLTestWindowScheduler { delayMs, action ->
            windowExecutor.schedule(Runnable { action() }, delayMs, TimeUnit.MILLISECONDS)
        }

        /** Leading decimal digits of the trimmed string, 0 when there are none. */
        private fun objcIntegerValue(string: String): Int {
            // Only a leading run of digits counts, so " 302abc" gives 302 and "abc" gives 0; a 0
            // then fails the 100...599 check in parseExpectedStatus.
            val digits = string.trim()
            val numeric = digits.takeWhile { it.isDigit() }
            return numeric.toIntOrNull() ?: 0
        }

        /**
         * Parses an `expected-status` string ("200/302-304/404") into numeric
         * ranges; a single number yields a one-value range. Returns null when
         * any entry is invalid or nothing was parsed.
         */
        internal fun parseExpectedStatus(expectedStatus: String): List<IntRange>? {
            val result = mutableListOf<IntRange>()
            for (part in expectedStatus.split("/")) {
                val text = part.trim()
                if (text.isEmpty()) continue
                val values = text.split("-")
                val range = when (values.size) {
                    1 -> {
                        val code = objcIntegerValue(values[0])
                        code..code
                    }
                    2 -> objcIntegerValue(values[0])..objcIntegerValue(values[1])
                    else -> return null
                }
                // Codes must lie in 100...599 and ranges must ascend, so "99", "600" and "304-302"
                // each reject the whole string, not just that entry.
                if (range.first < 100 || range.last > 599 || range.first > range.last) {
                    return null
                }
                result += range
            }
            // An empty string, or one with only slashes and blanks, yields null rather than an
            // empty list.
            return result.ifEmpty { null }
        }
    }

    private val lock = Any()

    // Starting one interval in the past lets the first timer tick at time 0 or later start a round
    // at once, because lastTestTime + interval <= time holds.
    private var lastTestTime = -interval.toFloat()
    private var lastActivityTime = clock()
    private var timerRegistered = false
    @Volatile
    private var selectedFactory: KLAdapterFactory = factories.first()
    private var httpHeader = KLHTTPHeader()

    private var testedAdapters = mutableListOf<KLSocket>()
    private val failureCounts = mutableMapOf<String, Int>()
    private var retired = false
    // Expected-status matching for probe replies.
    private val expectation = KLGroupProbeExpectation.of(expectedStatus, "URL-Test")

    /** Factories that answered with an expected status in the current round. */
    private val respondedNames = mutableSetOf<String>()

    /** Latency of the current leader. `null` until the first winner, so the
     *  first non-leader response takes over immediately. */
    private var winnerLatency: Float? = null

    /** Non-leader responder held while its comparison window is open. Only
     *  one challenger exists at a time. */
    private var challenger: KLAdapterFactory? = null
    private var challengerLatency = 0f

    /** Absolute clock time at which the challenger's comparison window closes. */
    private var windowDeadline = 0f

    /** Round-scoped completion flag. */
    private var testCompleted = true

    // Staggered round tracking. roundSerial lets probes and deferred window
    // actions from a finished round be dropped.
    private var roundSerial = 0L
    private var roundStaggered = false
    private var roundHasPlainProbes = false
    private var roundWatchPending = false
    private val roundLatencies = mutableMapOf<String, Float>()
    // Distinct names only. respondedNames is keyed by name, so members sharing a name count once
    // when deciding whether everyone answered.
    private val memberNameCount = factories.map { it.name }.toSet().size

    init {
        // Baseline probe header for the group URL; the periodic timer starts
        // right away unless the group is lazy.
        val urlValue = URL(url)
        httpHeader.httpVersion = "HTTP/1.1"
        httpHeader.method = "GET"
        httpHeader.path = url
        httpHeader.add(
            KLGroupProbeExpectation.hostHeaderForProbeURL(urlValue),
            "Host",
        )
        httpHeader.add("*/*", "Accept")

        // A lazy group registers its timer on the first activity through noteActivity instead.
        if (!lazy) ensureTestStarted()
    }

    private inline fun logAt(level: KLLogLevel, noinline message: () -> String) {
        // The message closure is evaluated only when the level passes the file log level and
        // logging is not switched off.
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(message, level)
        }
    }

    private fun ensureTestStarted() {
        synchronized(lock) {
            // Registers at most once, and never after teardown.
            if (retired || timerRegistered) return
            timerRegistered = true
            KLTimerManager.register(this)
        }
    }

    // MARK: - Group test engine
    override fun getAdapterSocket(): KLAdapterSocket {
        noteActivity()
        val factory = selectedFactory
        return factory.prepareAdapterSocket(factory.getAdapterSocket())
    }
    override fun getAdapterSocketAsync(block: (socket: KLAdapterSocket) -> Unit) {
        noteActivity()
        val factory = selectedFactory
        factory.getAdapterSocketAsync { socket ->
            block(factory.prepareAdapterSocket(socket))
        }
    }
    override fun getUDPAdapter(): KLBaseUDPAdapter? {
        noteActivity()
        return selectedFactory.getUDPAdapter()
    }
    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        noteActivity()
        selectedFactory.getUDPAdapterAsync(block)
    }
    override fun noteFlowUse() = noteActivity()
    override fun applyFactory(): KLAdapterFactory = selectedFactory
    override fun applyFactoryForSessionHost(sessionHost: String?): KLAdapterFactory {
        noteActivity()
        return selectedFactory
    }
    override val endpointName: String get() = selectedFactory.endpointName
    override fun childFactories(): List<KLAdapterFactory> = factories

    override fun recordDataLength(length: Long, isUpload: Boolean) {}

    /**
     * Session activity starts the test timer if needed and records the
     * activity time for the idle gate.
     */
    private fun noteActivity() {
        ensureTestStarted()
        synchronized(lock) { lastActivityTime = clock() }
    }

    override fun teardown() {
        synchronized(lock) {
            retired = true
            // Marking the round complete makes late replies return at the completion gate in
            // didRead. A pending window expiry is dropped through the retired check.
            testCompleted = true
            challenger = null
            if (timerRegistered) {
                KLTimerManager.unregister(this)
                timerRegistered = false
            }
        }
        disconnectTestedAdapters()
        expectation.resetReplies()
        super.teardown()
    }

    override fun triggerLatencyTest() {
        startURLTestNow()
    }

    /**
     * Starts an immediate round against all children, leaving the periodic
     * timer cadence as it is.
     */
    fun startURLTestNow() {
        val now = clock()
        synchronized(lock) { lastActivityTime = now }
        // Bypassing the gate starts a new round even while one is running; the running round's
        // state and sockets are discarded.
        testFactoriesWithURL(now, bypassCompletionGate = true)
        watchRoundNobodyDrives()
    }

    /**
     * While no timer is registered, drives a running round from the test
     * queue once a second so that it still settles.
     */
    private fun watchRoundNobodyDrives() {
        synchronized(lock) {
            // At most one watchdog is pending. It stops once a timer exists or the round
            // completes.
            if (timerRegistered || retired || testCompleted || roundWatchPending) return
            roundWatchPending = true
        }
        testQueue.dispatchAfter(1000L) {
            synchronized(lock) { roundWatchPending = false }
            // With the idle gate off, this call can only settle the running round and never starts
            // a periodic one.
            testFactoriesWithURL(clock(), applyIdleGate = false)
            watchRoundNobodyDrives()
        }
    }

    override fun onSecondPassed(seconds: Float) {
        // Probes run on the group queue: the timer tick just schedules,
        // instead of blocking the shared timer thread on connects.
        testQueue.dispatch { testFactoriesWithURL(seconds) }
    }

    private fun probeURLForFactory(factory: KLAdapterFactory): String {
        // A factory's own latency-test URL, when set and not blank, overrides
        // the group URL.
        return factory.latencyTestURL?.takeIf { it.isNotBlank() }
            ?: url
    }

    private fun testFactoriesWithURL(
        time: Float,
        bypassCompletionGate: Boolean = false,
        /** False for the timer-independent watchdog, which neither applies
         *  the idle gate nor starts a periodic round. */
        applyIdleGate: Boolean = true,
    ) {
        data class Probe(val factory: KLAdapterFactory, val url: String)
        var probeTargets = listOf<Probe>()
        var probeSerial = 0L
        var toDispose = listOf<KLSocket>()
        val timeoutToDispose = mutableListOf<KLSocket>()
        var timeoutDecision: Decision? = null

        // Group state changes under the lock; decisions and disconnects run
        // after it.
        synchronized(lock) {
            if (retired) return

            // Example: with idleTimeout 600 and the last activity at 100, a tick at 701 is idle
            // and is skipped.
            val isIdling = idleTimeout > 0 &&
                (time - lastActivityTime) > idleTimeout
            if (!bypassCompletionGate && applyIdleGate && isIdling) {
                return
            }

            // windowDeadline is an absolute clock time, so the window closes on the first pass at
            // or after it. The challenger wins without comparison because the leader did not
            // answer.
            if (testCompleted || challenger == null || time < windowDeadline) {
                // No expired comparison window.
            } else {
                // The challenger's window deadline has passed: select it.
                timeoutDecision = closeWindowLocked(shouldActivate = false, probeLatency = 0f)
                toDispose = takeTestedAdaptersLocked()
            }

            // Round timeout: settle the round once no probe is pending;
            // probes that timed out are collected for disconnect.
            val roundDeadline = minOf(timeout, interval)
            // The round timeout is min(timeout, interval): with timeout 5 and interval 300 a round
            // settles 5 s after it started. It waits while any HTTPS probe is still pending.
            if (!testCompleted && lastTestTime + roundDeadline <= time &&
                !bypassCompletionGate &&
                !KLGroupHTTPSProbe.anyPendingAmong(testedAdapters, time, timeoutToDispose)
            ) {
                // A staggered round with no answers yet falls through to the challenger or
                // plain-timeout path.
                val settled = if (roundStaggered) settleStaggeredRoundLocked() else null
                if (settled != null) {
                    timeoutDecision = settled.decision
                } else if (challenger != null) {
                    timeoutDecision = closeWindowLocked(shouldActivate = false, probeLatency = 0f)
                } else {
                    testCompleted = true
                    logAt(KLLogLevel.Verbose) { "URL-Test timeout" }
                    // Every member that did not answer counts a failure.
                    for (factory in factories) {
                        // Failures are counted only on this path: a non-staggered round that ends
                        // with no challenger held.
                        if (factory.name !in respondedNames) recordFailureLocked(factory.name)
                    }
                }
                toDispose = takeTestedAdaptersLocked()
            }

            // Periodic rounds need the interval to have elapsed and the previous round to be
            // complete. The watchdog never starts one.
            if (bypassCompletionGate || (applyIdleGate && lastTestTime + interval <= time && testCompleted)) {
                testCompleted = false
                lastTestTime = time
                roundSerial += 1
                probeSerial = roundSerial
                respondedNames.clear()
                challenger = null
                roundStaggered = false
                roundHasPlainProbes = false
                roundLatencies.clear()
                expectation.resetReplies()
                toDispose = toDispose + takeTestedAdaptersLocked()
                logAt(KLLogLevel.Verbose) { "URL-Test start" }
                probeTargets = factories.map { Probe(it, probeURLForFactory(it)) }
            }
        }
        timeoutDecision?.let { applyDecision(it) }
        KLGroupHTTPSProbe.disconnectAll(toDispose)
        timeoutToDispose.forEach { it.disconnect() }

        // Plain probes are opened outside the lock, since their callbacks
        // take it again.
        if (probeTargets.isEmpty()) return
        // HTTPS probes are started by KLGroupHTTPSProbe; a probe that waits
        // makes the round staggered.
        val directOpens = mutableListOf<Pair<KLAdapterFactory, String>>()
        synchronized(lock) {
            // The lock was released, so a newer round or teardown may have replaced this one; its
            // targets are then not opened.
            if (retired || testCompleted || probeSerial != roundSerial) return
            for (target in probeTargets) {
                val parsedURL = URL(target.url)
                if (KLGroupHTTPSProbe.probesURL(parsedURL)) {
                    // The probe uses the round timeout, capped by the interval.
                    val probe = KLGroupHTTPSProbe(
                        target.factory,
                        parsedURL,
                        minOf(timeout, interval).toDouble(),
                        clock,
                    )
                    probe.delegate = this
                    testedAdapters.add(probe)
                    probe.start(lastTestTime)
                    // A probe that waited marks the round staggered. Replies are then collected
                    // and settled together instead of by first arrival.
                    if (probe.waited) roundStaggered = true
                } else {
                    directOpens += target.factory to target.url
                }
            }
            roundHasPlainProbes = directOpens.isNotEmpty()
        }
        for ((factory, rawURL) in directOpens) {
            val parsedURL = URL(rawURL)
            val session = KLConnectSession()
            session.transport = KLSessionTransport.TCP
            session.host = parsedURL.host
            session.port = KLGroupProbeExpectation.portForProbeURL(parsedURL)
            // The group URL reuses the shared header; other URLs get their
            // own Host header.
            session.httpHeader = if (rawURL == url) httpHeader else probeHeaderForURL(rawURL)

            factory.getAdapterSocketAsync { testAdapter ->
                var shouldOpen = false
                synchronized(lock) {
                    // The socket may arrive after the round ended or a newer one began; such
                    // sockets are disconnected unopened.
                    if (!retired && !testCompleted && probeSerial == roundSerial) {
                        testedAdapters += testAdapter
                        shouldOpen = true
                    }
                }
                if (!shouldOpen) {
                    testAdapter.disconnect()
                    return@getAdapterSocketAsync
                }
                testAdapter.initInternalSocket()
                testAdapter.delegate = this
                KLAdapterFactory.openProbeAdapter(testAdapter, session)
            }
        }
    }

    private fun probeHeaderForURL(rawURL: String): KLHTTPHeader {
        return KLHTTPHeader().also {
            it.httpVersion = "HTTP/1.1"
            it.method = "GET"
            it.path = rawURL
            it.add(KLGroupProbeExpectation.hostHeaderForProbeURL(URL(rawURL)), "Host")
            it.add("*/*", "Accept")
        }
    }

    override fun didReceive(session: KLConnectSession, socket: KLSocket) {}

    override fun didBecomeReadyToForward(socket: KLSocket) {
        val header = socket.session?.httpHeader ?: httpHeader
        socket.write(header.toData(), null)
    }

    override fun didConnect(socket: KLSocket) {
        val socket2 = socket as? KLAdapterSocket ?: return
        // Raw connect readiness is not an HTTP/TLS probe result. The factory
        // waits for the expected HTTP reply before selecting the adapter.
        socket2.startAdapter()
    }

    override fun didRead(data: ByteArray, socket: KLSocket) {
        // A plain return inside the inline synchronized block leaves didRead entirely. Sockets
        // rejected by the gates below are therefore not disconnected here.
        val name = socket.name ?: return
        val now = clock()
        var readMore = false
        var disposeRoundSockets = false
        var windowExpiryToSchedule: Pair<Long, Long>? = null
        var immediateDecision: Decision? = null
        synchronized(lock) {
            // The probe's answer is consumed before the completion gate.
            KLGroupHTTPSProbe.answerReadFrom(socket)
            if (testCompleted) return
            if (testedAdapters.isEmpty()) return
            testedAdapters.firstOrNull { it === socket } ?: return
            val serving = factories.firstOrNull { it.name == name } ?: return
            // HTTPS probes measure from their own window start; plain probes measure from the
            // round start.
            val testLatency = now - ((socket as? KLGroupHTTPSProbe)?.windowStart ?: lastTestTime)

            val status = expectation.appendReply(data, socket)
            if (status == null) {
                // Reply not complete yet: keep reading.
                readMore = true
                return@synchronized
            }

            // The socket leaves the round once its reply is complete, whether or not the status
            // matched.
            testedAdapters.removeAll { it === socket }
            if (!status) {
                logAt(KLLogLevel.Verbose) { "URL-Test $name answered with an unexpected status" }
                return@synchronized
            }
            // Success resets the failure count and marks the member as answered.
            respondedNames.add(name)
            failureCounts[name] = 0

            if (roundStaggered) {
                // Staggered round: record the latency, then settle once the
                // round is over and no probe is pending.
                roundLatencies[name] = testLatency
                val roundDeadline = minOf(timeout, interval)
                // Settles when the round has no plain probes, its timeout has passed, or every
                // distinct member name has answered.
                val roundFinished = !roundHasPlainProbes ||
                    lastTestTime + roundDeadline <= now ||
                    respondedNames.size >= memberNameCount
                if (roundFinished &&
                    !KLGroupHTTPSProbe.anyPendingAmong(testedAdapters, now, null)
                ) {
                    val settled = settleStaggeredRoundLocked()
                    if (settled != null) {
                        immediateDecision = settled.decision
                        disposeRoundSockets = true
                    }
                }
                return@synchronized
            }

            // Non-staggered round. If the leader answers first it keeps the route; before any
            // winner, the first responder takes over.
            if (challenger == null) {
                val winnerLatency = winnerLatency
                if (serving === selectedFactory) {
                    this.winnerLatency = testLatency
                    testCompleted = true
                    logAt(KLLogLevel.Verbose) { "URL-Test complete" }
                    disposeRoundSockets = true
                    return@synchronized
                }

                if (winnerLatency == null) {
                    immediateDecision = Decision(selectedFactory, serving)
                    selectedFactory = serving
                    this.winnerLatency = testLatency
                    testCompleted = true
                    logAt(KLLogLevel.Verbose) { "URL-Test complete" }
                    disposeRoundSockets = true
                    return@synchronized
                }

                // Example: round started at 100, challenger latency 0.2, tolerance 0.15, timeout
                // 5. The window is 0.35, the deadline 100.35, and the delay from now (100.2) is
                // 150 ms.
                val deadline = testLatency + tolerance.toFloat()
                // The configured timeout caps the comparison window.
                val window = minOf(deadline, timeout.toFloat())
                challenger = serving
                challengerLatency = testLatency
                windowDeadline = lastTestTime + window
                // Close the window when it expires, even without timer ticks.
                val windowDelay = ((windowDeadline - now) * 1000).toLong()
                // When the timeout cap puts the deadline before now, the delay would be negative
                // and is clamped to 0.
                windowExpiryToSchedule = roundSerial to windowDelay.coerceAtLeast(0)
                return@synchronized
            }

            // Only the first non-leader is held. Later non-leaders are ignored, and their sockets
            // are disconnected below.
            if (serving !== selectedFactory) {
                return@synchronized
            }

            // The leader answered while a challenger is held: close the window.
            immediateDecision = closeWindowLocked(shouldActivate = true, probeLatency = testLatency)
            disposeRoundSockets = true
        }
        if (readMore) {
            socket.readData()
            return
        }
        socket.disconnect()

        windowExpiryToSchedule?.let { (windowSerial, delayMs) ->
            windowScheduler.schedule(delayMs.toLong()) {
                windowExpired(windowSerial)
            }
        }
        immediateDecision?.let(::applyDecision)
        if (disposeRoundSockets) {
            disconnectTestedAdapters()
        }
    }

    // Once the request is written, the reply is read.
    override fun didWrite(data: ByteArray?, socket: KLSocket) {
        socket.readData()
    }

    override fun didDisconnect(socket: KLSocket) {}

    // MARK: - Make decision

    /**
     * Settles a staggered round: the selected factory keeps the route when it
     * answered and is within the tolerance of the fastest other responder (no
     * tolerance before the first winner); otherwise the fastest responder
     * wins. Returns null while nothing answered.
     */
    private fun settleStaggeredRoundLocked(): Settled? {
        var directLatencyForBrowser: Float? = null
        var bestConcurrent: KLAdapterFactory? = null
        var bestLatency = 0f
        for (factory in factories) {
            val latency = roundLatencies[factory.name] ?: continue
            if (factory === selectedFactory) {
                directLatencyForBrowser = latency
                continue
            }
            // The comparison is strict, so on equal latency the member earlier in the list wins.
            if (bestConcurrent != null && !(latency < bestLatency)) continue
            bestConcurrent = factory
            bestLatency = latency
        }
        if (directLatencyForBrowser == null && bestConcurrent == null) {
            return null // nothing answered yet
        }

        challenger = null
        testCompleted = true
        logAt(KLLogLevel.Verbose) { "URL-Test complete" }

        // Before the first winner there is no tolerance. Example: selected 0.30, best other 0.20,
        // tolerance 0.15: 0.30 <= 0.35, so the selected factory stays.
        val window = if (winnerLatency != null) tolerance.toFloat() else 0f
        if (directLatencyForBrowser != null && (
                bestConcurrent == null ||
                    directLatencyForBrowser <= window + bestLatency
                )
        ) {
            // Primary keeps the route.
            winnerLatency = directLatencyForBrowser
            return Settled(decision = null)
        }
        val direct = selectedFactory
        // Non-null here: either the selected factory did not answer, so another did, or it lost to
        // bestConcurrent.
        val best = bestConcurrent!!
        selectedFactory = best
        winnerLatency = bestLatency
        return Settled(Decision(direct, best))
    }

    private fun closeWindowLocked(shouldActivate: Boolean, probeLatency: Float): Decision? {
        val serving = challenger ?: return null
        challenger = null
        testCompleted = true
        logAt(KLLogLevel.Verbose) { "URL-Test complete" }

        if (shouldActivate && probeLatency <= challengerLatency + tolerance.toFloat()) {
            winnerLatency = probeLatency
            logAt(KLLogLevel.Verbose) { "URL-Test no winner due to tolerance" }
            return null
        }

        val previous = selectedFactory
        selectedFactory = serving
        winnerLatency = challengerLatency
        return Decision(previous, serving)
    }

    // MARK: - Misc

    /** Closes a still-open comparison window of the given round when it
     *  expires. */
    private fun windowExpired(expectedSerial: Long) {
        var decision: Decision? = null
        synchronized(lock) {
            // Expiries from an earlier round, or for a window already closed, do nothing.
            if (retired || expectedSerial != roundSerial || testCompleted ||
                challenger == null
            ) {
                return
            }
            decision = closeWindowLocked(shouldActivate = false, probeLatency = 0f)
        }
        decision?.let(::applyDecision)
        disconnectTestedAdapters()
    }

    /**
     * Snapshots and clears the tested adapters; callers dispose of them
     * outside the lock.
     */
    private fun takeTestedAdaptersLocked(): List<KLSocket> {
        val snapshot = testedAdapters.toList()
        testedAdapters.clear()
        return snapshot
    }

    private fun disconnectTestedAdapters() {
        KLGroupHTTPSProbe.disconnectAll(synchronized(lock) { takeTestedAdaptersLocked() })
    }

    /** Counts consecutive failures and warns once a factory reaches
     *  [maxFailedTimes]. */
    private fun recordFailureLocked(factoryName: String) {
        val failures = (failureCounts[factoryName] ?: 0) + 1
        failureCounts[factoryName] = failures
        val cap = maxFailedTimes
        // A non-positive cap disables the warning. Once reached, it repeats on every further
        // failure until a success resets the count.
        if (cap > 0 && failures >= cap) {
            logAt(KLLogLevel.Warning) {
                "URL-Test factory $factoryName marked unhealthy after $failures failures"
            }
        }
    }

    /** Logs and posts a change of the selected factory. */
    private fun applyDecision(decision: Decision) {
        // Keeping the same factory posts nothing.
        if (decision.from === decision.to) return
        logAt(KLLogLevel.Developer) { "URL-Test winner: " + decision.to.name }
        KLNotificationCenter.post(
            "kFactoryPrimaryAdapterChange",
            mapOf(
                "name" to name,
                "type" to "url-test",
                "from" to decision.from.name,
                "to" to decision.to.name,
            ),
        )
    }

    /** Switch of the selected factory. */
    class Decision(val from: KLAdapterFactory, val to: KLAdapterFactory)

    /** Staggered round settlement result. */
    class Settled(val decision: Decision?)
}
