/*
 * Keeps one process-wide judgement of whether dials over IPv6 get out, fed by reports of how dials
 * ended. Every state change runs as a block on one serial queue, and results from probe threads
 * and the timer are dispatched back onto it. Unanswered public IPv6 dials become time-stamped
 * signals, and answered public IPv4 dials stamp the last IPv4 connect; each report re-runs the
 * evaluation. A quorum moves the state to Confirming and starts a probe round, whose result sets
 * Healthy or Degraded; Degraded starts a chain of rechecks. A generation counter, bumped on every
 * state change, lets late probe results and timers see that they are stale and drop themselves.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.Manager.KLPathBlackholeDetector
import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLPlatformGate
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Watches IPv6 dials for signs that the device's IPv6 way out is dead.
 *
 * When dials to enough distinct public IPv6 addresses and destinations go unanswered within a window
 * while IPv4 still connects, a round of probes to recently answered and recently unanswered addresses
 * decides: one answer keeps the family healthy, no answer at all gives the verdict Degraded. While the
 * verdict stands, names are dialled on IPv4 first, an IPv6 destination with a known name is dialled on
 * its A records, and AAAA questions for names that have an A record are answered empty. Rechecks run
 * with growing delays; an answered IPv6 dial or probe, or a change of the network path, ends the verdict.
 */
object KLAddressFamilyHealth {
    /**
     * Written from any thread by setRecheckIntervalForTesting and read on the queue when a verdict
     * or recheck is scheduled; hence volatile.
     */
    @Volatile private var recheckFirst: Double                   = DEFAULT_RECHECK_FIRST
    @Volatile private var recheckMaximum: Double                 = DEFAULT_RECHECK_MAXIMUM

    /**
     * All durations here are in seconds.
     */
    private const val DEFAULT_RECHECK_FIRST   = 30.0
    private const val DEFAULT_RECHECK_MAXIMUM = 300.0
    /**
     * Bounds each single connect and also the whole probe round.
     */
    private const val DEFAULT_PROBE_TIMEOUT   = 3.0

    /**
     * pruneSignalsOnQueue drops signals older than this before each evaluation.
     */
    private const val WINDOW_SECONDS          = 60.0
    // Distinct addresses and destinations that must go unanswered before a verdict is sought.
    private const val UNANSWERED_ADDRESSES    = 3
    /**
     * Cap on the signal deque; the oldest go first, so a burst of 40 unanswered dials keeps only
     * the latest 32.
     */
    private const val SIGNAL_LIMIT            = 32
    /**
     * Most-recent-first lists: up to 4 answered and 6 unanswered address|port keys are kept, and a
     * round probes at most 2 plus 3, so 5 addresses.
     */
    private const val KNOWN_GOOD_LIMIT        = 4
    private const val CANDIDATE_LIMIT         = 6
    private const val PROBE_KNOWN_GOOD        = 2
    private const val PROBE_CANDIDATES        = 3
    // After an answered probe, the question is not put again for so long.
    private const val ANSWERED_HOLD_SECONDS    = 30.0

    /**
     * Shorter abandoned dials are not counted as unanswered at all.
     */
    private const val ABANDONED_MINIMUM_SECONDS = 2.0

    /**
     * Locale.ROOT keeps the digits independent of the device locale; 29.6 prints as "30".
     */
    private fun seconds(value: Double): String = String.format(Locale.ROOT, "%.0f", value)
    // -1 == none.
    private var degradedSince: Double    = -1.0
    /**
     * Bumped on every state change; probe rounds and rechecks capture it and discard their result
     * once it has moved.
     */
    private var generation: Long         = 0
    /**
     * Time of the last answered public IPv4 dial; -1 until one is seen and again after
     * forgetOnQueue.
     */
    private var lastIPv4Connect: Double  = -1.0
    /**
     * Counts only rounds with at least one target.
     */
    private var probeRounds: Long        = 0
    /**
     * Every non-volatile field below is read and written only inside blocks on this queue.
     */
    private val queue: KLSerialQueue = KLSerialQueue("KLAddressFamilyHealth")

    // -1 == none.
    private var questionHeldUntil: Double = -1.0
    // Delay before the next recheck while degraded; doubles up to recheckMaximum.
    private var recheckDelay: Double      = DEFAULT_RECHECK_FIRST
    /**
     * Makes the "nothing to probe" message appear once, until a round starts or the family turns
     * healthy.
     */
    private var saidNothingToAsk: Boolean = false
    /**
     * Written only on the queue but read off it through ipv6Degraded and ipv6State; hence
     * volatile.
     */
    @Volatile private var state: KLIPv6EgressState = KLIPv6EgressState.Healthy

