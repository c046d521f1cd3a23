package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.Configurations.Rules.KLLoadBalanceStrategy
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
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

class KLLoadBalanceAdapterFactory : KLTimerDelegate, KLAdapterFactory, KLSocketDelegate, KLLatencyTestingFactory {
    private val roundRobinIndex = AtomicInteger(0)
    private val stickyLock = Any()
    private var stickyLastSelected: String? = null
    private var stickyLastSelectedTime: Float = 0f
    private val lock = Any()
    private var timerRegistered: Boolean = false
    private var retired: Boolean = false
    private var roundWatchPending: Boolean = false
    // Identifies the running test round; probes opened for an older round are dropped.
    private var roundSerial: Long = 0

    private val factories: List<KLAdapterFactory>
    private val interval: Long
    private val timeout: Long
    private val url: String
    private val strategy: KLLoadBalanceStrategy
    private val isLazyTestMode: Boolean
    private val maxFailedTimes: Long
    private val expectation: KLGroupProbeExpectation
    private val memberNameCount: Int
    private val httpHeader: KLHTTPHeader
    private val clock: () -> Float
    private val testQueue: KLGroupTestQueue

    // Latency test round state, guarded by [lock].
    private var testedAdapters = mutableListOf<KLSocket>()
    /**
     * True at start so the first round is not blocked waiting for an earlier one to finish.
     */
    private var testCompleted = true
    private var currentTargetHost: String = ""
    private var lastTestTime: Float

    // Members that answered with the expected status this round, tracked by NAME so each member is
    // counted only once.
    private val answeredNames = mutableSetOf<String>()
    // Members that answered with an unexpected status this round.
    private val refusedNames = mutableSetOf<String>()

    companion object {
        // How long the StickySessions load balance strategy keeps selecting the last chosen member.
        private const val STICKY_SESSION_TTL: Float = 600f
    }

    constructor(factories: List<KLAdapterFactory>,
                url: String,
                interval: Long,
                timeout: Long,
                strategy: KLLoadBalanceStrategy,
                lazy: Boolean = false,
                maxFailedTimes: Long = -1,
                expectedStatus: String = "",
                clock: () -> Float = { KLTimerManager.getTime() },
                testQueue: KLGroupTestQueue = KLGroupTestQueue.serial("KL.LoadBalance")) : super() {
        this.factories = factories
        // Uniqueness by name, not identity.
        this.memberNameCount = factories.map { it.name }.toSet().size
        this.interval = interval
        // Starting one interval in the past makes lastTestTime + interval equal 0, so the first
        // tick at time 0 or later starts a round at once.
        this.lastTestTime = -interval.toFloat()
        this.timeout = timeout
        this.strategy = strategy
        this.expectation = KLGroupProbeExpectation.of(expectedStatus, "Load-Balance")

        this.maxFailedTimes = maxFailedTimes
        this.isLazyTestMode = lazy
        this.clock = clock
        this.testQueue = testQueue

        this.url = url
        val urlObj = URL(url)
        this.httpHeader = KLHTTPHeader().apply {
            httpVersion = "HTTP/1.1"
            method = "GET"
            // The full URL is sent as the request target, not only its path.
            path = url
            add(KLGroupProbeExpectation.hostHeaderForProbeURL(urlObj), "Host")
            add("*/*", "Accept")
        }

        // Start HTTP testing only if not in lazy mode
        if (!isLazyTestMode) {
            ensureTestStarted()
        }
    }

    // MARK: - Latency testing

    private fun ensureTestStarted() {
        synchronized(lock) {
            // Once retired, the timer is never registered again. Lazy mode registers it here on
            // first use.
            if (retired || timerRegistered) return
            timerRegistered = true
            KLTimerManager.register(this)
        }
    }

    // MARK: - Factory Selection

    /// Factories currently considered healthy, based on consecutive failure counts.
    private fun healthyFactories(): List<KLAdapterFactory> {
        // A threshold of zero or less, as with the default of -1, turns health filtering off.
        if (maxFailedTimes <= 0) return factories
        val healthy = synchronized(lock) {
            factories.filter { (failureCounts[it.name] ?: 0) < maxFailedTimes }
        }
        // If all factories are unhealthy, fall back to all factories.
        return healthy.ifEmpty { factories }
    }

