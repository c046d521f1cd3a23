package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.Utils.KLPlatformGate
import com.CalreZa.KLNEKit.Utils.KLUtils

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Recognize a moment with no internet at all and fail fast for everything that must reach out, instead of leaving a thread stuck on a timeout.
 *
 * Every new offline verdict opens an outage: beginning, end, and how many requests were stopped (dials, DNS questions, closed connections are reported back by their callers). If the outage lasts past the grace window, the connection-close handler is asked to close the connections. A verdict is cached for [VERDICT_LIFETIME_NANOS].
 */
internal object KLOfflineGuard {

    // How long a verdict is cached.
    private const val VERDICT_LIFETIME_NANOS = 500_000_000L
    // How long an outage may last before the connections are closed.
    private const val DEFAULT_OUTAGE_GRACE_MILLIS = 2_000L
    // Minimum seconds between two refusal log lines, and between two veto log lines.
    private const val REFUSAL_LOG_INTERVAL_SECONDS = 1.0
    private const val VETO_LOG_INTERVAL_SECONDS = 30.0

    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable, "KLOfflineGuard").apply { isDaemon = true } }

    // formLock serializes forming a verdict; stateLock guards the outage state and the counters.
    private val formLock = Any()
    private val stateLock = Any()
    @Volatile private var closeFuture: ScheduledFuture<*>? = null

    // The outage state and the counters below are touched under stateLock.
    private var outageOpen = false
    // Zero means there is no cached verdict.
    @Volatile private var verdictUntilNanos = 0L
    @Volatile private var verdict = false
    private var outageBegan = 0.0
    private var outageRefusedDials = 0L
    private var outageRefusedDNS = 0L
    private var outageClosedConnections = 0L
    private var outageDelayedConnections = 0L
    private var outageTotal = 0L
    private var refusedDialTotal = 0L
    private var refusedDNSTotal = 0L
    private var closedConnectionTotal = 0L
    private var delayedConnectionTotal = 0L
    private var lastOutage: Map<String, Any?>? = null
    private var lastCheckWithoutLink: Map<String, Any?>? = null

    // Set only by tests; null follows the platform gate.
    @Volatile private var enabledForTesting: Boolean? = null
    @Volatile internal var timeProviderOverride: (() -> Double)? = null
    @Volatile internal var interfaceNamesOverride: (() -> List<String>)? = null
    @Volatile internal var outageGraceOverrideMillis: Long? = null
    // Called with the outage number once an outage lasts past the grace window.
    @Volatile internal var outageCloseHandler: ((Long) -> Unit)? = null

    fun shouldRefuseOutboundToHost(host: String, port: Int, kind: String): Boolean {
        if (!isOffline()) return false
        // Blank hosts and loopback targets are never refused, since they need no network.
        if (host.isBlank() || isLoopbackHost(host)) return false
        val refused = synchronized(stateLock) {
            refusedDialTotal += 1
            // The total always counts; the per-outage count only while an outage is open.
            if (outageOpen) outageRefusedDials += 1
            outageRefusedDials
        }
        val manager = KLLogManager
        if (manager.shouldLogWarningForKey("KLOfflineGuard.refused", REFUSAL_LOG_INTERVAL_SECONDS)) {
            val section = KLLogSection.Run
            if (manager.shouldLog(KLLogLevel.Warning, section)) {
                val label = if (kind.isBlank()) "dial" else kind
                manager.log("[OFFLINE] ${label} to ${manager.boundedString(host, 253)}:${port} refused: there is no network (${refused} so far in this outage)", KLLogLevel.Warning, section)
            }
        }
        return true
    }

    fun refuseDialIfOffline(host: String, port: Int, kind: String) {
        if (shouldRefuseOutboundToHost(host, port, kind)) throw KLOfflineRefusedException(kind, host, port)
    }

    fun noteDNSQuestionRefused() {
        synchronized(stateLock) {
            refusedDNSTotal += 1
            if (outageOpen) outageRefusedDNS += 1
        }
    }

    fun noteConnectionsClosed(count: Int) {
        // Zero or negative counts are ignored, so the counters never go down.
        if (count <= 0) return
        synchronized(stateLock) {
            closedConnectionTotal += count
            if (outageOpen) outageClosedConnections += count
        }
    }

    /** A new connection held back while an outage is open, to be admitted once it ends. */
    fun noteConnectionDelayed() {
        synchronized(stateLock) {
            delayedConnectionTotal += 1
            if (outageOpen) outageDelayedConnections += 1
        }
    }

    fun isLoopbackHost(host: String): Boolean {
        // Strips IPv6 brackets and a zone suffix, e.g. "[::1%lo0]" becomes "::1".
        val bare = host.trim().removeSurrounding("[", "]").substringBefore('%')
        val name = bare.lowercase(Locale.ROOT)
        if (name == "localhost" || name.endsWith(".localhost")) return true
        // Only IP literals reach getByName, so this check does no DNS lookup.
        if (!KLUtils.isIP(bare)) return false
        return try {
            InetAddress.getByName(bare).isLoopbackAddress
        } catch (error: Throwable) {
            false
        }
    }

    // Names this machine answers itself: localhost and names under .local.
    fun isNameAnsweredOnThisMachine(name: String): Boolean {
        // A trailing root dot is ignored, e.g. "printer.local." matches like "printer.local".
        val bare = name.trim().trimEnd('.').lowercase(Locale.ROOT)
        return bare == "localhost" || bare.endsWith(".local")
    }

    fun isOffline(): Boolean {
        if (!enabled) return false
        val cachedUntil = verdictUntilNanos
        // Lock-free fast path: a cached verdict is served while its deadline is ahead; zero means
        // no cache, so 0 is never a real deadline here.
        if (cachedUntil != 0L && System.nanoTime() < cachedUntil) return verdict
        return verdictAfresh(false)
    }

    fun confirmOffline(): Boolean {
        // Disabled: any open outage is ended as by "engine" and the cache is dropped, so a later
        // enable starts from a fresh verdict.
        if (!enabled) {
            val finishedOutage = closeOutageIfOpen("engine")
            synchronized(stateLock) { verdict = false; verdictUntilNanos = 0L }
            finishedOutage?.let { logOutageEnded(it) }
            return false
        }
        return verdictAfresh(true)
    }

    fun networkPathChanged() {
        if (!enabled) return
        KLSystemNetwork.invalidatePhysicalNetworkCache()
        confirmOffline()
    }

    /** The number of the open outage, or 0 when there is none. */
    val openOutage: Long
        get() = synchronized(stateLock) { if (outageOpen) outageTotal else 0L }

    // Only outages running past the grace window stop connections.
    private fun closeOutageAfterGrace(token: Long, lastingMillis: Long) {
        // Forms a fresh verdict; if the network came back, this call itself ends the outage.
        val confirmed = runCatching { confirmOffline() }.getOrDefault(false)
        // A different open outage number means this one ended and another began, so its timer must
        // not close connections.
        if (!confirmed || openOutage != token) {
            // The outage ended within the grace window: the connections are kept.
            val section = KLLogSection.Run
            if (KLLogManager.shouldLog(KLLogLevel.Info, section)) KLLogManager.log("[OFFLINE] Outage ${token} was over within ${lastingMillis}ms: the connections are kept", KLLogLevel.Info, section)
            return
        }
        val closeHandler = outageCloseHandler
        if (closeHandler == null) {
            val manager = KLLogManager
            val level = KLLogLevel.Developer
            // Developer lines go only to the file log, and only when its level admits them and
            // some section is enabled.
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "[OFFLINE] Outage ${token} lasted past the ${lastingMillis}ms grace, but no connection-close handler is installed" }, level)
            }
            return
        }
        // A throwing handler is caught so the scheduler thread survives for later outages.
        val result = kotlin.runCatching { closeHandler(token); Unit }
        result.exceptionOrNull()?.let { error ->
            val section = KLLogSection.Run
            if (KLLogManager.shouldLog(KLLogLevel.Warning, section)) KLLogManager.log("[OFFLINE] Closing connections for outage ${token} failed: ${error.message.orEmpty()}", KLLogLevel.Warning, section)
        }
    }

    // Decides whether the device has no network at all.
    private fun formVerdict(secondChance: Boolean): Boolean {
        // Without a running TUN the device is never taken as offline.
        if (!KLTUNManager.isRunning) return false
        // A second chance never trusts the cached physical sample.
        if (secondChance) KLSystemNetwork.invalidatePhysicalNetworkCache()
        val network = KLSystemNetwork
        if (network.hasPhysicalLink()) return false
        // A first look takes a second sample with a fresh cache before giving an offline verdict.
        if (!secondChance) {
            // The network can change between two samples; look again with a fresh cache.
            network.invalidatePhysicalNetworkCache()
            if (network.hasPhysicalLink()) return false
        }
        // Even with no physical link, a usable family reported by the host vetoes the offline
        // verdict.
        val connectionAllowed = network.hostReportsAUsableFamily()
        val offline = !connectionAllowed
        recordLastCheckWithoutLink(offline)
        if (connectionAllowed) {
            // The host still reports a usable address family: not taken for an outage.
            val manager = KLLogManager
            if (manager.shouldLogWarningForKey("KLOfflineGuard.veto", VETO_LOG_INTERVAL_SECONDS)) {
                val section = KLLogSection.Run
                if (manager.shouldLog(KLLogLevel.Notify, section)) manager.log("[OFFLINE] No physical interface has an address, but the host finds a way out: not taken for an outage", KLLogLevel.Notify, section)
            }
        }
        return offline
    }

    private fun verdictAfresh(secondChance: Boolean): Boolean {
        synchronized(formLock) {
            // Re-check under formLock so callers that queued behind one forming reuse its verdict
            // instead of forming it again; a second chance always forms afresh.
            if (!secondChance) {
                val cachedUntil = verdictUntilNanos
                if (cachedUntil != 0L && System.nanoTime() < cachedUntil) return verdict
            }
            val verdictValue = formVerdict(secondChance)
            // The 500 ms lifetime counts from after the verdict was formed, not from the request.
            val newUntilNanos = System.nanoTime() + VERDICT_LIFETIME_NANOS
            var handledToken = 0L
            var declaredEndedOutage: Map<String, Any?>? = null
            synchronized(stateLock) {
                verdict = verdictValue
                verdictUntilNanos = newUntilNanos
                // Only the change from no outage to offline opens one; repeated offline verdicts
                // keep the same outage and its counters.
                if (verdictValue && !outageOpen) {
                    outageOpen = true
                    outageBegan = nowSeconds()
                    outageRefusedDials = 0; outageRefusedDNS = 0; outageClosedConnections = 0; outageDelayedConnections = 0
                    // The outage number doubles as the token that the grace timer later compares
                    // with openOutage.
                    handledToken = ++outageTotal
                } else if (!verdictValue && outageOpen) declaredEndedOutage = closeOutageLocked("network")
            }
            // Logging and scheduling happen after stateLock is released, so no log call runs while
            // the state is locked.
            if (handledToken > 0) { logOutageOpened(handledToken); scheduleOutageClose(handledToken) }
            declaredEndedOutage?.let { logOutageEnded(it) }
            return verdictValue
        }
    }

    private fun closeOutageLocked(endedBy: String): Map<String, Any?> {
        // cancel(false) does not interrupt a close already running; it only stops a pending one.
        closeFuture?.cancel(false)
        closeFuture = null
        outageOpen = false
        val now = nowSeconds()
        return mapOf(
            "beganAt" to outageBegan,
            "lastedSeconds" to (now - outageBegan).coerceAtLeast(0.0),
            "refusedDials" to outageRefusedDials,
            "refusedDNSQuestions" to outageRefusedDNS,
            "closedConnections" to outageClosedConnections,
            "delayedConnections" to outageDelayedConnections,
            "endedBy" to endedBy,
        ).also { lastOutage = it }
    }

    /**
     * Lock order is formLock, then stateLock, as in verdictAfresh and reset; taking them the other
     * way round could deadlock.
     */
    private fun closeOutageIfOpen(endedBy: String): Map<String, Any?>? = synchronized(formLock) {
        synchronized(stateLock) {
            if (!outageOpen) null else closeOutageLocked(endedBy)
        }
    }

    private fun scheduleOutageClose(token: Long) {
        val grace = outageGraceOverrideMillis ?: DEFAULT_OUTAGE_GRACE_MILLIS
        // Only the newest outage keeps a pending close; an earlier timer is cancelled.
        closeFuture?.cancel(false)
        closeFuture = scheduler.schedule(Runnable { closeOutageAfterGrace(token, grace) }, grace, TimeUnit.MILLISECONDS)
    }

    /** null falls back to the platform gate. */
    internal fun setEnabledForTesting(flag: Boolean?) {
        enabledForTesting = flag
        // Dropping the cached verdict makes the new flag apply on the next check; false also ends
        // any open outage.
        verdictUntilNanos = 0L
        if (flag == false) reset()
    }

    internal fun setTimeProviderForTesting(provider: (() -> Double)?) { timeProviderOverride = provider }

    internal fun setInterfaceNamesProviderForTesting(provider: (() -> List<String>)?) { interfaceNamesOverride = provider }

    /** Grace window in milliseconds; null restores the default. */
    internal fun setOutageGraceMillisForTesting(value: Long?) { outageGraceOverrideMillis = value }

    /** Unlike reset(), also clears the counters and every test override. */
    internal fun resetForTesting() {
        reset()
        synchronized(stateLock) {
            outageOpen = false; outageBegan = 0.0
            outageRefusedDials = 0; outageRefusedDNS = 0; outageClosedConnections = 0; outageDelayedConnections = 0
            outageTotal = 0; refusedDialTotal = 0; refusedDNSTotal = 0; closedConnectionTotal = 0; delayedConnectionTotal = 0
            lastOutage = null; lastCheckWithoutLink = null
        }
        verdict = false; verdictUntilNanos = 0L
        enabledForTesting = null
        timeProviderOverride = null
        interfaceNamesOverride = null
        outageGraceOverrideMillis = null
        outageCloseHandler = null
    }

    fun reset() {
        closeFuture?.cancel(false)
        closeFuture = null
        var endedOutage: Map<String, Any?>? = null
        synchronized(formLock) {
            synchronized(stateLock) {
                verdict = false
                verdictUntilNanos = 0L
                if (outageOpen) endedOutage = closeOutageLocked("engine")
            }
        }
        endedOutage?.let { logOutageEnded(it) }
    }

    fun snapshot(): Map<String, Any?> {
        // The time is read before taking stateLock, since a test time provider may run arbitrary
        // code.
        val now = nowSeconds()
        synchronized(stateLock) {
            val result = mutableMapOf<String, Any?>(
                "active" to outageOpen,
                "outages" to outageTotal,
                "refusedDials" to refusedDialTotal,
                "refusedDNSQuestions" to refusedDNSTotal,
                "closedConnections" to closedConnectionTotal,
                "delayedConnections" to delayedConnectionTotal,
            )
            if (outageOpen) {
                result["open"] = mapOf(
                    "beganAt" to outageBegan,
                    "forSeconds" to (now - outageBegan).coerceAtLeast(0.0),
                    "refusedDials" to outageRefusedDials,
                    "refusedDNSQuestions" to outageRefusedDNS,
                    "closedConnections" to outageClosedConnections,
                    "delayedConnections" to outageDelayedConnections,
                )
            }
            lastOutage?.let { result["last"] = it }
            lastCheckWithoutLink?.let { result["lastCheckWithoutLink"] = it }
            return result
        }
    }

    /**
     * Wall-clock seconds as a Double, e.g. 1_500 ms gives 1.5.
     */
    private fun nowSeconds(): Double = timeProviderOverride?.invoke() ?: (System.currentTimeMillis() / 1_000.0)

    // Records which interfaces are up at a check without a physical link, for the snapshot.
    private fun recordLastCheckWithoutLink(offline: Boolean) {
        // An interface whose isUp throws counts as down; a failed enumeration records an empty
        // list.
        val names = interfaceNamesOverride?.invoke() ?: try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { runCatching { it.isUp }.getOrDefault(false) }
                .mapNotNull { it.name }
        } catch (error: Throwable) {
            emptyList()
        }
        synchronized(stateLock) {
            lastCheckWithoutLink = mapOf(
                "at" to nowSeconds(),
                "offline" to offline,
                "interfaces" to names,
            )
        }
    }

    private fun logOutageOpened(token: Long) {
        val section = KLLogSection.Run
        val manager = KLLogManager
        if (!manager.shouldLog(KLLogLevel.Notify, section)) return

        manager.log("[OFFLINE] Outage ${token}: no physical interface has an address. Dials fail at once with ENETUNREACH, DNS questions are answered SERVFAIL without being sent, and UDP datagrams are recorded as not sent, until there is a network again.", KLLogLevel.Notify, section)

    }

    private fun logOutageEnded(outage: Map<String, Any?>) {
        // Outages end by "engine" (reset or disable) or by "network" (a verdict found a link).
        val endedByEngine = outage["endedBy"] == "engine"
        val lead = if (endedByEngine) "The outage ends with the engine after" else "The network is back after"
        val section = KLLogSection.Run
        val manager = KLLogManager
        if (!manager.shouldLog(KLLogLevel.Notify, section)) return
        val seconds = secondsText(outage["lastedSeconds"])
        manager.log("[OFFLINE] ${lead} ${seconds}s: ${outage["refusedDials"]} dial(s) refused, ${outage["refusedDNSQuestions"]} DNS question(s) answered SERVFAIL, ${outage["closedConnections"]} connection(s) closed in the outage", KLLogLevel.Notify, section)
    }

    private fun secondsText(value: Any?): String {
        // A missing or non-numeric value prints as 0.0.
        val seconds = (value as? Number)?.toDouble() ?: 0.0
        // Locale.ROOT keeps '.' as the decimal separator, e.g. 2.36 prints "2.4".
        return String.format(Locale.ROOT, "%.1f", seconds)
    }

    private val enabled: Boolean get() = enabledForTesting ?: KLPlatformGate.offlineGuardEnabled
}