    /**
     * This and the two counters below only grow on the queue; snapshot reports them and reset
     * zeroes them.
     */
    private var substituted: Long        = 0

    private var verdicts: Long           = 0

    private var withheld: Long           = 0
    /**
     * Clearing the signals keeps dials that went unanswered before recovery out of the next
     * quorum, and the generation bump cancels any pending recheck. Only a return from Degraded is
     * logged; with degradedSince 100 and now 145 it reports 45s.
     */
    private fun becomeHealthyOnQueue(reason: String, now: Double) {
        val wasDegraded: Boolean = state == KLIPv6EgressState.Degraded
        state = KLIPv6EgressState.Healthy
        generation++
        signals.clear()
        saidNothingToAsk = false
        if (wasDegraded) {
            val after: Double = if(degradedSince < 0) 0.0 else now - degradedSince
            if (KLLogManager.shouldLog(KLLogLevel.Notify, KLLogSection.Run)) {
                KLLogManager.log("[V6] The IPv6 way out answers again after ${seconds(after)}s ($reason): IPv6 destinations are dialled as they are and AAAA questions answered in full", KLLogLevel.Notify, KLLogSection.Run)
            }
        }
        degradedSince = -1.0
    }
    /**
     * Runs after each new signal or IPv4 connect. Only a Healthy state may start a round, so a
     * round in flight (Confirming) or a standing verdict blocks new rounds.
     */
    private fun evaluateOnQueue(now: Double) {
        if (state != KLIPv6EgressState.Healthy) return
        pruneSignalsOnQueue(now)
        // Cheap check before the distinct sets are built.
        if (signals.size < UNANSWERED_ADDRESSES) return
        // since is the time of the signal at which the quorum was reached, or -1.
        val (since, unanswered) = unansweredQuorumTimeOnQueue()
        if (since < 0) {
            return
        }
        val lastConnect: Double = lastIPv4Connect
        // With no IPv4 connect seen at all there is nothing to compare against.
        if (lastConnect < 0) {
            return
        }
        // IPv4 has not connected since the quorum was reached: this is no sign against IPv6 alone.
        if (lastConnect < since) {
            return
        }
        // Set after an answered probe or a round that could not be sent.
        if (now < questionHeldUntil) {
            return
        }
        val arrivals: Int = signals.size
        // Measured from the oldest signal still in the window: first signal at 10, now 52 gives
        // 42s.
        val silentFor: Double = now - signals.first().time
        val targets: List<String> = probeTargetsOnQueue()
        // Empty when neither list holds an address|port key.
        if (targets.isEmpty()) {
            if (!saidNothingToAsk) {
                saidNothingToAsk = true
                if (KLLogManager.shouldLog(KLLogLevel.Info, KLLogSection.Run)) {
                    KLLogManager.log("[V6] $arrivals IPv6 dials to $unanswered addresses went unanswered in ${seconds(silentFor)}s while IPv4 connects, and none of them is an address to probe: no question is put to the network and no verdict given", KLLogLevel.Info, KLLogSection.Run)
                }
            }
            return
        }
        saidNothingToAsk = false
        // Confirming keeps evaluateOnQueue from starting a second round, and the new generation
        // ties the round to this one.
        state = KLIPv6EgressState.Confirming
        generation++
        val probes: Int = targets.size
        if (KLLogManager.shouldLog(KLLogLevel.Info, KLLogSection.Run)) {
            KLLogManager.log("[V6] $arrivals IPv6 dials to $unanswered addresses went unanswered in ${seconds(silentFor)}s while IPv4 connects; probing $probes address(es) before a verdict", KLLogLevel.Info, KLLogSection.Run)
        }
        // deliver is always called on the queue, from tally or from the round timer, so the
        // callback may change state directly.
        runProbeRoundOnQueue(targets, generation) { answered: Boolean? ->
            val failAt: Double = now()
            if (answered == true) {
                // One answered address is all it takes: the dials went to their destinations, not to the family.
                questionHeldUntil = failAt + ANSWERED_HOLD_SECONDS
                if (KLLogManager.shouldLog(KLLogLevel.Info, KLLogSection.Run)) {
                    KLLogManager.log("[V6] An IPv6 probe was answered: the unanswered dials were their destinations' own, not the family's. The question is not put again for ${seconds(ANSWERED_HOLD_SECONDS)}s", KLLogLevel.Info, KLLogSection.Run)
                }
                becomeHealthyOnQueue("a probe was answered", failAt)
            } else if (answered == null) {
                // No probe could be sent: no verdict.
                questionHeldUntil = failAt + ANSWERED_HOLD_SECONDS
                // Signals are kept; only the hold stops an immediate new round, and once it
                // expires the next signal can ask again if the quorum is still in the window.
                state = KLIPv6EgressState.Healthy
                generation++
                if (KLLogManager.shouldLog(KLLogLevel.Info, KLLogSection.Run)) {
                    KLLogManager.log("[V6] None of the $probes IPv6 probe(s) could be sent from this device: no verdict. The question is not put again for ${seconds(ANSWERED_HOLD_SECONDS)}s", KLLogLevel.Info, KLLogSection.Run)
                }
            } else {
                // No probe answered: the family is judged dead.
                state = KLIPv6EgressState.Degraded
                generation++
                degradedSince = failAt
                verdicts++

                recheckDelay = recheckFirst
                // noteUnanswered adds no signals while Degraded, so the window starts empty when
                // the verdict ends.
                signals.clear()
                if (KLLogManager.shouldLog(KLLogLevel.Notify, KLLogSection.Run)) {
                    KLLogManager.log("[V6] The IPv6 way out of this device is judged dead: $arrivals dials to $unanswered addresses went unanswered in ${seconds(silentFor)}s while IPv4 connects, and none of the $probes address(es) probed answered. Until it answers again, names are dialled on IPv4 first, an IPv6 destination with a known name is dialled on its A records, and AAAA questions for names that have an A record are answered empty. Next check in ${seconds(recheckDelay)}s.", KLLogLevel.Notify, KLLogSection.Run)
                }
                scheduleRecheckOnQueue()
            }
        }
    }
    /**
     * Drops everything tied to the path, including the learned known-good and candidate addresses;
     * the generation bump voids pending probes and rechecks. The counters are left for reset.
     */
    private fun forgetOnQueue() {
        state = KLIPv6EgressState.Healthy
        generation++
        degradedSince = -1.0
        lastIPv4Connect = -1.0
        questionHeldUntil = -1.0
        saidNothingToAsk = false
        signals.clear()
        knownGood.clear()
        candidates.clear()
    }
    /**
     * Strips one pair of brackets: "[2001:db8::1]" becomes "2001:db8::1"; "[]" is returned as it
     * is.
     */
    private fun bareAddress(receiver: String): String {
        return if (receiver.length > 2 && receiver.startsWith("[") && receiver.endsWith("]"))
            receiver.substring(1, receiver.length - 1)
        else
            receiver
    }
    /**
     * Newest entries come first in both lists. A candidate already taken from knownGood is skipped
     * and not counted: knownGood [A,B,C] and candidates [B,D,E,F] give [A,B,D,E,F].
     */
    private fun probeTargetsOnQueue(): List<String> {
        val targets: MutableList<String> = mutableListOf()
        for (key in knownGood) {
            if (targets.size >= PROBE_KNOWN_GOOD) break
            targets.add(key)
        }
        var probes = 0
        for (key in candidates) {
            if (probes >= PROBE_CANDIDATES) break
            if (key in targets) continue
            targets.add(key)
            probes++
        }
        return targets
    }
    private fun pruneSignalsOnQueue(now: Double) {
        // Signals are appended in time order, so pruning stops at the first one inside the window;
        // one exactly 60s old stays.
        while (signals.isNotEmpty() && now - signals.first().time > WINDOW_SECONDS) {
            signals.removeFirst()

        }
    }
    /**
     * Unanswered IPv6 dials, oldest first.
     */
    private val signals: ArrayDeque<Signal> = ArrayDeque<Signal>()


