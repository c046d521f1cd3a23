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

/**
 * Picks the first factory in the order that passed the latest connectivity probe round.
 *
 * Each member is probed with an HTTP request to its latency test URL (or the group URL) once per
 * interval; members that did not answer with the expected status are skipped for new flows.
 */
class KLFallbackAdapterFactory(
    private val factories: List<KLAdapterFactory>,
    private val url: String,
    private val interval: Long,
    private val timeout: Long,
    lazy: Boolean = false,
    private val maxFailedTimes: Long = -1,
    // Status expectation the probe replies are checked against.
    expectedStatus: String = "",
    private val clock: () -> Float = { KLTimerManager.getTime() },
    testQueue: KLGroupTestQueue = KLGroupTestQueue.serial("KL.Fallback")
) : KLAdapterFactory(), KLTimerDelegate, KLSocketDelegate, KLLatencyTestingFactory {
    enum class ReadOutcome {
        ReadMore, Decided
    }

    private val testQueue = testQueue
    private var testCompleted = true
    private var retired = false
    private var timerRegistered = false
    // Starting one interval in the past lets the first tick open a round at once. For example,
    // with interval 60, -60 + 60 = 0, which is at or below any tick time of 0 or more.
    private var lastTestTime = -interval.toFloat()
    private var roundSerial = 0L
    private var lastCompleteAdapterNames = emptyList<String>()
    private var roundWatchPending = false
    private val failureCounts = mutableMapOf<String, Int>()
    private val testedAdapters = mutableListOf<KLSocket>()
    private val lock = Any()
    private var httpHeader = probeHeaderForURL(url)
    private val expectation = KLGroupProbeExpectation.of(expectedStatus, "Fallback")
    private var completeAdapterNames = mutableListOf<String>()
    private val refusedNames = mutableSetOf<String>()
    // Answers are tracked by name, so members that share a name count once. With names a, a, b the
    // round needs two answers, not three.
    private val memberNameCount = factories.map { it.name }.toSet().size

    init {
        // Until the first round completes, every member counts as available.
        for (factory in factories) {
            completeAdapterNames.add(factory.name)
        }
        // The first published list holds every name, so the primary starts as the first member.
        lastCompleteAdapterNames = completeAdapterNames.toList()
        if (!lazy) ensureTestStarted()
    }

    override fun childFactories() = factories

    override fun noteFlowUse() = ensureTestStarted()

    override fun applyFactory(): KLAdapterFactory {
        return availableFactory()
    }

    override fun applyFactoryForSessionHost(host: String?): KLAdapterFactory {
        ensureTestStarted()
        return availableFactory()
    }

    private fun availableFactory(): KLAdapterFactory {
        // Prefer the first complete adapter if any; otherwise fall back to the first registered factory.
        val names = synchronized(lock) { lastCompleteAdapterNames.toList() }
        return memberFor(names)
    }

    /// First member, in order, whose name is in the complete list; else the first member.
    private fun memberFor(completeNames: List<String>): KLAdapterFactory {
        // factories.first() throws NoSuchElementException when the list is empty.
        return factories.firstOrNull { it.name in completeNames }
            ?: factories.first()
    }

    override fun triggerLatencyTest() {
        testFactoriesWithURL(KLTimerManager.getTime(), forced = true)
        watchRoundNobodyDrives()
    }

    override fun onSecondPassed(time: Float) {
        // Timer ticks run the round on testQueue, not on the timer's thread.
        testQueue.dispatch {
            testFactoriesWithURL(time)
        }
    }

    override val endpointName: String
        get() = availableFactory().endpointName

    override fun recordDataLength(length: Long, isUpload: Boolean) {
        // FallbackAdapterFactory simply returns the adapter; there is no byte
        // accounting of its own.
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        ensureTestStarted()
        val factory = availableFactory()
        return factory.prepareAdapterSocket(factory.getAdapterSocket())
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        ensureTestStarted()
        val factory = availableFactory()
        factory.getAdapterSocketAsync { block(factory.prepareAdapterSocket(it)) }
    }

    override fun getUDPAdapter(): KLBaseUDPAdapter? {
        ensureTestStarted()
        return availableFactory().getUDPAdapter()
    }

    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        ensureTestStarted()
        return availableFactory().getUDPAdapterAsync(block)
    }

    private fun ensureTestStarted() {
        synchronized(lock) {
            // The timer is registered at most once, and never after teardown.
            if (retired || timerRegistered) return
            timerRegistered = true
            KLTimerManager.register(this)
        }
    }

    override fun teardown() {
        synchronized(lock) {
            // retired is set before anything else, so rounds and probes started concurrently stop
            // queuing.
            retired = true
            if (timerRegistered) {
                KLTimerManager.unregister(this)
                timerRegistered = false
            }
        }
        disconnectTestedAdapters()
        expectation.resetReplies()
        super.teardown()
    }

    /// Takes the probe sockets under the lock and disconnects them outside it.
    private fun disconnectTestedAdapters() {
        val adapters = synchronized(lock) { takeTestedAdaptersLocked() }
        KLGroupHTTPSProbe.disconnectAll(adapters)
    }

    private fun testFactoriesWithURL(time: Float, forced: Boolean = false, shouldPublish: Boolean = true) {
        // A round ends after the shorter of timeout and interval.
        val probeTimeout = minOf(timeout, interval)
        var adaptersDesired: List<KLSocket> = emptyList()
        val adaptersDesiredForceDisconnect = mutableListOf<KLSocket>()
        val timedOutNames: List<String>?
        val round: Long?

        synchronized(lock) {
            // A retired group has nothing left to test.
            if (retired) { return }

            // A timed-out round is not closed while any HTTPS probe among the tested sockets is
            // still pending. Forced calls never close it here. Sockets that the check puts in
            // adaptersDesiredForceDisconnect are disconnected after the lock is released.
            if (!testCompleted && lastTestTime + probeTimeout <= time && !forced &&
                !KLGroupHTTPSProbe.anyPendingAmong(testedAdapters, time, adaptersDesiredForceDisconnect)
            ) {
                // The open round timed out: close it with the answers collected so far.
                testCompleted = true
                timedOutNames = completeAdapterNames.toList()
                adaptersDesired = takeTestedAdaptersLocked()
            } else {
                timedOutNames = null
            }

            // A forced call opens a new round even while the last one is open. That round's
            // sockets are taken here and disconnected below.
            if (forced || (shouldPublish && lastTestTime + interval <= time && testCompleted)) {
                lastTestTime = time
                adaptersDesired = adaptersDesired + takeTestedAdaptersLocked()

                testCompleted = false
                completeAdapterNames = mutableListOf()
                refusedNames.clear()
                // Each round answers into its own container: a member reading its round-N
                // status after round N+1 has started must not count as answered.
                roundSerial += 1
                round = roundSerial
                expectation.resetReplies()
            } else {
                round = null
            }
        }

        if (timedOutNames != null) {
            logAt(KLLogLevel.Verbose) {
                "Fallback-Test timeout"
            }
            // Members that had not passed when the round timed out each get a failure.
            for (factory in factories) {
                if (factory.name !in timedOutNames) {
                    recordFailure(factory.name)
                }
            }
        }

        // Disconnecting happens outside the lock, because the sockets may call back into this
        // delegate.
        KLGroupHTTPSProbe.disconnectAll(adaptersDesired)
        for (adapter in adaptersDesiredForceDisconnect) {
            adapter.disconnect()
        }

        if (timedOutNames != null) {
            publishRoundAnswers(timedOutNames)
        }

        if (round != null) {
            logAt(KLLogLevel.Verbose) {
                "Fallback-Test start"
            }
            for (factory in factories) {
                // A null or blank member URL falls back to the group URL.
                val testURL = factory.latencyTestURL?.takeUnless { it.isBlank() } ?: url

                val url = URL(testURL)
                if (KLGroupHTTPSProbe.probesURL(url)) {
                    // HTTPS members answer with their own TLS exchange instead of a plain TCP connect.
                    openHTTPSProbe(round, KLGroupHTTPSProbe(factory, url, probeTimeout.toDouble(), clock))
                    continue
                }

                val session = KLConnectSession()
                session.transport = KLSessionTransport.TCP

                session.host = url.host
                session.port = KLGroupProbeExpectation.portForProbeURL(url)
                // The prebuilt group header is reused only when the member probes the group URL
                // itself.
                session.httpHeader = if (testURL == this.url) {
                    httpHeader
                } else {
                    probeHeaderForURL(testURL)
                }

                factory.getAdapterSocketAsync {
                    openProbe(it, session, round)
                }
            }
        }
    }

    override fun didRead(data: ByteArray, from: KLSocket) {
        // Reads from a socket whose name matches no member are dropped.
        val factory = factories.firstOrNull { it.name == from.name } ?: return

        val outcome: ReadOutcome
        val registered: Boolean
        val completed: List<String>?
        synchronized(lock) {
            // The socket answered; clear its pending HTTPS expectation first.
            KLGroupHTTPSProbe.answerReadFrom(from)

            // The pending HTTPS expectation is cleared above even when the round is already
            // closed.
            if (testCompleted) { return }

            // Credit only the current round: stale readers (timed-out round, evicted socket)
            // must not falsely complete the group.
            if (!testedAdapters.any { it === from }) { return }

            // A reply can arrive across several reads; a null verdict means more data is needed.
            val verdict = expectation.appendReply(data, from)
            if (verdict == null) {
                outcome = ReadOutcome.ReadMore
                registered = false
                completed = null
            } else {
                // Removal is by identity, so only this exact socket leaves the round.
                testedAdapters.removeAll { it === from }
                // Only a positive status registers the member, but a refusing member still counts as answered.
                if (factory.name !in completeAdapterNames && factory.name !in refusedNames) {
                    if (verdict) {
                        completeAdapterNames.add(factory.name)
                    } else {
                        refusedNames.add(factory.name)
                    }
                }
                registered = factory.name in completeAdapterNames

                // Passing and refusing names together decide the round. For example, with three
                // distinct names, two passes plus one refusal gives 3 >= 3 and closes it.
                val isTestCompleted = (completeAdapterNames.size + refusedNames.size) >= memberNameCount

                if (isTestCompleted) {
                    testCompleted = true
                    completed = completeAdapterNames.toList()
                } else {
                    completed = null
                }
                outcome = ReadOutcome.Decided
            }
        }

        if (outcome == ReadOutcome.ReadMore) {
            // The verdict is still open, so another read is requested for the rest of the reply.
            from.readData()
            return
        }

        if (registered) {
            logAt(KLLogLevel.Verbose) {
                "Fallback-Test complete adapter: ${from.name}"
            }
            // The member just passed the probe: reset its failure count.
            synchronized(lock) { failureCounts[factory.name] = 0 }
        } else {
            logAt(KLLogLevel.Verbose) {
                "Fallback-Test ${from.name} answered with an unexpected status"
            }
        }
        // Each probe socket is disconnected once its verdict is in, whether it passed or not.
        from.disconnect()

        if (completed != null) {
            logAt(KLLogLevel.Verbose) {
                "Fallback-Test complete"
            }
            // Refused members and members that never answered both get a failure here.
            for (f in factories) {
                if (f.name !in completed) {
                    recordFailure(f.name)
                }
            }
            publishRoundAnswers(completed)
        }
    }

    override fun didWrite(data: ByteArray?, to: KLSocket) {
        // Once the probe request is written, the reply is read.
        to.readData()
    }

    override fun didReceive(session: KLConnectSession, from: KLSocket) { }

    override fun didDisconnect(socket: KLSocket) { }

    override fun didConnect(adapterSocket: KLSocket) {
        val adapterSocket = adapterSocket as? KLAdapterSocket
        adapterSocket?.startAdapter()
    }

    override fun didBecomeReadyToForward(adapterSocket: KLSocket) {
        val session = adapterSocket.session
        // The group header is used when the socket has no session header.
        val req = session?.httpHeader ?: httpHeader
        adapterSocket.write(req.toData(), null)
    }

    private fun publishRoundAnswers(answers: List<String>) {
        // The old and new primary are picked under one lock, so a concurrent round cannot change
        // the list between them.
        val (oldFactory, newFactory) = synchronized(lock) {
            val oldFactory = memberFor(lastCompleteAdapterNames)
            lastCompleteAdapterNames = answers
            oldFactory to memberFor(answers)
        }
        // A notification is posted only when the first usable member actually changes.
        if (oldFactory !== newFactory) {
            KLNotificationCenter.post("kFactoryPrimaryAdapterChange",
                mapOf(
                    "name" to name,
                    "type" to "fallback",
                    "from" to oldFactory.name,
                    "to" to newFactory.name,
                ))
        }
    }

    // While a round is open and no timer drives the group, re-check the round every second
    // so it can time out and publish its answers.
    private fun watchRoundNobodyDrives() {
        synchronized(lock) {
            // The watcher runs only when no timer drives the group, and at most one is queued at a
            // time.
            if (timerRegistered || retired || testCompleted || roundWatchPending) return
            roundWatchPending = true
        }
        testQueue.dispatchAfter(1000L) {
            synchronized(lock) {
                roundWatchPending = false
            }
            // shouldPublish = false means the watcher can only time out an open round. It never
            // starts a new one.
            testFactoriesWithURL(KLTimerManager.getTime(), shouldPublish = false)
            watchRoundNobodyDrives()
        }
    }

    private fun openProbe(
        adapterSocket: KLAdapterSocket,
        session: KLConnectSession,
        round: Long,
    ) {
        val queued = synchronized(lock) {
            // This callback may arrive after its round ended or was replaced. Its socket is then
            // disconnected instead of joining the new round.
            if (!retired && !testCompleted && round == roundSerial) {
                testedAdapters.add(adapterSocket)
                true
            } else {
                false
            }
        }
        if (!queued) {
            adapterSocket.disconnect()
            return
        }
        adapterSocket.initInternalSocket()
        adapterSocket.delegate = this
        KLAdapterFactory.openProbeAdapter(adapterSocket, session)
    }

    private fun openHTTPSProbe(
        round: Long,
        probe: KLGroupHTTPSProbe,
    ) {
        // The delegate is set before the probe can be queued or started.
        probe.delegate = this
        var queued = false
        var lastTest = 0.0f
        synchronized(lock) {
            // A probe counts only if its round is still the current open one. Otherwise it is
            // never started.
            queued = !retired && !testCompleted && round == roundSerial
            if (queued) {
                testedAdapters.add(probe)
            }
            // The round's start time is read under the lock and passed to start().
            lastTest = lastTestTime
        }
        if (queued) {
            probe.start(lastTest)
        }
    }

    private fun probeHeaderForURL(url: String): KLHTTPHeader {
        val header = KLHTTPHeader()
        header.httpVersion = "HTTP/1.1"
        header.method = "GET"
        header.path = url
        header.add(KLGroupProbeExpectation.hostHeaderForProbeURL(URL(url)), "Host")
        header.add("*/*", "Accept")
        return header
    }

    // Counts probe failures per member and warns while the count is at or above maxFailedTimes.
    private fun recordFailure(name: String) {
        val failures = synchronized(lock) {
            val n = (failureCounts[name] ?: 0) + 1
            failureCounts[name] = n
            n
        }
        // A maxFailedTimes of zero or less, such as the default -1, turns this warning off. With
        // 3, the warning fires on the third failure and every one after. Only a passing probe
        // resets the count.
        if (maxFailedTimes > 0 && failures >= maxFailedTimes) {
            logAt(KLLogLevel.Warning) {
                "Fallback factory $name marked unhealthy after $failures failures"
            }
        }
    }

    private fun takeTestedAdaptersLocked(): List<KLSocket> {
        val adapters = testedAdapters.toList()
        testedAdapters.clear()
        return adapters
    }

    // Logs only when the level passes the file log level and logging is not switched off.
    private inline fun logAt(level: KLLogLevel, noinline message: () -> String) {
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(message, level)
        }
    }
}