    /**
     * Selects a factory for the current strategy **without advancing shared state** (round-robin
     * index, sticky selection). Used by [applyFactory].
     */
    private fun peekFactory(): KLAdapterFactory {
        val healthy = healthyFactories()
        if (healthy.isEmpty()) return factories.first()

        return when (strategy) {
            KLLoadBalanceStrategy.ConsistentHashing -> selectConsistentHashing(healthy, currentTargetHost)
            // get(), not getAndIncrement(), so a peek never moves the rotation.
            KLLoadBalanceStrategy.RoundRobin -> healthy[abs(roundRobinIndex.get()) % healthy.size]
            KLLoadBalanceStrategy.StickySessions -> {
                val sticky = synchronized(stickyLock) {
                    val name = stickyLastSelected
                    if (name != null && KLTimerManager.getTime() - stickyLastSelectedTime < STICKY_SESSION_TTL) name else null
                }
                // An expired sticky name, or one that is no longer healthy, falls back to the
                // current round-robin slot without recording it.
                sticky?.let { name -> healthy.firstOrNull { it.name == name } } ?: healthy[abs(roundRobinIndex.get()) % healthy.size]
            }
        }
    }

    private fun selectFactory(targetHost: String = currentTargetHost): KLAdapterFactory {
        val healthy = healthyFactories()
        if (healthy.isEmpty()) return factories.first()

        return when (strategy) {
            KLLoadBalanceStrategy.RoundRobin -> selectRoundRobin(healthy)
            KLLoadBalanceStrategy.StickySessions -> selectStickySessions(healthy)
            KLLoadBalanceStrategy.ConsistentHashing -> selectConsistentHashing(healthy, targetHost)
        }
    }

    private fun selectRoundRobin(factories: List<KLAdapterFactory>): KLAdapterFactory {
        // getAndIncrement gives concurrent callers consecutive slots, spreading them across
        // members.
        val index = abs(roundRobinIndex.getAndIncrement()) % factories.size
        return factories[index]
    }

    private fun selectStickySessions(factories: List<KLAdapterFactory>): KLAdapterFactory {
        val now = KLTimerManager.getTime()
        // Check and update share one lock, so two concurrent first selections cannot each pick and
        // overwrite the sticky member.
        synchronized(stickyLock) {
            stickyLastSelected?.let { lastName ->
                if (now - stickyLastSelectedTime < STICKY_SESSION_TTL) {
                    val lastFactory = factories.firstOrNull { it.name == lastName }
                    if (lastFactory != null) {
                        return lastFactory
                    }
                }
            }
            // Fallback to round-robin when no sticky session exists or the factory is gone
            val newFactory = selectRoundRobin(factories)
            stickyLastSelected = newFactory.name
            stickyLastSelectedTime = now
            return newFactory
        }
    }

    private fun selectConsistentHashing(factories: List<KLAdapterFactory>, hostname: String): KLAdapterFactory {
        // The slot depends on the size of the healthy list, so hosts move to other members when
        // one turns unhealthy or recovers.
        return factories[abs(hostname.hashCode()) % factories.size]
    }

    // MARK: - Failure tracking (consecutive)

    private val failureCounts = mutableMapOf<String, Int>()

