/*
 * Keeps a corrected Unix clock by querying NTP servers over UDP and anchoring the chosen answer to
 * a monotonic clock. A check sends one query per configured server (or the defaults) from a
 * short-lived thread pool and waits a bounded time for replies. It then picks the largest group of
 * agreeing offsets and stores that group's fastest sample under stateLock as the new anchor. Reads
 * such as now, status and statusMap add the monotonic time elapsed since the anchor, and fall back
 * to the system clock until a sample has been applied. Checks run on one scheduler thread: start
 * schedules one at once, finishCheck schedules the next, and token and version counters turn
 * superseded checks and timers into no-ops.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal object KLTimeManager {
    /**
     * Clock distance that the log lines and statusMap's `exceeded` flag treat as the protocol's
     * limit.
     */
    const val PROTOCOL_TOLERANCE_SECONDS = 30L
    /**
     * Default for warningThreshold; resetForTesting restores it.
     */
    const val WARNING_THRESHOLD_SECONDS = 10.0

    // offset at which the status reads `skewed`
    @Volatile
    var warningThreshold: Double = WARNING_THRESHOLD_SECONDS

    private const val NTP_PORT = 123
    /**
     * Seconds from the NTP epoch (1900) to the Unix epoch (1970), subtracted in unixFromNTP.
     */
    private const val NTP_UNIX_OFFSET_SECONDS = 2208988800.0
    /**
     * 2^32: both the length of one NTP era in seconds and the scale of the 32-bit fraction field.
     */
    private const val NTP_ERA_SECONDS = 4294967296.0
    private const val NTP_PACKET_LENGTH = 48
    /**
     * Used whenever configuredServers is empty, so a check always has servers unless these are
     * edited away.
     */
    private val DEFAULT_NTP_SERVERS = listOf(
        "time.apple.com",
        "time.cloudflare.com",
        "ntp.aliyun.com",
        "pool.ntp.org",
    )
    /**
     * Caps both the setter's cleaned list and the number of query threads per check.
     */
    private const val MAXIMUM_SERVERS = 8
    /**
     * parseResponse rejects a reply whose server timestamps lie farther than this from the local
     * receive time.
     */
    private const val MAXIMUM_CLOCK_DISTANCE_SECONDS = 3_162_240_000.0
    private const val CLUSTER_AGREEMENT_SECONDS = 1.0
    /**
     * Receive timeout per address; with up to two addresses per host, one server can take about
     * 1.8 s of the 3 s round.
     */
    private const val QUERY_TIMEOUT_MILLIS = 900
    private const val ROUND_TIMEOUT_MILLIS = 3_000L
    private const val REFRESH_INTERVAL_SECONDS = 30.0 * 60.0
    private const val RETRY_INTERVAL_SECONDS = 60.0
    private const val MAXIMUM_RETRY_INTERVAL_SECONDS = 30.0 * 60.0
    /**
     * Caps failureCount only; the backoff exponent in finishCheck has its own cap of 5.
     */
    private const val MAXIMUM_FAILURE_COUNT = 16
    /**
     * Samples whose computed round trip exceeds this are discarded, since the offset error grows
     * with half the round trip.
     */
    private const val MAXIMUM_ROUND_TRIP_SECONDS = 3.0
    private const val NETWORK_CHANGE_DELAY_SECONDS = 1.0

    /**
     * Resolved once by reflection; off Android Class.forName throws, runCatching yields null, and
     * monotonicNow falls back to System.nanoTime.
     */
    private val androidMonotonicNanos: (() -> Long)? =
        runCatching {
            val method = Class.forName("android.os.SystemClock").getMethod("elapsedRealtimeNanos")
            ({ method.invoke(null) as Long })
        }.getOrNull()

    private val stateLock = Any()
    /**
     * One daemon thread runs scheduled checks and checkNow launches, so at most one performCheck
     * runs on it at a time.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor(
        namedThreadFactory("KLTimeManager")
    )
    private val random = SecureRandom()

    @Volatile
    var enabled: Boolean = false

    /**
     * When set, it takes precedence over every other monotonic source in monotonicNow.
     */
    @Volatile
    internal var monotonicNanosForTesting: (() -> Long)? = null

    /**
     * Empty means "use DEFAULT_NTP_SERVERS"; the setter keeps at most MAXIMUM_SERVERS entries.
     */
    private var configuredServers: List<String> = emptyList()

    private var started = false
    /**
     * Bumped on every schedule; a timer or reschedule that finds a different value knows it was
     * superseded and does nothing.
     */
    private var scheduleVersion = 0L
    private var pendingCheck: ScheduledFuture<*>? = null
    /**
     * Smallest delay requested while a check was running; finishCheck uses it in place of the
     * refresh or backoff interval.
     */
    private var pendingCheckDelaySeconds: Double? = null

    /**
     * Until the first applySample this stays false, and every reader returns plain system time
     * with offset 0.
     */
    private var isSynchronized = false
    /**
     * Monotonic reading and corrected Unix time taken at the same moment; corrected now =
     * anchorEpochSeconds + elapsed monotonic seconds.
     */
    private var anchorMonotonicNanos = 0L
    private var anchorEpochSeconds = 0.0

    private var lastSystemOffset = 0.0
    private var lastSyncWallSeconds = 0.0
    private var lastSyncMonotonicNanos = 0L
    private var lastRoundTripSeconds = 0.0
    private var lastStratum = 0
    private var lastServer: String? = null

    private var lastCheckSucceeded = false
    private var lastError: String? = null
    private var failureCount = 0

    private var checking = false
    /**
     * Each new check takes the next value; performCheck and finishCheck compare against it to
     * detect being replaced or reset.
     */
    private var checkToken = 0L
    /**
     * Completions from checkNow that are waiting for the running check; finishCheck drains them
     * all at once.
     */
    private val waiters = mutableListOf<(ok: Boolean, message: String?) -> Unit>()

    private const val PROTECT_LOG_KEY = "KLTimeManager.protect"
    private const val PROTECT_LOG_INTERVAL_SECONDS = 60.0

    /**
     * Grows on every refusal and is zeroed only when a line is allowed out, so one line reports
     * every refusal since the previous line.
     */
    private val protectionRefusals = AtomicLong(0)

    // refusals are counted and reported at most once per interval through the shared per-key limiter
    private fun noteProtectionRefusal() {
        protectionRefusals.incrementAndGet()
        if (!KLLogManager.shouldLogWarningForKey(PROTECT_LOG_KEY, PROTECT_LOG_INTERVAL_SECONDS)) return
        // The count is cleared even when the level or section filter then suppresses the line, so
        // those refusals go unreported.
        val count = protectionRefusals.getAndSet(0)
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "[TIME] $count NTP query socket(s) could not be kept out of the TUN since the last line like this; they were not sent, so those servers stayed unanswered." }, level)
        }
    }

    /**
     * Must be called with stateLock held.
     */
    private fun effectiveServersLocked(): List<String> =
        configuredServers.ifEmpty { DEFAULT_NTP_SERVERS }

    var servers: List<String>
        get() = synchronized(stateLock) {
            effectiveServersLocked()
        }
        set(value) {
            // Entries are trimmed, blank ones are dropped, only the first eight survive and
            // duplicates are kept; an empty result restores the defaults.
            val cleaned = ArrayList<String>(min(value.size, MAXIMUM_SERVERS))
            for (server in value) {
                val trimmed = server.trim()
                if (trimmed.isEmpty()) continue
                cleaned.add(trimmed)
                if (cleaned.size >= MAXIMUM_SERVERS) break
            }
            synchronized(stateLock) {
                configuredServers = cleaned
            }
        }

    val status: KLTimeStatus
        get() {
            // System time is read before the lock is taken, so the offset is measured against a
            // reading a moment old.
            val system = systemTime
            return synchronized(stateLock) {
                when {
                    !isSynchronized -> KLTimeStatus.UNKNOWN
                    // Example: with threshold 10, a live offset of -12.3 reads SKEWED and 9.9
                    // reads SYNCHRONIZED.
                    abs(liveOffsetLocked(system)) >= warningThreshold -> KLTimeStatus.SKEWED
                    else -> KLTimeStatus.SYNCHRONIZED
                }
            }
        }

    val correctedTime: Double
        get() = now()

    val systemOffset: Double
        get() = synchronized(stateLock) {
            lastSystemOffset
        }

    /**
     * Coalesces calls: while a check is running, the completion only joins the waiters and no
     * second check starts. When disabled, the completion runs at once on the caller's thread.
     */
    fun checkNow(completion: ((success: Boolean, message: String?) -> Unit)? = null) {
        if (!enabled) {
            completion?.invoke(false, "NTP checks are disabled")
            return
        }
        var launch = false
        var token = 0L
        synchronized(stateLock) {
            if (completion != null) waiters.add(completion)
            if (!checking) {
                checking = true
                // A new token here makes any older in-flight check stale.
                checkToken += 1
                token = checkToken
                launch = true
            }
        }
        if (launch) scheduler.execute({ performCheck(token) })
    }

    /**
     * Clearing failureCount restarts the backoff at 60 s; calling start when disabled stops
     * instead.
     */
    fun start() {
        if (!enabled) {
            stop()
            return
        }
        synchronized(stateLock) {
            started = true
            failureCount = 0
        }
        scheduleCheckAfter(0.0)
    }

    fun stop() {
        synchronized(stateLock) {
            started = false
            // cancel(false) does not interrupt a check already running; that check's finishCheck
            // sees started false and does not reschedule.
            pendingCheck?.cancel(false)
            pendingCheck = null
        }
    }

    fun networkChanged() {
        if (!enabled) return
        synchronized(stateLock) {
            if (!started) return
        }
        // Replaces any pending timer; the short delay gives the new network a moment before
        // querying it.
        scheduleCheckAfter(NETWORK_CHANGE_DELAY_SECONDS)
    }

    // corrected Unix time: the last answer's time advanced by the monotonic clock since it arrived
    fun now(): Double {
        val system = systemTime
        val isSynced: Boolean
        val anchorNanos: Long
        val anchorEpoch: Double
        val ssytemOffset: Double
        synchronized(stateLock) {
            isSynced = isSynchronized
            anchorNanos = anchorMonotonicNanos
            anchorEpoch = anchorEpochSeconds
            ssytemOffset = lastSystemOffset
        }
        // Before any sample, corrected time is system time.
        if (!isSynced) return system
        val nowNanos = monotonicNow()
        // If the monotonic source reads earlier than the anchor, elapsed time cannot be trusted,
        // so the last measured offset is applied to system time.
        if (nowNanos < anchorNanos) {
            return system + ssytemOffset
        }
        // Example: anchor 1000.0 s and 2.5e9 ns elapsed give 1002.5 s, whatever the system clock
        // now reads.
        val elapsedSeconds = (nowNanos - anchorNanos).toDouble() / 1e9
        return elapsedSeconds + anchorEpoch
    }

    val currentOffset: Double
        get() {
            val system = systemTime
            return synchronized(stateLock) {
                liveOffsetLocked(system)
            }
        }

    val systemTime: Double
        get() = System.currentTimeMillis().toDouble() / 1000.0

    val synchronized: Boolean
        get() = synchronized(stateLock) {
            isSynchronized
        }

    fun nowSeconds(): Long {
        val value = now()
        // Non-positive times map to 0; otherwise 1700000000.9 floors to 1700000000.
        if (value <= 0.0) return 0L
        return floor(value).toLong()
    }

    fun nowMillis(): Long {
        val value = now()
        if (value <= 0.0) return 0L
        // Example: 12.3456 s becomes 12345 ms.
        return floor(value * 1000.0).toLong()
    }

    /**
     * Everything is read under one lock hold, so the fields form one consistent snapshot; values
     * are sanitized so NaN or infinity never reach a JSON encoder.
     */
    fun statusMap(): Map<String, Any?> =
        synchronized(stateLock) {
            val system = systemTime
            val offset = liveOffsetLocked(system)
            // corrected is system + live offset; the same value is reported as both corrected_time
            // and ntp_time.
            val corrected = system + offset
            val state = when {
                !isSynchronized -> "unknown"
                abs(offset) >= warningThreshold -> "skewed"
                else -> "synchronized"
            }
            val map = mutableMapOf<String, Any?>(
                "state" to state,
                "synced" to isSynchronized,
                "enabled" to enabled,
                "checking" to checking,
                "system_time" to jsonSafe(system),
                "corrected_time" to jsonSafe(corrected),
                "ntp_time" to jsonSafe(corrected),
                "offset" to jsonSafe(offset),
                "system_offset" to jsonSafe(lastSystemOffset),
                "warning_threshold" to warningThreshold,
                "protocol_tolerance" to PROTOCOL_TOLERANCE_SECONDS.toDouble(),
                "exceeded" to (abs(offset) >= PROTOCOL_TOLERANCE_SECONDS.toDouble()),
                "should_notify" to (isSynchronized && abs(offset) >= warningThreshold),
                "last_check_ok" to lastCheckSucceeded,
                "failure_count" to failureCount,
            )
            // lastSyncWallSeconds stays 0 until the first applied sample, so a non-zero value
            // marks that the last_* fields are meaningful.
            if (lastSyncWallSeconds > 0.0) {
                // measured on the monotonic clock, so a suspend or a clock edit does not distort it
                val elapsedNanos = monotonicNow() - lastSyncMonotonicNanos
                // A negative elapsed time, for example from a test clock moved backwards, is
                // reported as 0 instead.
                val age = if (elapsedNanos >= 0L) elapsedNanos / 1e9 else 0.0
                map.put("last_sync", jsonSafe(lastSyncWallSeconds))
                map.put("last_sync_age", jsonSafe(age))
                map.put("round_trip", jsonSafe(lastRoundTripSeconds))
                map.put("stratum", lastStratum)
                map.put("server", lastServer)
            } else {
                map.put("last_sync", null)
                map.put("last_sync_age", null)
                map.put("round_trip", null)
                map.put("stratum", null)
                map.put("server", null)
            }
            map.put("last_error", lastError)
            map.put("servers", effectiveServersLocked())
            map
        }

    internal fun resetForTesting() {
        synchronized(stateLock) {
            started = false
            checking = false
            pendingCheck?.cancel(false)
            pendingCheck = null
            enabled = false

            warningThreshold = WARNING_THRESHOLD_SECONDS

            configuredServers = emptyList()
            isSynchronized = false
            anchorMonotonicNanos = 0
            anchorEpochSeconds = 0.0
            lastSystemOffset = 0.0
            lastSyncWallSeconds = 0.0
            lastSyncMonotonicNanos = 0
            lastRoundTripSeconds = 0.0
            lastStratum = 0
            lastServer = null
            lastCheckSucceeded = false
            lastError = null
            failureCount = 0
            waiters.clear()
            // Bumping the token and the version makes any in-flight check and any queued timer
            // return without touching the cleared state.
            checkToken += 1
            pendingCheckDelaySeconds = null
            scheduleVersion += 1
            monotonicNanosForTesting = null
        }
    }

    internal fun applySampleForTesting(sample: KLNTPSample) = applySample(sample)

    /**
     * Timer entry point. If a check is already running, this run is folded into it by remembering
     * the smaller requested delay for the next schedule.
     */
    private fun beginScheduledCheck(scheduledDelaySeconds: Double) {
        var token = 0L
        synchronized(stateLock) {
            if (!started || !enabled) return
            if (checking) {
                pendingCheckDelaySeconds = min(pendingCheckDelaySeconds ?: scheduledDelaySeconds, scheduledDelaySeconds)
                return
            }
            checking = true
            checkToken += 1
            token = checkToken
        }
        performCheck(token)
    }

    private fun performCheck(token: Long) {
        if (!enabled) {
            finishCheck(token, "NTP checks are disabled")
            return
        }
        // The getter copies the list under the lock, so a concurrent setter cannot change it
        // mid-round.
        val serversCopy = servers
        if (serversCopy.isEmpty()) {
            finishCheck(token, "no NTP server is configured")
            return
        }
        val request = buildRequest()
        // Query threads append concurrently; the snapshot below copies it while holding the list's
        // own monitor.
        val samples = Collections.synchronizedList(mutableListOf<KLNTPSample>())
        val serversQueried = min(serversCopy.size, MAXIMUM_SERVERS)
        val latch = CountDownLatch(serversCopy.size)
        // A fresh pool per round, one thread per server, so every query starts at once and a hung
        // one cannot block later rounds.
        val executor = Executors.newFixedThreadPool(serversQueried, namedThreadFactory("KLTimeManager-Query"))
        try {
            for (server in serversCopy.take(MAXIMUM_SERVERS)) {
                executor.execute {
                    try {
                        queryServer(server, request)?.let { samples.add(it) }
                    } catch (error: Throwable) {
                        // a failing server only leaves its answer out of the round
                    } finally {
                        latch.countDown()
                    }
                }
            }
            try {
                // The round ends after 3 s even if some servers have not answered; their later
                // samples miss the snapshot.
                latch.await(ROUND_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            } catch (error: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        } finally {
            // Asks still-running queries to stop; each socket's own timeout also bounds them.
            executor.shutdownNow()
        }
        val snapshot = synchronized(samples) {
            samples.toList()
        }
        // a newer check or a reset replaced this one while it was running
        val stale = synchronized(stateLock) {
            token != checkToken
        }
        // The check that replaced this one owns finishCheck and the waiters, so this one leaves
        // without touching state.
        if (stale) return
        val (chosen, failure) = chosenSample(snapshot)
        if (chosen == null) {
            finishCheck(token, failure ?: "no NTP server answered")
        } else {
            applySample(chosen)
            finishCheck(token, null)
        }
    }

    /**
     * The anchor pairs the monotonic reading with the receive time corrected by the sample's
     * offset, so later reads advance from the server's time, not the system clock.
     */
    private fun applySample(sample: KLNTPSample) {
        var wasSynced = false
        var failuresBeforeThisSuccess = 0
        synchronized(stateLock) {
            wasSynced = isSynchronized
            failuresBeforeThisSuccess = failureCount
            isSynchronized = true
            anchorMonotonicNanos = sample.receiveMonotonicNanos
            anchorEpochSeconds = sample.receiveTrue
            lastSystemOffset = sample.offset
            lastSyncWallSeconds = sample.receiveSystem
            lastSyncMonotonicNanos = sample.receiveMonotonicNanos
            lastRoundTripSeconds = sample.delay
            lastStratum = sample.stratum
            lastServer = sample.server
            lastCheckSucceeded = true
            lastError = null
            failureCount = 0
        }
        // The log choice runs in order: a skew over the threshold always warns; otherwise a first
        // sync logs Info, a recovery after failures logs Info, and a routine refresh logs only at
        // Developer level.
        val offset = sample.offset
        // The server text is passed through redactedString with a limit of 128 before it goes into
        // log lines.
        val server = KLLogManager.redactedString(sample.server, 128)
        val offsetText = "%+.3f".format(Locale.ROOT, offset)
        val roundTripText = "%.0f".format(Locale.ROOT, sample.delay * 1000.0)
        when {
            abs(offset) >= warningThreshold -> {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "System clock differs from NTP by ${"%+.1f".format(Locale.ROOT, offset)} s (server $server); protocol timestamps use the corrected clock. Shadowsocks 2022 and Mono tolerate $PROTOCOL_TOLERANCE_SECONDS s" }, level)
                }
            }
            !wasSynced -> {
                val level = KLLogLevel.Info
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "NTP synchronized: offset $offsetText s, round trip $roundTripText ms (server $server)" }, level)
                }
            }
            failuresBeforeThisSuccess > 0 -> {
                val level = KLLogLevel.Info
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "NTP synchronized again: offset $offsetText s, round trip $roundTripText ms (server $server)" }, level)
                }
            }
            else -> {
                val level = KLLogLevel.Developer
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "NTP synchronized: offset $offsetText s, round trip $roundTripText ms (server $server)" }, level)
                }
            }
        }
    }

    /**
     * Closes the check whose token matches, records success or failure, runs the waiters and
     * schedules the next check; a non-matching token means a newer check or a reset owns the
     * state.
     */
    private fun finishCheck(token: Long, error: String?) {
        var failuresInRow = 0
        var delaySeconds: Double
        val shouldReschedule: Boolean
        val scheduledDelaySeconds: Double?
        val expectedScheduleVersion: Long
        val completions: List<(Boolean, String?) -> Unit>
        val syncedNow: Boolean
        synchronized(stateLock) {
            if (token != checkToken) return
            checking = false
            delaySeconds = REFRESH_INTERVAL_SECONDS
            if (error != null) {
                lastCheckSucceeded = false
                lastError = error
                // failureCount saturates at 16 so it cannot grow without bound across long
                // outages.
                failureCount = min(failureCount + 1, MAXIMUM_FAILURE_COUNT)
                failuresInRow = failureCount
                // exponential backoff from the retry interval, capped
                delaySeconds = min((1 shl min(failureCount - 1, 5)) * RETRY_INTERVAL_SECONDS, MAXIMUM_RETRY_INTERVAL_SECONDS)
            } else {
                failureCount = 0
            }
            syncedNow = isSynchronized
            shouldReschedule = started && enabled
            scheduledDelaySeconds = pendingCheckDelaySeconds
            pendingCheckDelaySeconds = null
            expectedScheduleVersion = scheduleVersion
            completions = waiters.toList()
            waiters.clear()
        }
        if (error != null) {
            // With no sample ever applied, every failure warns; once synced, the first failure in
            // a row logs Info and later ones only Developer.
            if (!syncedNow) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "NTP check failed and no corrected clock is in force: $error. System-clock timestamps are in use; Shadowsocks 2022 needs the clocks within $PROTOCOL_TOLERANCE_SECONDS s" }, level)
                }
            } else if (failuresInRow <= 1) {
                val level = KLLogLevel.Info
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "NTP check failed; the corrected clock from the last answer stays in force: $error" }, level)
                }
            } else {
                val level = KLLogLevel.Developer
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "NTP check failed ($failuresInRow in a row): $error" }, level)
                }
            }
        }
        // Posted after the lock is released, because statusMap takes stateLock itself.
        KLNotificationCenter.post("KLTimeManagerDidUpdateNotification", mapOf("status" to statusMap()))
        for (completion in completions) {
            // A throwing completion is ignored so the rest still run and rescheduling still
            // happens.
            runCatching { completion.invoke(error == null, error) }
        }
        if (shouldReschedule) {
            synchronized(stateLock) {
                // If start or networkChanged scheduled something after the lock was released
                // above, the version differs and that newer timer is kept.
                if (scheduleVersion == expectedScheduleVersion) scheduleCheckAfterLocked(scheduledDelaySeconds ?: delaySeconds)
            }
        }
    }

    private fun scheduleCheckAfter(delaySeconds: Double) {
        synchronized(stateLock) {
            scheduleCheckAfterLocked(delaySeconds)
        }
    }

    /**
     * Caller holds stateLock. Each call replaces the pending timer; the version check inside the
     * runnable covers a timer that fires after cancel(false) has been called.
     */
    private fun scheduleCheckAfterLocked(delaySeconds: Double) {
        if (!started) return
        if (checking) pendingCheckDelaySeconds = min(pendingCheckDelaySeconds ?: delaySeconds, delaySeconds)
        scheduleVersion += 1
        val expectedVersion = scheduleVersion
        // Negative delays become 0; seconds convert to whole milliseconds, e.g. 1.0 to 1000.
        val delayMillis = max(0L, (1000.0 * delaySeconds).toLong())
        pendingCheck?.cancel(false)
        pendingCheck = scheduler.schedule(
            Runnable {
                val stillCurrent = synchronized(stateLock) { scheduleVersion == expectedVersion }
                if (stillCurrent) beginScheduledCheck(delaySeconds)
            },
            delayMillis,
            TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Caller holds stateLock. Example: anchor 1000.0 s, 2.0 s elapsed and a system reading of
     * 997.5 give an offset of +4.5 s.
     */
    private fun liveOffsetLocked(systemNow: Double): Double {
        if (!isSynchronized) return 0.0
        val nowNanos = monotonicNow()
        if (nowNanos < anchorMonotonicNanos) return lastSystemOffset
        val elapsedSeconds = (nowNanos - anchorMonotonicNanos).toDouble() / 1e9
        return elapsedSeconds + anchorEpochSeconds - systemNow
    }

    private fun monotonicNow(): Long {
        monotonicNanosForTesting?.let { return it() }
        // elapsedRealtimeNanos keeps counting through device sleep; if the reflective call throws,
        // System.nanoTime is used for that read.
        androidMonotonicNanos?.let { primary ->
            runCatching { return primary() }
        }
        return System.nanoTime()
    }

    /**
     * JSON has no NaN or infinity, so such values become 0.0.
     */
    private fun jsonSafe(value: Double): Double =
        if (value.isInfinite() || value.isNaN()) 0.0 else value

    private fun namedThreadFactory(name: String): ThreadFactory =
        ThreadFactory { runnable -> Thread(runnable, name).apply { isDaemon = true } }

    private fun buildRequest(): ByteArray {
        val request = ByteArray(NTP_PACKET_LENGTH)
        request[0] = 0x23 // LI 0, version 4, mode 3 (client)
        // a random transmit timestamp, which the server echoes back as its originate timestamp
        val nonce = random.nextLong()
        for (index in 0 until 8) {
            request[NTP_PACKET_LENGTH - 8 + index] = (nonce ushr (56 - index * 8)).toByte()
        }
        // A zero nonce would read as "no timestamp", so the last byte is forced to 1 to keep the
        // field non-zero.
        if (nonce == 0L) request[NTP_PACKET_LENGTH - 1] = 1
        return request
    }

    // the first answering address (at most two per host) is the server's sample
    private fun queryServer(server: String, request: ByteArray): KLNTPSample? {
        // An unparsable entry or a failed name lookup only drops this server from the round.
        val endpoint = splitEndpoint(server) ?: return null
        val addresses = try {
            InetAddress.getAllByName(endpoint.host)
        } catch (error: Exception) {
            return null
        }
        // Addresses are tried in resolver order, one after another, each with its own socket and
        // timeout.
        for (address in addresses.take(2)) {
            val sample = queryAddress(address, endpoint.port, server, request)
            if (sample != null) return sample
        }
        return null
    }

    private fun queryAddress(
        address: InetAddress,
        port: Int,
        server: String,
        request: ByteArray,
    ): KLNTPSample? {
        val socket = try {
            DatagramSocket()
        } catch (error: Exception) {
            return null
        }
        try {
            socket.soTimeout = QUERY_TIMEOUT_MILLIS
            // a socket that cannot be kept out of the tunnel is not used
            if (!KLNetworkProtectManager.protect(socket, address)) {
                noteProtectionRefusal()
                return null
            }
            // Connecting makes the socket accept datagrams only from this address and port.
            socket.connect(InetSocketAddress(address, port))
            // The send and receive wall-clock readings bracket the exchange and are the two local
            // timestamps of the NTP offset formula.
            val send = systemTime
            socket.send(DatagramPacket(request, request.size))
            val buffer = ByteArray(512)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            val receive = systemTime
            return parseResponse(request, buffer, packet.length, send, receive, server)
        } catch (error: SocketTimeoutException) {
            return null
        } catch (error: Exception) {
            return null
        } finally {
            socket.close()
        }
    }

    // picks the largest group of samples whose offsets lie within CLUSTER_AGREEMENT_SECONDS of each
    // other (ties go to the smaller total round trip), then the fastest sample of that group
    private fun chosenSample(samples: List<KLNTPSample>): Pair<KLNTPSample?, String?> {
        if (samples.isEmpty()) return null to "no NTP server answered"

        // After sorting, each start index grows a window while offsets stay within 1 s of the
        // window's first. Example: offsets 0.1, 0.4, 1.3 and 5.0 give windows of size 2, 2, 1 and
        // 1; the tie is broken by the smaller delay sum.
        val ordered = samples.sortedBy { it.offset }
        var bestStart = 0
        var bestCount = 0
        var bestDelay = Double.MAX_VALUE
        for (start in ordered.indices) {
            var stop = start
            var delaySum = 0.0
            while (stop < ordered.size && ordered[stop].offset - ordered[start].offset <= CLUSTER_AGREEMENT_SECONDS) {
                delaySum += ordered[stop].delay
                stop += 1
            }
            val count = stop - start
            if (count > bestCount || (count == bestCount && delaySum < bestDelay)) {
                bestStart = start
                bestCount = count
                bestDelay = delaySum
            }
        }
        // With several samples and no two within 1 s (e.g. 0, 2 and 5), none is trusted; a lone
        // sample is accepted as is.
        if (ordered.size > 1 && bestCount == 1) return null to "the NTP servers disagreed with each other"
        return ordered.subList(bestStart, bestStart + bestCount).minByOrNull { it.delay } to null
    }

    // accepts `host`, `host:port`, `[ipv6]` and `[ipv6]:port`; a bare IPv6 address keeps the default port
    private fun splitEndpoint(rawServer: String): KLTimeEndpoint? {
        val value = rawServer.trim()
        if (value.isEmpty()) return null
        val host: String
        val portText: String?
        if (value.startsWith("[")) {
            val closeIndex = value.indexOf(']')
            // Rejects "[" without a closing bracket and the empty "[]", since the host needs at
            // least one character.
            if (closeIndex < 2) return null
            host = value.substring(1, closeIndex)
            val suffix = value.substring(closeIndex + 1)
            portText = when {
                suffix.isEmpty() -> null
                // "[::1]:5000" yields port 5000; any other text after the bracket, or a bare ":",
                // is rejected.
                suffix.startsWith(":") && suffix.length > 1 -> suffix.substring(1)
                else -> return null
            }
        } else {
            val firstColon = value.indexOf(':')
            val lastColon = value.lastIndexOf(':')
            // Exactly one colon splits host from port, as in "example.org:4123"; more than one, as
            // in a bare IPv6 address, keeps the whole value as host.
            if (lastColon >= 0 && firstColon == lastColon) {
                host = value.substring(0, lastColon)
                portText = value.substring(lastColon + 1)
            } else {
                host = value
                portText = null
            }
        }
        if (host.isEmpty()) return null
        // An empty port text, as in "example.org:", falls back to port 123.
        val port = if (portText.isNullOrEmpty()) {
            NTP_PORT
        } else {
            val parsed = portText.toIntOrNull() ?: return null
            if (parsed <= 0 || parsed > 65535) return null
            parsed
        }
        return KLTimeEndpoint(host, port)
    }

    private fun parseResponse(
        request: ByteArray,
        response: ByteArray,
        length: Int,
        send: Double,
        receive: Double,
        server: String,
    ): KLNTPSample? {
        if (length < NTP_PACKET_LENGTH) return null
        val leadByte = response[0].toInt()
        // Mode is the low three bits and the leap indicator the top two; masking makes the sign of
        // the byte irrelevant.
        val mode = leadByte and 7
        val leapIndicator = (leadByte ushr 6) and 3
        val stratum = response[1].toInt() and 0xFF
        // server mode, clock not unsynchronised, valid stratum
        if (mode != 4 || leapIndicator == 3 || stratum < 1 || stratum >= 16) return null
        // the originate timestamp must echo the request's nonce
        for (index in 0 until 8) {
            // The originate field (bytes 24 to 31) must equal the request's transmit bytes, so
            // replies to other requests are dropped.
            if (response[24 + index] != request[NTP_PACKET_LENGTH - 8 + index]) return null
        }
        val receiveBits = readUInt64BE(response, 32)
        val transmitBits = readUInt64BE(response, 40)
        if (receiveBits == 0L || transmitBits == 0L) return null
        val serverReceive = unixFromNTP(receiveBits)
        val serverSend = unixFromNTP(transmitBits)
        if (abs(serverReceive - receive) > MAXIMUM_CLOCK_DISTANCE_SECONDS) return null
        if (abs(serverSend - receive) > MAXIMUM_CLOCK_DISTANCE_SECONDS) return null
        // Example: send 100.0, server receive 105.1, server send 105.2, receive 100.3 give a round
        // trip of 0.3 − 0.1 = 0.2 s and an offset of (5.1 + 4.9) / 2 = +5.0 s.
        val roundTrip = (receive - send) - (serverSend - serverReceive)
        val offset = ((serverReceive - send) + (serverSend - receive)) / 2.0
        if (roundTrip.isNaN() || roundTrip.isInfinite() || offset.isNaN() || offset.isInfinite()) return null
        if (roundTrip < 0.0 || roundTrip > MAXIMUM_ROUND_TRIP_SECONDS) return null
        return KLNTPSample(
            offset,
            roundTrip,
            receive,
            receive + offset,
            monotonicNow(),
            stratum,
            server,
        )
    }

    // NTP 64-bit timestamp to Unix seconds; values before 1970 are taken as the next NTP era
    private fun unixFromNTP(value: Long): Double {
        val seconds = value ushr 32
        val fraction = value and 0xFFFFFFFFL
        // Example: seconds field 2208988800 with fraction 2^31 gives Unix 0.5; a seconds field
        // below 2208988800 gives a negative result, which is moved forward one era of 2^32 s.
        val unix = fraction.toDouble() / NTP_ERA_SECONDS + seconds - NTP_UNIX_OFFSET_SECONDS
        return if (unix < 0.0) unix + NTP_ERA_SECONDS else unix
    }

    private fun readUInt64BE(bytes: ByteArray, offset: Int): Long {
        var value = 0L
        // Masking each byte with 0xFF stops sign extension of negative bytes from corrupting the
        // higher bits.
        for (index in 0 until 8) value = (value shl 8) or (bytes[offset + index].toLong() and 0xFF)
        return value
    }

    /**
     * Host and port produced by splitEndpoint; the port is always within 1 to 65535.
     */
    data class KLTimeEndpoint(val host: String, val port: Int)
}
