package com.CalreZa.KLNEKit.Utils

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLReportManager
import com.CalreZa.KLNEKit.Network.KLURLRequest
import com.CalreZa.KLNEKit.Network.KLURLSession
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object KLEgressIPDetector {
    // The serial queue - all mutable state is only touched here.
    private val queue = KLSerialQueue("KLNEKit.EgressIPDetector")

    // ---- State (serial queue only) ----

    @Volatile
    var lastEgressIP: String? = null
        private set

    // A reading is running.
    private var readingInFlight = false

    // Generation of a settled reading that was due while another reading ran.
    private var settledWaiting: Long? = null

    // ---- Exit-IP change report ----
    // Only settled readings report; a burst settling back on the IP already reported is not
    // reported again. A failed probe never touches these.
    private var reportedIP: String? = null
    private var hasReported = false
    private var sawOtherSinceReport = false

    /**
     * The generation is bumped before the reset so that in-flight readings and pending timers see
     * themselves as stale.
     */
    internal fun resetForTesting() {
        requestGeneration.incrementAndGet()
        queue.sync {
            lastEgressIP = null
            readingInFlight = false
            settledWaiting = null
            reportedIP = null
            hasReported = false
            sawOtherSinceReport = false
            requesterForTesting = null
            endpointsForTesting = null
            settleDelayMillisForTesting = null
        }
    }

    internal fun setLastEgressIPForTesting(ip: String?) {
        queue.sync {
            lastEgressIP = ip
            // Seeds the report state so the next settled reading compares against ip.
            hasReported = ip != null
            reportedIP = ip
            sawOtherSinceReport = false
        }
    }

    @Volatile
    internal var requesterForTesting: Requester? = null

    @Volatile
    internal var endpointsForTesting: List<String>? = null

    @Volatile
    internal var settleDelayMillisForTesting: Long? = null

    // Test hook that replaces the network request.
    internal fun interface Requester {
        fun request(url: URL, completion: (ByteArray?, Throwable?) -> Unit)
    }

    private val defaultEndpoints: List<String> =
        listOf("https://api.ip.sb/ip", "https://api.ipify.org", "https://ifconfig.me/ip")

    // Endpoints are tried in order until one returns an IP.
    private fun effectiveEndpoints(): List<String> = endpointsForTesting ?: defaultEndpoints

    private const val PROBE_TIMEOUT_SECONDS = 8.0
    private const val MAX_RESPONSE_BYTES = 1024L

    // How long the network must hold still before a settled reading is taken.
    private const val SETTLE_DELAY_MILLIS = 5000L
    /**
     * The single thread is a daemon and ends after 10 s idle, so the settle timer never keeps the
     * process alive.
     */
    private val settleTimer =
        ScheduledThreadPoolExecutor(1) { r ->
            Thread(r, "KLNEKit.EgressIPDetector.Settle").apply {
                isDaemon = true
            }
        }.apply {
            setKeepAliveTime(10L, TimeUnit.SECONDS)
            allowCoreThreadTimeOut(true)
            removeOnCancelPolicy = true
        }
    private val requestGeneration = AtomicLong(0)

    // Settle timers armed but not yet handled on the queue; drainForTesting waits for them.
    private val pendingSettles = AtomicInteger(0)

    internal fun awaitPendingOperationsForTesting() {
        // The empty block returns once everything dispatched before it has run.
        queue.sync { }
    }

    internal fun drainForTesting() {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L)
        // Waits, for at most 10 s, until no settle timer is pending and the queue has no reading
        // running or waiting.
        while (System.nanoTime() < deadline &&
            (pendingSettles.get() != 0 || !queue.sync { !readingInFlight && settledWaiting == null })
        ) {
            Thread.sleep(5L)
        }
    }

    // Takes an unsettled reading now and a settled, reporting one once the network has held
    // still for the settle delay. A newer call supersedes the settled reading of an older one.
    fun probeAndReportIfChanged() {
        // Bumping the generation first makes every older settle timer and any reading still
        // running stale, so only this call's settled reading can report.
        val generation = requestGeneration.incrementAndGet()
        // Counted before the timer is armed so that drainForTesting never sees zero while this
        // settle is still on its way.
        pendingSettles.incrementAndGet()
        val delay = effectiveSettleDelayMillis()
        queue.dispatch {
            if (readingInFlight) {
                log(KLLogLevel.Developer) { "EgressIP: a reading is already under way; the settled one, ${delay}ms from now, covers this change" }
            } else {
                startReading(generation, false)
            }
        }
        runCatching {
            // The timer fires on its own thread and hops onto the queue before touching state.
            settleTimer.schedule(Runnable { queue.dispatch { settleIfCurrent(generation) } }, delay, TimeUnit.MILLISECONDS)
        }.onFailure { pendingSettles.decrementAndGet() }
    }

    // A one-off probe; the completion gets the IP, or an error once every endpoint failed.
    fun probeWithCompletion(completion: ((String?, Throwable?) -> Unit)? = null) {
        queue.dispatch { probeEndpoint(0, effectiveEndpoints(), completion) }
    }

    private fun settleIfCurrent(generation: Long) {
        // Only the newest call settles; a superseded timer does nothing but release its count.
        if (generation == requestGeneration.get()) {
            if (readingInFlight) {
                // Deferred rather than run in parallel: startReading takes it up once the running
                // reading finishes.
                settledWaiting = generation
            } else {
                startReading(generation, true)
            }
        }
        pendingSettles.decrementAndGet()
    }

    private fun finishReading(generation: Long, report: Boolean, ip: String?, error: Throwable?) {
        // Results from a superseded generation, failures included, change nothing.
        if (generation != requestGeneration.get()) {
            log(KLLogLevel.Info) { "EgressIP: the network changed again while this reading ran (${ip ?: "no answer"}): dropped; a later reading decides" }
            return
        }
        // A failed or empty probe leaves lastEgressIP and the report state as they were.
        if (error != null || ip.isNullOrEmpty()) {
            log(KLLogLevel.Info) { "EgressIP: probe failed (${error?.message ?: "no body"})" }
            return
        }
        // Compared with the last reading of either kind; differsFromReported compares only with
        // the last settled, reported one.
        val changedFromCache = ip != lastEgressIP
        lastEgressIP = ip
        val previousIP: String?
        val differsFromReported: Boolean
        if (hasReported) {
            previousIP = reportedIP
            differsFromReported = ip != reportedIP
        } else {
            // Nothing reported yet: any reading differs.
            previousIP = null
            differsFromReported = true
        }
        if (report) {
            if (!differsFromReported) {
                if (sawOtherSinceReport) {
                    log(KLLogLevel.Info) { "EgressIP: settled back on what was last reported ($ip): the readings in between were not reported" }
                } else {
                    log(KLLogLevel.Developer) { "EgressIP: unchanged ($ip)" }
                }
                sawOtherSinceReport = false
            } else {
                log(KLLogLevel.Info) { "EgressIP: changed ${previousIP ?: "(unknown)"} -> $ip" }
                hasReported = true
                reportedIP = ip
                sawOtherSinceReport = false
                // Before the first report the previous IP is sent as an empty string.
                KLReportManager.recordExitIPChanged(previousIP ?: "", ip)
            }
        } else {
            // Unsettled reading: never reported, only remembered.
            if (differsFromReported) {
                // Marks a detour, so that settling back on the reported IP is logged at Info.
                sawOtherSinceReport = true
            }
            if (changedFromCache) {
                log(KLLogLevel.Info) { "EgressIP: now $ip; reported once the network has held still for ${effectiveSettleDelayMillis()}ms" }
            } else {
                log(KLLogLevel.Developer) { "EgressIP: still $ip" }
            }
        }
    }

    private fun startReading(generation: Long, report: Boolean) {
        readingInFlight = true
        probeEndpoint(0, effectiveEndpoints()) { ip, error ->
            readingInFlight = false
            finishReading(generation, report, ip, error)
            val waiting = settledWaiting
            settledWaiting = null
            // The waiting generation is dropped if a newer call arrived in the meantime, because
            // that call's own timer takes the settled reading.
            if (waiting != null && waiting == requestGeneration.get()) {
                // A settled reading came due while this one ran; take it now.
                startReading(waiting, true)
            }
        }
    }

    private fun effectiveSettleDelayMillis(): Long = settleDelayMillisForTesting ?: SETTLE_DELAY_MILLIS

    // Writes to the log only when the level passes the file log level and logging is enabled.
    @Suppress("NOTHING_TO_INLINE")
    private inline fun log(level: KLLogLevel, noinline message: () -> String) {
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(message, level)
        }
    }

    private fun probeEndpoint(index: Int, endpoints: List<String>, completion: ((String?, Throwable?) -> Unit)?) {
        if (index >= endpoints.size) {
            completion?.invoke(null, IllegalStateException("all egress IP endpoints exhausted"))
            return
        }
        val endpoint = endpoints[index]
        // A malformed endpoint URL is skipped, like a failed request.
        val url = runCatching { URL(endpoint) }.getOrNull()
        if (url == null) {
            probeEndpoint(index + 1, endpoints, completion)
            return
        }
        request(url) { data, error ->
            // The answer arrives off the queue; hop back before touching state.
            queue.dispatch {
                when {
                    error == null && data != null && data.isNotEmpty() -> {
                        val text = normalizeResponse(data)
                        if (text != null) {
                            // Register the IP for redaction before anyone receives it.
                            KLServerInfoRedactor.registerHost(text)
                            completion?.invoke(text, null)
                        } else {
                            log(KLLogLevel.Developer) { "EgressIP: endpoint $endpoint returned a non-IP body" }
                            probeEndpoint(index + 1, endpoints, completion)
                        }
                    }
                    else -> {
                        log(KLLogLevel.Developer) { "EgressIP: endpoint $endpoint failed (${error?.message ?: "empty"})" }
                        probeEndpoint(index + 1, endpoints, completion)
                    }
                }
            }
        }
    }

    private fun request(url: URL, completion: (ByteArray?, Throwable?) -> Unit) {
        requesterForTesting?.let {
            it.request(url, completion)
            return
        }
        KLURLSession
            .dataTaskWithRequest(
                KLURLRequest(url),
                PROBE_TIMEOUT_SECONDS,
                MAX_RESPONSE_BYTES,
            ) { result ->
                completion(result.data, result.error)
            }.resume()
    }

    // Accepts a strict UTF-8 body holding one IPv4 or IPv6 address (anything after a space is
    // ignored); returns null otherwise.
    internal fun normalizeResponse(data: ByteArray): String? {
        // REPORT makes malformed or unmappable bytes throw, which turns into null.
        val text = runCatching {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString()
        }.getOrNull()?.trim() ?: return null
        // 45 characters is the longest textual IPv6 address, an embedded IPv4 form included.
        if (text.isEmpty() || text.length > 45) return null
        val host = text.substringBefore(' ')
        // The zone suffix is stripped for validation but kept in the result, so "fe80::1%en0"
        // comes back whole.
        val address = host.substringBefore('%')
        if (address.isEmpty()) return null
        if (address.contains(':')) {
            // Only hex digits, colons and dots are allowed, dots for an embedded IPv4 tail, before
            // the text reaches getByName.
            if (address.any { !(it.isDigit() || it.lowercaseChar() in 'a'..'f' || it == ':' || it == '.') }) return null
            return host.takeIf {
                val resolved = runCatching { InetAddress.getByName(address) }.getOrNull()
                resolved is Inet6Address
            }
        }
        val octets = address.split('.')
        if (octets.size != 4 || octets.any { it.isEmpty() || it.length > 3 || !it.all(Char::isDigit) || it.toIntOrNull() !in 0..255 }) return null
        return host.takeIf {
            val resolved = runCatching { InetAddress.getByName(address) }.getOrNull()
            resolved is Inet4Address
        }
    }
}