    /** Records a failed attempt for [name], increasing its consecutive failure count. */
    fun recordFailure(name: String) {
        val count = synchronized(lock) {
            val newCount = (failureCounts[name] ?: 0) + 1
            failureCounts[name] = newCount
            newCount
        }
        // Logged on every failure at or past the threshold, not only when it is first crossed.
        if (maxFailedTimes > 0 && count >= maxFailedTimes) {
            if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "Load-Balance factory $name marked unhealthy after $count failures" }, KLLogLevel.Warning)
            }
        }
    }

    /** Resets [name]'s consecutive failure count on success. */
    fun recordSuccess(name: String) {
        synchronized(lock) {
            // One success clears the count, so a member becomes healthy again at once.
            failureCounts[name] = 0
        }
    }

    // MARK: - Factory Overrides

    override val endpointName: String
        get() = applyFactory().endpointName

    override fun childFactories(): List<KLAdapterFactory> = factories

    override val choosesMemberPerConnection: Boolean
        get() = true

    /// A selection-only poll: it does not advance round-robin/sticky state.
    /// The actual per-connection selection happens in [getAdapterSocket]/
    /// [getAdapterSocketAsync]/[getUDPAdapter], one connection each.
    override fun applyFactory(): KLAdapterFactory = peekFactory()

    /// Selects with the actual connecting host, so a ConsistentHashing balancer hashes the
    /// destination the connection is forwarding to.
    override fun applyFactoryForSessionHost(host: String?): KLAdapterFactory {
        ensureTestStarted()
        return selectFactory(host ?: "")
    }

    /// Pre-connect - just record which host this connection is about to target, so a
    /// `ConsistentHashing` strategy can use it as the hash key. Other strategies ignore it.
    override fun prepareForSessionHost(host: String?) {
        // Read by peekFactory and by selectFactory's default argument, so ConsistentHashing hashes
        // the last host set here.
        currentTargetHost = host ?: ""
    }

    override fun noteFlowUse() {
        ensureTestStarted()
    }

    /**
     * The adapter socket for the member selected for this connection.
     */
    override fun getAdapterSocket(): KLAdapterSocket {
        ensureTestStarted()
        val factory = selectFactory()
        val adapter = factory.getAdapterSocket()
        return factory.prepareAdapterSocket(adapter)
    }

    override fun getAdapterSocketAsync(block: (KLAdapterSocket) -> Unit) {
        ensureTestStarted()
        val factory = selectFactory()
        factory.getAdapterSocketAsync { adapter ->
            block(factory.prepareAdapterSocket(adapter))
        }
    }

    /** Enables startup test. */
    override fun getUDPAdapterAsync(block: (KLBaseUDPAdapter?) -> Unit) {
        ensureTestStarted()
        selectFactory().getUDPAdapterAsync(block)
    }

    override fun getUDPAdapter(): KLBaseUDPAdapter? {
        ensureTestStarted()
        val factory = selectFactory()
        return factory.getUDPAdapter()
    }

    override fun recordDataLength(datalen: Long, isUpload: Boolean) {
        // No stats are kept for a load-balance group
    }

    override fun teardown() {
        synchronized(lock) {
            retired = true
            // Retiring under the same lock as ensureTestStarted keeps a concurrent call from
            // registering the timer again after this unregister.
            if (timerRegistered) {
                KLTimerManager.unregister(this)
                timerRegistered = false
            }
        }
        // Probes are closed after the lock is released.
        disconnectTestedAdapters()
        expectation.resetReplies()
        super.teardown()
    }

    // MARK: - KLTimerDelegate

    override fun onSecondPassed(time: Float) {
        // The round runs on testQueue, not in the timer callback.
        testQueue.dispatch { testFactoriesWithURL(time) }
    }

    // MARK: - Latency test round

    /**
     * Ends the round that is in flight (every member still unanswered is "failed") and returns the
     * probe sockets to close. Caller MUST hold [lock] and closes the returned sockets once the lock
     * is released.
     */
    private fun endRoundLocked(): List<KLSocket> {
        testCompleted = true
        // Every member without an expected reply is booked a failure, including those that
        // refused. recordSuccess and recordFailure lock again, which works because synchronized is
        // reentrant.
        factories.forEach { factory ->
            if (answeredNames.contains(factory.name)) {
                recordSuccess(factory.name)
            } else {
                recordFailure(factory.name)
            }
        }
        // The copy is handed to the caller to close outside the lock, since closing a socket can
        // call back into this delegate.
        val snapshot = ArrayList(testedAdapters)
        testedAdapters.clear()
        return snapshot
    }

    /**
     * Opens one latency-test probe through every member. When the test URL calls for it this
     * starts a [KLGroupHTTPSProbe]; otherwise it opens a raw TCP [KLAdapterSocket] probe. Either
     * way the reply is matched by member NAME in [didRead].
     */
    private fun testFactoriesWithURL(
        time: Float,
        forced: Boolean = false,
        allowsNewRound: Boolean = true,
    ) {
        var toDisconnect = emptyList<KLSocket>()
        val stalledSockets = ArrayList<KLSocket>()
        val urlObj = URL(url)
        val serial = synchronized(lock) {
            if (retired) {
                return@testFactoriesWithURL
            }

            // Timeout handling: if current test has not completed, check if it has timed out
            val effectiveTimeout = minOf(timeout, interval)
            // A timed-out round ends only when no HTTPS probe is still pending. Stalled probes
            // collected here are closed after the lock is released. A forced call skips this check
            // because the new round below closes the old probes anyway.
            if (!testCompleted && lastTestTime + effectiveTimeout <= time && !forced &&
                !KLGroupHTTPSProbe.anyPendingAmong(testedAdapters, time, stalledSockets)) {
                if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "Load-Balance test timeout" }, KLLogLevel.Verbose)
                }
                toDisconnect = endRoundLocked()
            }

            // A new round starts when forced, or when new rounds are allowed, the interval has
            // passed and the last round finished. With interval 300 and lastTestTime 100, the next
            // round starts at time 400 or later.
            if (!forced && !(allowsNewRound && (lastTestTime + this.interval <= time) && testCompleted)) {
                null
            } else {
                testCompleted = false
                lastTestTime = time
                answeredNames.clear()
                refusedNames.clear()
                toDisconnect = toDisconnect + testedAdapters
                testedAdapters.clear()
                // Bumping the serial makes late probe callbacks from an earlier round fail the
                // serial check in openProbe and openHTTPSProbe, so they are closed instead of
                // joining this round.
                roundSerial += 1
                expectation.resetReplies()
                if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "Load-Balance test start" }, KLLogLevel.Verbose)
                }
                roundSerial
            }
        }
        // Sockets are closed outside the lock, and before the new probes open.
        KLGroupHTTPSProbe.disconnectAll(toDisconnect)
        for (socket in stalledSockets) {
            socket.disconnect()
        }
        if (serial == null) return

        // Probes open outside the lock. Their callbacks check the serial again, because the round
        // may already have ended.
        for (factory in factories) {
            if (KLGroupHTTPSProbe.probesURL(urlObj)) {
                val probe = KLGroupHTTPSProbe(factory, urlObj, minOf(timeout, interval).toDouble(), clock)
                openHTTPSProbe(serial, probe)
            } else {
                val session = KLConnectSession().apply {
                    transport = KLSessionTransport.TCP
                    host = urlObj.host
                    port = KLGroupProbeExpectation.portForProbeURL(urlObj)
                    httpHeader = this@KLLoadBalanceAdapterFactory.httpHeader
                }

                factory.getAdapterSocketAsync { adapter ->
                    openProbe(serial, adapter, session)
                }
            }
        }
    }

    override fun triggerLatencyTest() {
        testFactoriesWithURL(KLTimerManager.getTime(), forced = true)
        // Without a registered timer nothing would re-check a forced round, so its timeouts would
        // never be booked.
        watchRoundNobodyDrives()
    }

    /**
     * Keeps round completion independent of traffic. While the timer is not registered, the running
     * round is re-checked every second, so a round that times out still books its failures.
     */
    private fun watchRoundNobodyDrives() {
        synchronized(lock) {
            // roundWatchPending keeps at most one delayed re-check queued. The watch stops once
            // the timer drives rounds or the round is done.
            if (timerRegistered || retired || testCompleted || roundWatchPending) {
                return@watchRoundNobodyDrives
            }
            roundWatchPending = true
        }
        testQueue.dispatchAfter(1_000) {
            synchronized(lock) { roundWatchPending = false }
            // allowsNewRound false lets this watcher only time out the running round, never start
            // a new one.
            testFactoriesWithURL(KLTimerManager.getTime(), allowsNewRound = false)
            watchRoundNobodyDrives()
        }
    }

    private fun openProbe(serial: Long, adapterSocket: KLAdapterSocket, session: KLConnectSession) {
        val accepted = synchronized(lock) {
            if (retired || testCompleted || serial != roundSerial) {
                return@synchronized false
            }
            testedAdapters.add(adapterSocket)
            true
        }
        if (!accepted) {
            // A rejected adapter is referenced nowhere else, so it is closed here.
            adapterSocket.disconnect()
            return
        }
        // The internal socket and delegate must be set before opening, or early callbacks would
        // not reach this factory.
        adapterSocket.initInternalSocket()
        adapterSocket.delegate = this
        KLAdapterFactory.openProbeAdapter(adapterSocket, session)
    }

    private fun openHTTPSProbe(serial: Long, probe: KLGroupHTTPSProbe) {
        // The delegate is set before start so that no reply is missed.
        probe.delegate = this
        var startTime = 0f
        val accepted = synchronized(lock) {
            // Read under the lock so the probe's deadline is measured from the start of its round.
            startTime = lastTestTime
            if (retired || testCompleted || serial != roundSerial) {
                return@synchronized false
            }
            testedAdapters.add(probe)
            true
        }
        if (accepted) {
            probe.start(startTime)
        }
    }

    private fun disconnectTestedAdapters() {
        val adapters = synchronized(lock) {
            val snapshot = testedAdapters.toMutableList()
            testedAdapters.clear()
            snapshot
        }
        KLGroupHTTPSProbe.disconnectAll(adapters)
    }

    override fun didConnect(socket: KLSocket) {
        if (socket is KLAdapterSocket) {
            socket.startAdapter()
        }
    }

    override fun didDisconnect(socket: KLSocket) {
    }

    /** The probe is ready to forward; send the test request. */
    override fun didBecomeReadyToForward(socket: KLSocket) {
        socket.write(httpHeader.toData(), null)
    }

    override fun didWrite(data: ByteArray?, socket: KLSocket) {
        socket.readData()
    }

    /**
     * A reply from a member's probe is counted once per member NAME ([memberNameCount]); the round
     * ends once every member name has answered or refused.
     */
    override fun didRead(data: ByteArray, socket: KLSocket) {
        // Replies are matched to members by socket name. Unnamed sockets or unknown names are
        // ignored.
        val sourceName = socket.name ?: return
        if (factories.none { it.name == sourceName }) return

        var completed = emptyList<KLSocket>()
        val keepReading = synchronized(lock) {
            // Runs before the completion checks, so even replies from finished rounds are reported
            // to the probe.
            KLGroupHTTPSProbe.answerReadFrom(socket)
            if (testCompleted) return
            if (answeredNames.contains(sourceName) || refusedNames.contains(sourceName)) return
            // Identity check: only a probe still listed for the current round counts. A socket of
            // an earlier round with the same name is ignored.
            if (!testedAdapters.any { it === socket }) return

            when (expectation.appendReply(data, socket)) {
                null -> {
                    // Not the whole header yet — keep reading.
                    return@synchronized true
                }
                true -> {
                    if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "Load-Balance test complete adapter: $sourceName" }, KLLogLevel.Verbose)
                    }
                    answeredNames.add(sourceName)
                    recordSuccess(sourceName)
                }
                false -> {
                    // An unexpected status: this member counts as a probe failure when the round ends.
                    if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "Load-Balance $sourceName answered with an unexpected status" }, KLLogLevel.Verbose)
                    }
                    refusedNames.add(sourceName)
                }
            }

            // A decided probe leaves the round list because it is disconnected below, not by
            // endRoundLocked.
            testedAdapters.removeAll { it === socket }
            if (answeredNames.size + refusedNames.size >= memberNameCount) {
                if (KLLogLevel.Verbose.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "Load-Balance test complete" }, KLLogLevel.Verbose)
                }
                completed = endRoundLocked()
            }
            // False means the reply was decided, so the socket is closed below. The early returns
            // above leave it open.
            false
        }

        if (keepReading) {
            socket.readData()
            return
        }
        socket.disconnect()
        KLGroupHTTPSProbe.disconnectAll(completed)
    }

    override fun didReceive(session: KLConnectSession, socket: KLSocket) {
    }
}