    /**
     * Move-to-front with a limit; a duplicate is moved, not added twice. With limit 4, [a,b,c,d]
     * plus c gives [c,a,b,d], then plus e gives [e,c,a,b].
     */
    private fun remember(key: String, into: MutableList<String>, limit: Int) {
        into.remove(key)
        into.add(0, key)
        while (into.size > limit) into.removeAt(into.size - 1)
    }
    /**
     * Delay is in seconds, negative delays run at once, and the block always runs on the serial
     * queue; schedulerForTesting, when set, replaces the timer.
     */
    private fun after(delay: Double, block: () -> Unit) {
        val scheduler = schedulerForTesting
        if (scheduler != null) {
            scheduler(delay) { queue.dispatch(block) }
            return
        }
        timer.schedule(Runnable { queue.dispatch(block) }, max((delay * 1000).toLong(), 0L), TimeUnit.MILLISECONDS)
    }
    /**
     * Each recheck captures the generation; any state change since scheduling drops it, and the
     * same value voids the round's own result.
     */
    private fun scheduleRecheckOnQueue() {
        val awaited: Long = generation
        after(recheckDelay) {
            if (awaited != generation) return@after
            if (state != KLIPv6EgressState.Degraded) return@after
            // An empty list makes the round deliver false at once, so the backoff still grows.
            val targets: List<String> = probeTargetsOnQueue()
            runProbeRoundOnQueue(targets, awaited) { answered: Boolean? ->
                val failAt: Double = now()
                // A round that could not be sent (null) falls into the else branch here and counts
                // as no answer, unlike the first round.
                if (answered == true) {
                    questionHeldUntil = failAt + ANSWERED_HOLD_SECONDS
                    becomeHealthyOnQueue("a probe was answered", failAt)
                } else {
                    // Bigger each time, up to recheckMaximum.
                    recheckDelay = min(recheckDelay * 2, recheckMaximum)
                    if (KLLogManager.shouldLog(KLLogLevel.Info, KLLogSection.Run)) {
                        KLLogManager.log("[V6] Still no answer on IPv6 ${seconds(failAt - degradedSince)}s into the verdict (${targets.size} address(es) probed); next check in ${seconds(recheckDelay)}s", KLLogLevel.Info, KLLogSection.Run)
                    }
                    scheduleRecheckOnQueue()
                }
            }
        }
    }
    /**
     * Fans the probes out to other threads and funnels every result back through tally onto the
     * queue. forwarded lets deliver run at most once, whichever comes first of an answer, the last
     * result, or the round timer. An empty list delivers false without counting a round.
     */
    private fun runProbeRoundOnQueue(targets: List<String>, awaited: Long, deliver: (Boolean?) -> Unit) {
        if (targets.isEmpty()) {
            deliver(false)
            return
        }
        probeRounds++
        var forwarded     = false
        var pending       = targets.size
        var anyUnanswered = false
        val tally: (Boolean?) -> Unit = { connected: Boolean? ->
            queue.dispatch {
                if (forwarded) return@dispatch
                // A moved generation ends the round quietly: deliver is never called.
                if (awaited != generation) {
                    forwarded = true
                    return@dispatch
                }
                if (connected == true) {
                    forwarded = true
                    deliver(true)
                    return@dispatch
                }
                if (connected == false) anyUnanswered = true
                // Once every result is in, any false gives false; only when every probe returned
                // null is null delivered. Three results null, false, null give false.
                if (--pending <= 0) {
                    forwarded = true
                    // null: none of the probes could be sent at all.
                    deliver(if (anyUnanswered) false else null)
                }
            }
        }

        // Read once, so every probe and the round timer share one value.
        val timeout: Double = probeTimeout
        for (target in targets) {
            val splitAt: Int = target.indexOf('|')
            // A target without a port part counts as unanswered.
            if (splitAt < 0) {
                tally(false)
                continue
            }
            val ip: String     = target.substring(0, splitAt)
            // An unreadable port becomes 0.
            val port: Int      = target.substring(splitAt + 1).toIntOrNull() ?: 0
            if (KLLogManager.shouldLog(KLLogLevel.Developer, KLLogSection.Run)) {
                KLLogManager.log("[V6] probing $ip port $port", KLLogLevel.Developer, KLLogSection.Run)
            }
            probe(ip, port, timeout, tally)
        }
        // A round that has not finished within the timeout counts as unanswered.
        after(timeout) {
            // Whichever of this timer and a late probe result reaches the queue first decides the
            // round.
            if (forwarded) return@after
            forwarded = true
            if (awaited == generation) deliver(false)
        }
    }
    /**
     * The blocking connect runs on KLBackgroundQueue, never on the serial queue. The timeout is at
     * least 1 ms: 3.0 gives 3000, 0.0004 gives 1.
     */
    private fun probe(ip: String, port: Int, timeout: Double, complete: (Boolean?) -> Unit) {
        val stub = probeProviderForTesting
        if (stub != null) {
            stub(ip, port, complete)
            return
        }
        val timeoutMs: Int  = max(1, (timeout * 1000).toInt())
        KLBackgroundQueue.dispatch {
            complete(connectOnce(ip, port, timeoutMs))
        }
    }
    /**
     * Walks the signals oldest first and takes the time of the first signal at which both distinct
     * addresses and distinct destinations reach 3. (5,A,x),(8,A,y),(12,B,z),(20,C,z) reach three
     * destinations at 12 but three addresses only at 20, so since is 20. It also returns the
     * distinct addresses in the window.
     */
    private fun unansweredQuorumTimeOnQueue(): Pair<Double, Int> {
        val addresses: MutableSet<String>    = mutableSetOf()
        val destinations: MutableSet<String>  = mutableSetOf()
        var since: Double = -1.0
        for (signal in signals) {
            addresses.add(signal.address)
            destinations.add(signal.destination)
            if (since < 0 && addresses.size >= UNANSWERED_ADDRESSES && destinations.size >= UNANSWERED_ADDRESSES) {
                since = signal.time
            }
        }

        return Pair<Double, Int>(since, addresses.size)
    }
    /**
     * Only public addresses count. The checks run on the caller's thread, the state changes on the
     * queue. An IPv4 connect may complete the condition in evaluateOnQueue, so it re-evaluates.
     */
    private fun noteAnswered(address: String?, port: Int) {
        val isIPv6: Boolean = isPublicIPv6Address(address)
        if (!isIPv6 && !isPublicIPv4Address(address)) {
            return
        }
        // Both public checks return false for null, so the !! cannot fail here.
        val receiverValue: String = bareAddress(address!!)
        queue.dispatch {
            val now     = now()
            if (!isIPv6) {
                lastIPv4Connect = now
                evaluateOnQueue(now)
                return@dispatch
            }
            // An answered IPv6 dial is proof that the family is alive.
            signals.clear()
            // The key is kept only when isPortInRange accepts the port.
            if (KLNetworkUtils.isPortInRange(port)) remember("$receiverValue|$port", knownGood, KNOWN_GOOD_LIMIT)
            if (state != KLIPv6EgressState.Healthy) becomeHealthyOnQueue("an IPv6 dial was answered", now)
        }
    }
    /**
     * The destination is the lowercased domain, or the bare address without one, so dials to one
     * name on several addresses count as one destination.
     */
    private fun noteUnanswered(ip: String?, port: Int, domain: String?) {
        if (!isPublicIPv6Address(ip)) return
        val receiverValue: String = bareAddress(ip!!)
        val destination: String = domain?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT) ?: receiverValue
        queue.dispatch {
            // Candidates are kept even while Degraded, so rechecks probe the latest failing
            // addresses.
            if (KLNetworkUtils.isPortInRange(port)) remember("$receiverValue|$port", candidates, CANDIDATE_LIMIT)
            // A degraded family has already been judged: further unanswered dials add nothing.
            if (state == KLIPv6EgressState.Degraded) {
                return@dispatch
            }
            val now = now()
            signals.addLast(Signal(now, receiverValue, destination))
            while (signals.size > SIGNAL_LIMIT) signals.removeFirst()
            evaluateOnQueue(now)
        }
    }
    /**
     * Monotonic seconds from nanoTime; only differences between values mean anything.
     */
    private fun now(): Double {
        val stub = timeProviderForTesting
        return if (stub != null) stub() else System.nanoTime() / 1e9
    }

    class Signal(val time: Double, val address: String, val destination: String)

    /**
     * These hooks, when set, replace the probe connect, the timer and the clock; they are volatile
     * so the queue and timer threads see them.
     */
    @Volatile internal var probeProviderForTesting: ((String, Int, (Boolean?) -> Unit) -> Unit)? = null
    @Volatile internal var schedulerForTesting: ((Double, () -> Unit) -> Unit)?                   = null
    @Volatile internal var timeProviderForTesting: (() -> Double)?                = null
    /**
     * A single daemon thread, created on first use, that only waits and hands blocks to the queue.
     */
    private val timer: ScheduledThreadPoolExecutor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ScheduledThreadPoolExecutor(1, ThreadFactory { runnable ->
            Thread(runnable, "KLAddressFamilyHealth-timer").apply { isDaemon = true }
        }).also {
            it.setRemoveOnCancelPolicy(true)
        }
    }
    /**
     * Three outcomes: true when connected or refused, false on timeout or any other connect error,
     * and null when offline, the address cannot be resolved, or the socket is not protected.
     */
    internal fun connectOnce(address: String, port: Int, timeoutMillis: Int): Boolean? {
        if (KLOfflineGuard.isOffline()) {
            return null
        }
        val resolved: InetAddress    = runCatching { InetAddress.getByName(address) }.getOrNull() ?: return null
        return try {
            Socket().use { socket ->
                // Unprotected, the probe would leave through the tunnel: no probe is sent.
                val protected: Boolean = runCatching { KLNetworkProtectManager.protect(socket, resolved) }.getOrDefault(false)
                // use still closes the socket on this early return.
                if (!protected) return@use null
                socket.connect(InetSocketAddress(resolved, port), timeoutMillis)
                true
            }
        } catch (_: SocketTimeoutException) {
            false
        } catch (exception: Exception) {
            // A refusal is an answer too.
            isRefusal(exception)
        }
    }
    internal fun flushForTesting() {
        // Returns once every block dispatched before it has run.
        queue.sync { }
    }
    /**
     * Read on every call; it gates the note methods and ipv6Degraded, but not reset,
     * networkPathChanged or ipv6State.
     */
    val enabled: Boolean get() = KLPlatformGate.addressFamilyHealthEnabled

    /**
     * False while disabled, even when the state is Degraded.
     */
    val ipv6Degraded: Boolean get() = state == KLIPv6EgressState.Degraded && enabled

    val ipv6State: KLIPv6EgressState get() = state
    fun isPublicIPv4Address(address: String?): Boolean {
        if (address == null || address.isEmpty() || ':' in address || !KLUtils.isIPv4(address)) return false
        // mapNotNull drops parts that are not numbers, which the size check then catches.
        val octets: List<Int> = address.split('.').mapNotNull { it.toIntOrNull() }
        if (octets.size != 4 || !octets.all { it in 0..255 }) return false
        val first  = octets[0]
        val second = octets[1]
        return when {
            first == 0                               -> false
            first == 10                              -> false
            first == 127                             -> false
            first >= 224                             -> false
            first == 169 && second == 254            -> false
            first == 172 && second in 16..31         -> false
            first == 192 && second == 168            -> false
            first == 100 && second in 64..127        -> false
            KLNetworkUtils.isTUNIP(address)        -> false
            else                                     -> true
        }
    }
    fun isPublicIPv6Address(address: String?): Boolean {
        if (address.isNullOrEmpty()) return false
        val bare = bareAddress(address)
        if (':' !in bare || '%' in bare || !KLUtils.isIPv6(bare)) return false
        val parsed = (try { InetAddress.getByName(bare) } catch (_: Throwable) { null })
                as? Inet6Address ?: return false
        // 2001:… has first byte 0x20 and passes; fe80:… gives 0xFE and 0xE0 = 0xE0 and fails.
        val first: Int = parsed.address[0].toInt() and 0xFF
        // Only global unicast (2000::/3) counts.
        return first and 0xE0 == 0x20
    }
    /**
     * Follows the cause chain at most 8 levels, matching the lowercased messages, and stops when a
     * cause is null or the throwable itself.
     */
    internal fun isRefusal(error: Throwable?): Boolean {
        var current: Throwable? = error
        repeat(8) {
            val c: Throwable = current ?: return false
            val text: String = (c.message ?: "").lowercase(Locale.ROOT)
            if (text.contains("connection refused") || text.contains("econnrefused")) return true
            current = c.cause.takeIf { next -> next !== c }
        }

        return false
    }
    /**
     * Counters survive; addresses and timestamps learned on the old path do not.
     */
    fun networkPathChanged() {
        queue.dispatch {
            if (state == KLIPv6EgressState.Degraded) {
                val after = if(degradedSince < 0) 0.0 else now() - degradedSince
                if (KLLogManager.shouldLog(KLLogLevel.Notify, KLLogSection.Run)) {
                    KLLogManager.log("[V6] The network path changed ${seconds(after)}s into the IPv6 verdict: it belonged to the old path and is dropped", KLLogLevel.Notify, KLLogSection.Run)
                }
            }
            forgetOnQueue()
        }
    }
    fun noteAAAAAnswerWithheld() {
        if (!enabled) return
        queue.dispatch { withheld++ }
    }
    /**
     * after is how long the dial ran before it was abandoned.
     */
    fun noteDialAbandoned(address: String?, port: Int, domain: String?, after: Double) {
        if (!enabled) return
        if (after < ABANDONED_MINIMUM_SECONDS) return
        noteUnanswered(address, port, domain)
    }
    fun noteDialConnected(address: String?, port: Int) {
        if (!enabled) return
        noteAnswered(address, port)
    }
    /**
     * Offline refusals are ignored. A refusal is reported as answered with port 0, so an IPv6
     * refusal ends a verdict and an IPv4 one stamps lastIPv4Connect. Other errors count only when
     * they look like a blackhole.
     */
    fun noteDialFailed(address: String?, port: Int, domain: String?, error: Throwable?) {
        if (!enabled) return
        if (KLOfflineRefusedException.isOfflineRefusal(error)) return
        if (isRefusal(error)) {
            noteAnswered(address, 0)
            return
        }
        if (KLPathBlackholeDetector.isBlackholeLikeConnectError(error)) noteUnanswered(address, port, domain)
    }
    /**
     * Counts the substitution and keeps the IPv6 destination as a probe candidate for the next
     * round or recheck.
     */
    fun noteIPv6DestinationSubstituted(ip: String?, port: Int) {
        if (!enabled) return
        if (!isPublicIPv6Address(ip)) return
        val receiverValue: String = bareAddress(ip!!)
        queue.dispatch {
            substituted++
            if (KLNetworkUtils.isPortInRange(port)) remember("$receiverValue|$port", candidates, CANDIDATE_LIMIT)
        }
    }
    internal fun probeTargetsForTesting(): List<String> = queue.sync { probeTargetsOnQueue() }
    /**
     * Like networkPathChanged without the log, and it also zeroes the counters; the recheck
     * interval and probe timeout settings stay.
     */
    fun reset() {
        queue.dispatch {
            forgetOnQueue()
            verdicts = 0L
            probeRounds = 0L
            substituted = 0L
            withheld = 0L
        }
    }
    /**
     * Sets the state directly, with no probe and no recheck scheduled; the generation bump voids
     * any round or recheck in flight.
     */
    internal fun setIPv6DegradedForTesting(degraded: Boolean) {
        queue.sync {
            generation++
            signals.clear()
            if (degraded) {
                state = KLIPv6EgressState.Degraded
                degradedSince = now()
                return@sync
            }
            state = KLIPv6EgressState.Healthy
            degradedSince = -1.0
        }
    }
    /**
     * A non-positive value restores the default.
     */
    internal fun setProbeTimeoutForTesting(value: Double) {
        probeTimeout = if(value > 0) value else DEFAULT_PROBE_TIMEOUT
    }
    @Volatile private var probeTimeout: Double = DEFAULT_PROBE_TIMEOUT
    /**
     * The maximum is never below the first delay: 10 and 5 give a maximum of 10.
     */
    internal fun setRecheckIntervalForTesting(first: Double, maximum: Double) {
        recheckFirst = if(first > 0) first else DEFAULT_RECHECK_FIRST
        recheckMaximum = if(maximum > 0) max(maximum, recheckFirst) else DEFAULT_RECHECK_MAXIMUM
    }
    /**
     * Keys of answered IPv6 dials, newest first.
     */
    private val knownGood: MutableList<String> = mutableListOf()
    /**
     * Keys of unanswered or substituted IPv6 destinations, newest first.
     */
    private val candidates: MutableList<String> = mutableListOf()
    /**
     * Runs synchronously on the queue, so it waits for pending work. It prunes first, so the count
     * covers only the current window; the degraded time is clamped at 0.
     */
    fun snapshot(): Map<String, Any?> = queue.sync {
        val now = now()
        pruneSignalsOnQueue(now)
        val degradedFor: Double = if(degradedSince < 0) 0.0 else max(now - degradedSince, 0.0)
        mapOf(
            "ipv6" to state.payloadName,
            "ipv6DegradedSeconds" to degradedFor,
            "ipv6UnansweredInWindow" to signals.size,
            "ipv6Verdicts" to verdicts,
            "ipv6ProbeRounds" to probeRounds,
            "ipv6Substituted" to substituted,
            "ipv6AAAAWithheld" to withheld
        )
    }
}
