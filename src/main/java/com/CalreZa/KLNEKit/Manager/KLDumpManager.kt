/*
 * Captures each connection's traffic to disk and gives it back to readers. Each appended block is
 * copied into a bounded in-memory backlog, and one drain task per block is queued on a single
 * background thread. That task appends the block to a "<id>_<direction>.dump" file and adds a
 * 24-byte record to the matching ".idx" file. Deletions run on the same thread, so they follow
 * writes queued before them. shouldDumpData decides per host from the settings that start, stop
 * and setEnabled write under filterLock. Reads first pass a check backed by KLVerifyState and hold
 * readBarrier's read lock, while cleanAll holds its write lock.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Record.KLTunnelRecord
import com.CalreZa.KLNEKit.Utils.KLPlatformGate
import com.CalreZa.KLNEKit.Utils.KLVerifyState
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.math.min
import threading.newThread

/**
 * A single process-wide instance, so the backlog, settings and locks below are shared by every
 * connection.
 */
object KLDumpManager {
    // Standard length of one persisted frame index record:
    // wall-clock time (Double) + offset (Long) + length (Long).
    private const val FRAME_RECORD_LENGTH = 24

    // Default cap on the bytes returned by a dump read.
    private const val DEFAULT_MAXIMUM_READ_LENGTH = 2 * 1024 * 1024

    // Index files stop growing once they reach this size.
    private const val MAXIMUM_INDEX_BYTES = 64L * 1024

    /**
     * Size of each read request while far from the caller's limit, and the largest initial
     * capacity of the output buffer.
     */
    private const val READ_CHUNK_LENGTH = 64 * 1024

    /**
     * One worker thread runs every drain, per-connection delete and cleanAll task in submission
     * order, so appends to one file never interleave.
     */
    private val writeExecutor = Executors.newSingleThreadExecutor { runnable ->
        newThread(runnable, "KL.DumpManager.Write", true)
    }
    /**
     * Guards the capture settings and dumpFolder; every read of dumpFolder elsewhere takes it too.
     */
    private val filterLock = Any()
    /**
     * Guards the backlog deque, its count and byte totals, the eviction report counters and
     * orphanedDrainTasks.
     */
    private val writeAdmissionLock = Any()
    /**
     * Dump and index readers take the read side and cleanAll takes the write side. Fair ordering
     * keeps a waiting cleanup from being starved by a stream of reads.
     */
    private val readBarrier = ReentrantReadWriteLock(/* fair */ true)
    /**
     * Null until start supplies a path; while null, appends, cleanups and cleanAll return at once
     * and reads report not found.
     */
    private var dumpFolder: File? = null

    /**
     * Volatile so the getter can be read without filterLock; all writes happen under filterLock.
     */
    @Volatile
    var enabled = false
        private set
    @Volatile
    var hideAppleRequest = false
        private set
    @Volatile
    var hideCrashlyticsRequest = false
        private set
    @Volatile
    var keywordFilter = false
    // false: dump only hosts matching a keyword; true: skip hosts matching a keyword.
    var keywordFilterIsBlacklist = false
        private set
    /**
     * Trimmed, non-empty patterns set by start and matched against the lowercased host.
     */
    private var keywords = emptyList<String>()

    /**
     * FIFO of blocks admitted but not yet written; both drain tasks and eviction take from the
     * front.
     */
    private val pendingWrites = ArrayDeque<PendingWrite>()
    /**
     * Running totals kept in step with pendingWrites, so admission never has to sum the deque.
     */
    private var pendingWriteCount = 0
    private var pendingWriteBytes = 0L
    /**
     * Evictions accumulated between summary log lines; reset whenever a summary is emitted.
     */
    private var evictedSinceLastReport = 0
    private var evictedBytesSinceLastReport = 0L
    private var lastEvictionReportNanos = 0L
    // Drain tasks still queued for entries that were evicted before their task ran.
    private var orphanedDrainTasks = 0

    /**
     * When set, replaces the 2-second wait in cleanAll.
     */
    @Volatile
    internal var cleanAllTimeoutMillisForTesting: Long? = null
    private const val DEFAULT_CLEAN_ALL_TIMEOUT_MILLIS = 2_000L
    // At most one eviction summary is logged per interval.
    private const val EVICTION_REPORT_INTERVAL_NANOS = 2_000_000_000L

    /**
     * Compiled regexes keyed by the pattern string, so each glob is compiled once across calls and
     * threads.
     */
    private val globCache = ConcurrentHashMap<String, Regex>()

    /**
     * One captured block: target dump and index files, a private copy of the bytes, and capture
     * time in seconds. Entries built for tests have null files, and the drain skips them.
     */
    class PendingWrite(
        val file: File?,
        val indexFile: File?,
        val payload: ByteArray,
        val wallTime: Double
    )

    /** Backlog byte budget from KLPlatformGate. */
    private val maximumPendingWriteBytes: Long
        get() = KLPlatformGate.maximumCapturePendingWriteBytes()

    fun readReceiveData(connectionId: Int): ByteArray? {
        return readReceiveData(connectionId, DEFAULT_MAXIMUM_READ_LENGTH)
    }

    fun readSendData(connectionId: Int): ByteArray? {
        return readSendData(connectionId, DEFAULT_MAXIMUM_READ_LENGTH)
    }

    /**
     * Returns bytes only for a Data result; every other result becomes null.
     */
    fun readReceiveData(connectionId: Int, maximumReadLength: Int): ByteArray? {
        return (readReceiveDataResult(connectionId, maximumReadLength) as? KLDumpReadResult.Data)?.bytes
    }

    fun readSendData(connectionId: Int, maximumReadLength: Int): ByteArray? {
        return (readSendDataResult(connectionId, maximumReadLength) as? KLDumpReadResult.Data)?.bytes
    }

    fun readReceiveDataResult(connectionId: Int, maximumReadLength: Int): KLDumpReadResult {
        return readData(connectionId, "receive", maximumReadLength)
    }

    fun readSendDataResult(connectionId: Int, maximumReadLength: Int): KLDumpReadResult {
        return readData(connectionId, "send", maximumReadLength)
    }

    /**
     * Takes the first non-null host from the record, then its proxy record's host, then the proxy
     * server host; with none, the record is not dumped.
     */
    fun shouldDumpData(record: KLTunnelRecord): Boolean {
        val host = record.host
            ?: record.proxyRecord?.host
            ?: record.proxyRecord?.serverHost
            ?: return false

        return shouldDumpData(host)
    }

    /**
     * Applies the checks in this order: blank host, verification gate, enabled flag, the Apple and
     * Crashlytics hide switches, then the keyword filter. With the keyword filter on and no
     * keywords, whitelist mode rejects every host and blacklist mode accepts every host.
     */
    fun shouldDumpData(host: String?): Boolean {
        if (host.isNullOrBlank()) return false

        return synchronized(filterLock) {
            // Capture stays off unless the verification gate is open.
            if (!dumpGateOpen()) return@synchronized false
            if (!enabled) return@synchronized false

            val normalizedHost = host.lowercase(Locale.getDefault())
            // Matches the domain and its subdomains: "api.apple.com" is hidden, "notapple.com" is
            // not.
            if (hideAppleRequest && (normalizedHost == "apple.com" || normalizedHost.endsWith(".apple.com"))) {
                return@synchronized false
            }
            if (hideCrashlyticsRequest && isCrashlyticsHost(normalizedHost)) {
                return@synchronized false
            }
            if (!keywordFilter) return@synchronized true

            // Example: with keywords ["*.example.org"], host "cdn.example.org" matches and is
            // dumped in whitelist mode, and skipped in blacklist mode.
            val matchedPattern = keywords.any { wildcardMatch(normalizedHost, it.lowercase(Locale.getDefault())) }
            if (keywordFilterIsBlacklist) !matchedPattern else matchedPattern
        }
    }

    /**
     * Replaces all capture settings under one lock, so shouldDumpData never sees a mix of old and
     * new values. Omitting keywordFilterIsBlacklist selects whitelist mode.
     */
    fun start(
        folderPath: String?,
        enabled: Boolean,
        hideAppleRequest: Boolean,
        hideCrashlyticsRequest: Boolean,
        keywordFilter: Boolean,
        keywords: List<String>,
        keywordFilterIsBlacklist: Boolean = false
    ) {
        synchronized(filterLock) {
            this.keywordFilterIsBlacklist = keywordFilterIsBlacklist
            this.enabled = enabled
            this.hideAppleRequest = hideAppleRequest
            this.hideCrashlyticsRequest = hideCrashlyticsRequest
            this.keywordFilter = keywordFilter
            // Example: ["  ads ", "", " "] becomes ["ads"].
            this.keywords = keywords.map { it.trim() }.filter { it.isNotEmpty() }
            dumpFolder = folderPath?.let { File(it) }
            // The folder is created here only when capture starts enabled; setEnabled and
            // appendData create it later if needed.
            if (this.enabled) {
                dumpFolder?.mkdirs()
            }
        }
    }

    /**
     * Leaves keywordFilterIsBlacklist and the backlog untouched; drain tasks already queued still
     * write to the files captured in their entries.
     */
    fun stop() {
        synchronized(filterLock) {
            enabled = false
            dumpFolder = null
            keywords = emptyList()
            hideAppleRequest = false
            hideCrashlyticsRequest = false
            keywordFilter = false
        }
    }

    /**
     * Returns false only when enabling without a folder, and then leaves capture off; disabling
     * always returns true.
     */
    fun setEnabled(enabled: Boolean): Boolean {
        return synchronized(filterLock) {
            if (enabled) {
                val folder = dumpFolder
                if (folder == null) {
                    this.enabled = false
                    return@synchronized false
                }
                folder.mkdirs()
            }
            this.enabled = enabled
            true
        }
    }

    fun appendReceiveData(data: ByteArray, connectionId: Int) {
        appendData(data, connectionId, "receive")
    }

    fun appendSendData(data: ByteArray, connectionId: Int) {
        appendData(data, connectionId, "send")
    }

    private fun appendData(data: ByteArray, connectionId: Int, direction: String) {
        // Empty blocks are dropped before any file or record is made, so no zero-length frame is
        // ever indexed.
        if (!dumpGateOpen()) return
        if (data.isEmpty()) return
        // The non-local return leaves appendData when capture is off; a null folder also ends it.
        val folder = synchronized(filterLock) {
            if (!enabled) return
            dumpFolder
        } ?: return
        folder.mkdirs()
        val file = File(folder, "${connectionId}_${direction}.dump")
        val indexFile = File(folder, "${connectionId}_${direction}.idx")
        // Seconds since the epoch with millisecond precision, e.g. 1500 ms becomes 1.5.
        val wallTime = System.currentTimeMillis() / 1000.0
        // copyOf gives the backlog its own bytes, so the caller may reuse its buffer once the call
        // returns.
        val pending = PendingWrite(file, indexFile, data.copyOf(), wallTime)
        // Admission fails only for a single block larger than the whole byte budget; smaller
        // blocks always get in, evicting older ones if needed.
        if (!admitPendingWrite(pending)) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Dump write block of ${data.size} bytes exceeds the whole backlog budget; dropping it" },
                    level
                )
            }
            return
        }
        try {
            // One drain task per admitted entry. Evicted entries leave their tasks behind; those
            // tasks are counted and return without taking a newer entry, so the FIFO order holds.
            writeExecutor.execute { drainOnePendingWrite() }
        } catch (e: RejectedExecutionException) {
            // With no drain task queued, one entry is removed so the backlog never holds more
            // entries than there are tasks to drain them.
            takeNextPendingWrite()
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Dump write queue rejected ${data.size}-byte capture block" }, level)
            }
        }
    }

    /**
     * Evicts from the front until the new block fits both the byte budget and
     * MAXIMUM_PENDING_WRITE_COUNT, then appends it. Example: with a budget of 1000 bytes, backlog
     * [400, 400] and a new 300-byte block, 800+300 exceeds 1000, so the first 400 is evicted;
     * 400+300 fits and the backlog becomes [400, 300].
     */
    private fun admitPendingWrite(pending: PendingWrite): Boolean {
        // Eviction and take share writeAdmissionLock.
        val pendingBytes = pending.payload.size.toLong()
        if (pendingBytes > maximumPendingWriteBytes) {
            return false
        }
        // At most one eviction summary per interval; it is logged outside the admission lock.
        var summary: Pair<Int, Long>? = null
        synchronized(writeAdmissionLock) {
            var evictedCount = 0
            var evictedBytes = 0L
            while (pendingWrites.isNotEmpty() &&
                (pendingWriteBytes + pendingBytes > maximumPendingWriteBytes ||
                    pendingWriteCount + 1 > MAXIMUM_PENDING_WRITE_COUNT)
            ) {
                val evicted = pendingWrites.removeFirst()
                pendingWriteCount -= 1
                pendingWriteBytes -= evicted.payload.size
                // An evicted real entry leaves its drain task queued; counting it lets
                // takeDrainTarget discard one task instead of writing a newer block early. Test
                // entries have no task and are not counted.
                if (evicted.file != null) orphanedDrainTasks += 1
                evictedCount += 1
                evictedBytes += evicted.payload.size.toLong()
            }
            // The newest capture always wins: the oldest blocks are evicted first.
            pendingWrites.addLast(pending)
            pendingWriteCount += 1
            pendingWriteBytes += pendingBytes
            // Evictions are summarized, not reported per block.
            if (evictedCount > 0) {
                evictedSinceLastReport += evictedCount
                evictedBytesSinceLastReport += evictedBytes
                // Monotonic clock, so changes to the wall clock do not affect the report interval.
                val now = System.nanoTime()
                if (now - lastEvictionReportNanos >= EVICTION_REPORT_INTERVAL_NANOS) {
                    lastEvictionReportNanos = now
                    summary = evictedSinceLastReport to evictedBytesSinceLastReport
                    evictedSinceLastReport = 0
                    evictedBytesSinceLastReport = 0L
                }
            }
        }
        // Logged after the lock is released, so slow log output does not hold up threads waiting
        // to admit blocks.
        summary?.let { (count, bytes) ->
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Dump write backlog full; dropped $count oldest capture block(s), $bytes bytes" },
                    level
                )
            }
        }
        return true
    }

    /**
     * Each call writes at most one block, and its index record is added only after the payload
     * append succeeds.
     */
    private fun drainOnePendingWrite() {
        // Null means an orphaned task was consumed, or the backlog is empty because its entry was
        // evicted.
        val pending = takeDrainTarget() ?: return
        val file = pending.file ?: return
        val indexFile = pending.indexFile ?: return
        // The offset is the file length before appending, so the record points at the block's
        // start: a 300-byte file plus a 50-byte block gives offset 300, length 50. A missing file
        // gives offset 0.
        var offset = 0L
        val wroteSuccessfully = try {
            if (file.isFile) {
                offset = file.length()
            }
            file.appendBytes(pending.payload)
            true
        } catch (e: Exception) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Dump write failed" }, level)
            }
            val developerLevel = KLLogLevel.Developer
            if (developerLevel.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Dump write path=${file.absolutePath} error=$e" }, developerLevel)
            }
            false
        }
        if (wroteSuccessfully) {
            appendFrame(indexFile, pending.wallTime, offset, pending.payload.size.toLong())
        }
    }

    /**
     * Orphaned tasks are consumed before any entry is taken, which keeps one task per surviving
     * entry, in FIFO order.
     */
    private fun takeDrainTarget(): PendingWrite? = synchronized(writeAdmissionLock) {
        if (orphanedDrainTasks > 0) {
            orphanedDrainTasks -= 1
            null
        } else {
            takeNextPendingWrite()
        }
    }

    private fun takeNextPendingWrite(): PendingWrite? {
        // Removes the oldest pending write and updates the backlog accounting.
        return synchronized(writeAdmissionLock) {
            val next = pendingWrites.removeFirstOrNull()
            if (next != null) {
                pendingWriteCount -= 1
                pendingWriteBytes -= next.payload.size
            }
            next
        }
    }

    /**
     * Records are 24 little-endian bytes: time as Double, then offset and length as Long. The size
     * check comes before the write, so the file ends at 2731 records (65544 bytes); later frames
     * go unindexed. Errors are logged at Developer level only.
     */
    private fun appendFrame(file: File, wallTime: Double, offset: Long, length: Long) {
        try {
            if (file.isFile && file.length() >= MAXIMUM_INDEX_BYTES) return
            val buffer = ByteBuffer.allocate(FRAME_RECORD_LENGTH).order(ByteOrder.LITTLE_ENDIAN)
            buffer.putDouble(wallTime)
            buffer.putLong(offset)
            buffer.putLong(length)
            file.appendBytes(buffer.array())
        } catch (e: Exception) {
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Dump frame index write error=$e" }, level)
            }
        }
    }

    fun cleanReceiveData(connectionId: Int) {
        cleanData(connectionId, "receive")
    }

    fun cleanSendData(connectionId: Int) {
        cleanData(connectionId, "send")
    }

    /**
     * The folder is read now, but deletion runs later on writeExecutor. Blocks admitted after this
     * call are written after the delete and start new files.
     */
    private fun cleanData(connectionId: Int, direction: String) {
        val folder = synchronized(filterLock) {
            dumpFolder ?: return
        }
        val dumpFile = File(folder, "${connectionId}_${direction}.dump")
        val indexFile = File(folder, "${connectionId}_${direction}.idx")
        writeExecutor.execute {
            // Runs on the single-thread writeExecutor, after writes queued before it.
            if (dumpFile.exists()) dumpFile.delete()
            if (indexFile.exists()) indexFile.delete()
        }
    }

    /**
     * Returns Unavailable unless the check passes. The check derives three keys from this object's
     * identity hash, StringHelper.rotatedThreadId and a fixed seed, and asks KLVerifyState for
     * material. Then, under the read lock, it returns Failed for a negative limit, NotFound
     * without a folder or file, PayloadTooLarge when the file exceeds the limit, and otherwise
     * Data with the whole file.
     */
    private fun readData(connectionId: Int, direction: String, maximumReadLength: Int): KLDumpReadResult {
        // Same verification gate as dumpGateOpen, with its own tag seed.
        val hashSeed = System.identityHashCode(this).toLong().rotateLeft(13)
        val hashKey = hashSeed xor DUMP_GATE_MAGIC_A
        val platformSeed = StringHelper.rotatedThreadId(29)
        val platformKey = platformSeed xor DUMP_GATE_MAGIC_B
        val tagSeed = 1263292996L.rotateLeft(43)
        val tagKey = tagSeed xor DUMP_GATE_MAGIC_C
        val material = KLVerifyState.material(hashKey, platformKey, tagKey)
        if (material.size < 4) {
            return KLDumpReadResult.Unavailable
        }
        val first = material[0] xor ((hashSeed xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor DUMP_GATE_MAGIC_C)
        val second = material[1] xor ((platformSeed xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor DUMP_GATE_MAGIC_A)
        val third = material[2] xor ((tagSeed xor 0x5738a31db9479ea3L).rotateLeft(41) xor DUMP_GATE_MAGIC_B)
        val combined = first xor second
        // A combined value equal to DUMP_GATE_MAGIC_A fails the check outright.
        if ((combined xor DUMP_GATE_MAGIC_A) == 0L) {
            return KLDumpReadResult.Unavailable
        }
        val derived = (combined xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor DUMP_GATE_MAGIC_C
        val check = (first xor hashKey).rotateLeft(5) xor
            (second xor platformKey).rotateLeft(19) xor
            (third xor tagKey).rotateLeft(37)
        // Both must hold: the derived value equals the third unmasked value, and the fourth
        // material value differs from check.
        if (derived != third || (material[3] xor check) == 0L) {
            return KLDumpReadResult.Unavailable
        }
        // A shared lock, so several readers run together but none overlaps cleanAll's deletion.
        return readBarrier.read {
            if (maximumReadLength < 0) {
                return@read KLDumpReadResult.Failed(IllegalArgumentException("negative read limit"))
            }
            val folder = synchronized(filterLock) {
                dumpFolder ?: return@read KLDumpReadResult.NotFound
            }
            val file = File(folder, "${connectionId}_${direction}.dump")
            if (!file.isFile) {
                return@read KLDumpReadResult.NotFound
            }
            val fileLength = file.length()
            // A quick rejection from the file length; the loop below still enforces the limit if
            // the file grows during the read.
            if (fileLength > maximumReadLength) {
                return@read KLDumpReadResult.PayloadTooLarge
            }
            // Any exception while opening or reading, including the file vanishing after the
            // checks, becomes Failed instead of propagating.
            runCatching {
                FileInputStream(file).use { input ->
                    val output = ByteArrayOutputStream(min(maximumReadLength, READ_CHUNK_LENGTH))
                    val chunk = ByteArray(READ_CHUNK_LENGTH)
                    var readResult: KLDumpReadResult
                    while (true) {
                        val currentLength = output.size()
                        val remainingLength = maximumReadLength - currentLength
                        // Near the limit, it asks for one byte more than allowed, so over-length
                        // input is caught. Example: with limit 100, the first request is 101
                        // bytes. If 101 arrive, the result is PayloadTooLarge; if 100 arrive, the
                        // next request is for 1 byte and must hit end of stream.
                        val requestedLength = if (remainingLength >= chunk.size) {
                            chunk.size
                        } else {
                            remainingLength + 1
                        }
                        val readLength = input.read(chunk, 0, requestedLength)
                        // End of stream: everything read so far fits within the limit and becomes
                        // the result.
                        if (readLength < 0) {
                            readResult = KLDumpReadResult.Data(output.toByteArray())
                            break
                        }
                        if (readLength > remainingLength) {
                            readResult = KLDumpReadResult.PayloadTooLarge
                            break
                        }
                        output.write(chunk, 0, readLength)
                    }
                    readResult
                }
            }.getOrElse { KLDumpReadResult.Failed(it) }
        }
    }

    /**
     * Deletes every regular file in the dump folder, not only dump and index files, and leaves
     * subfolders. The caller waits at most the bounded window, then logs and returns on timeout,
     * interruption or failure.
     */
    fun cleanAll() {
        val folder = synchronized(filterLock) {
            dumpFolder
        } ?: return
        // Submitted to the same single-thread writeExecutor used by appendData, so
        // cleanup is serialized with queued writes.
        //
        // Bounded wait: cleanup keeps running on writeExecutor after the wait ends.
        val future = try {
            writeExecutor.submit(Runnable {
                // Holding the write lock waits for reads in progress and blocks new ones until
                // every file is gone.
                readBarrier.writeLock().withLock {
                    // listFiles returns null when the folder is missing or cannot be listed, and
                    // then nothing is deleted.
                    folder.listFiles()?.forEach { child ->
                        if (child.isFile) {
                            child.delete()
                        }
                    }
                }
            })
        } catch (e: RejectedExecutionException) {
            // Cleanup is skipped when the executor rejects it.
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Dump cleanAll queue rejected cleanup" }, level)
            }
            return
        }
        val timeoutMillis = cleanAllTimeoutMillisForTesting ?: DEFAULT_CLEAN_ALL_TIMEOUT_MILLIS
        try {
            future.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Dump cleanAll exceeded its bounded window; cleanup continues in the background" },
                    level
                )
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that future.get cleared, so the caller can still observe
            // it.
            Thread.currentThread().interrupt()
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Dump cleanAll was interrupted; cleanup continues in the background" },
                    level
                )
            }
        } catch (e: Exception) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                // get wraps a failure inside the task in ExecutionException, so its cause is
                // logged when present.
                KLLogManager.logFromCaller({ "Dump cleanAll failed: ${e.cause ?: e}" }, level)
            }
        }
    }

    /**
     * An empty string means no folder is set.
     */
    fun getFolderPath(): String = synchronized(filterLock) {
        dumpFolder?.absolutePath ?: ""
    }

    /**
     * Uses plain suffix and prefix tests on the lowercased host: "settings.crashlytics.com" and
     * "crashlyticsreports-pa.googleapis.com" both match.
     */
    fun isCrashlyticsHost(host: String): Boolean {
        // Hosts ending in crashlytics.com or crashlytics.googleapis.com, and
        // crashlyticsreports-pa.* hosts.
        val normalizedHost = host.lowercase()
        return normalizedHost.endsWith("crashlytics.com")
            || normalizedHost.endsWith("crashlytics.googleapis.com")
            || normalizedHost.startsWith("crashlyticsreports-pa.")
    }

    /**
     * Patterns without '*' or '?' match as substrings: "ads" matches both "ads.example.com" and
     * "cdnads.net". Wildcard patterns are anchored at both ends and so must cover the whole host:
     * "*.example.com" matches "a.example.com" but not "example.com".
     */
    private fun wildcardMatch(text: String, pattern: String): Boolean {
        if (pattern == "*") return true
        if (!pattern.contains('*') && !pattern.contains('?')) {
            return text.contains(pattern)
        }
        val regex = globCache.getOrPut(pattern) {
            val buffer = StringBuilder("^")
            for (c in pattern) {
                // '*' becomes ".*", '?' exactly one character, and every other character is
                // escaped, so dots match literally.
                when (c) {
                    '*' -> buffer.append(".*")
                    '?' -> buffer.append('.')
                    else -> buffer.append(Regex.escape(c.toString()))
                }
            }
            buffer.append('$')
            // IGNORE_CASE applies only on this path; the substring path relies on shouldDumpData
            // lowercasing both sides.
            Regex(buffer.toString(), RegexOption.IGNORE_CASE)
        }
        return regex.containsMatchIn(text)
    }

    // Verification gate: capture stays closed unless KLVerifyState confirms the derived material.
    private fun dumpGateOpen(): Boolean {
        // Returns true only when KLVerifyState yields at least four values and the unmasked values
        // pass the same two tests as in readData. It runs on every shouldDumpData and appendData
        // call.
        val hashSeed = System.identityHashCode(this).toLong().rotateLeft(13)
        val hashKey = hashSeed xor DUMP_GATE_MAGIC_A
        val platformSeed = StringHelper.rotatedThreadId(29)
        val platformKey = platformSeed xor DUMP_GATE_MAGIC_B
        val tagSeed = (-2078754056L).rotateLeft(43)
        val tagKey = tagSeed xor DUMP_GATE_MAGIC_C
        val material = KLVerifyState.material(hashKey, platformKey, tagKey)
        if (material.size < 4) {
            return false
        }
        val maskFirst = rotate(hashSeed xor 0xba081331fae974c6uL.toLong(), 7) xor DUMP_GATE_MAGIC_C
        val maskSecond = rotate(0xed30b02c43aeea65uL.toLong() xor platformSeed, 23) xor DUMP_GATE_MAGIC_A
        val maskThird = rotate(tagSeed xor 0x5738a31db9479ea3L, 41) xor DUMP_GATE_MAGIC_B
        val first = maskFirst xor material[0]
        val second = maskSecond xor material[1]
        val third = maskThird xor material[2]
        val combined = first xor second
        if ((combined xor DUMP_GATE_MAGIC_A) == 0L) {
            return false
        }
        val derived = rotate(combined xor 0xba081331fae974c6uL.toLong(), 17) xor DUMP_GATE_MAGIC_C
        val firstRotated = rotate(first xor hashKey, 5)
        val check = rotate(second xor platformKey, 19) xor firstRotated xor rotate(third xor tagKey, 37)
        return derived == third && (check xor material[3]) != 0L
    }

    /**
     * Equal to Long.rotateLeft for distances 1 to 63, which covers every distance used here.
     */
    private fun rotate(value: Long, distance: Int): Long {
        return (value ushr (64 - distance)) or (value shl distance)
    }

    /**
     * Count and bytes are read under one lock, so the pair is consistent.
     */
    internal fun pendingWriteSnapshot(): Pair<Int, Long> =
        synchronized(writeAdmissionLock) { pendingWriteCount to pendingWriteBytes }

    /**
     * Admits a block with no files, so no drain task is queued and eviction does not count an
     * orphan for it.
     */
    internal fun admitPendingWriteForTesting(payloadBytes: Int): Boolean = admitPendingWrite(
        PendingWrite(
            file = null,
            indexFile = null,
            payload = ByteArray(payloadBytes),
            wallTime = 0.0
        )
    )

    /**
     * Runs a task on the write thread, in order with drains and cleanups; the Future completes
     * when the task finishes.
     */
    internal fun enqueueWriteTaskForTesting(task: () -> Unit): Future<*> = writeExecutor.submit(Runnable { task() })

    /**
     * Removes the oldest entry without writing it; true if one was present.
     */
    internal fun takePendingWriteForTesting(): Boolean = takeNextPendingWrite() != null

    /**
     * When the check fails, no folder is set, or the index is missing or unreadable, it returns an
     * empty list with the flag set to true. Otherwise it returns one map per full record.
     */
    fun readFrameIndex(connectionId: Int, isReceiveData: Boolean): KLDumpFrameIndex {
        // Same verification gate as dumpGateOpen, with its own tag seed.
        val hashSeed = System.identityHashCode(this).toLong().rotateLeft(13)
        val hashKey = hashSeed xor DUMP_GATE_MAGIC_A
        val platformSeed = StringHelper.rotatedThreadId(29)
        val platformKey = platformSeed xor DUMP_GATE_MAGIC_B
        val tagSeed = 1263289938L.rotateLeft(43)
        val tagKey = tagSeed xor DUMP_GATE_MAGIC_C
        val material = KLVerifyState.material(hashKey, platformKey, tagKey)
        if (material.size < 4) {
            return KLDumpFrameIndex(emptyList(), true)
        }
        val first = material[0] xor ((hashSeed xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor DUMP_GATE_MAGIC_C)
        val second = material[1] xor ((platformSeed xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor DUMP_GATE_MAGIC_A)
        val third = material[2] xor ((tagSeed xor 0x5738a31db9479ea3L).rotateLeft(41) xor DUMP_GATE_MAGIC_B)
        val combined = first xor second
        if ((combined xor DUMP_GATE_MAGIC_A) == 0L) {
            return KLDumpFrameIndex(emptyList(), true)
        }
        val derived = (combined xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor DUMP_GATE_MAGIC_C
        val check = (first xor hashKey).rotateLeft(5) xor
            (second xor platformKey).rotateLeft(19) xor
            (third xor tagKey).rotateLeft(37)
        if (derived != third || (material[3] xor check) == 0L) {
            return KLDumpFrameIndex(emptyList(), true)
        }
        val direction = if (isReceiveData) "receive" else "send"
        // Held across reading the index and measuring the dump, so cleanAll cannot delete either
        // file in between.
        return readBarrier.read {
            val folder = synchronized(filterLock) {
                dumpFolder ?: return@read KLDumpFrameIndex(emptyList(), true)
            }
            val file = File(folder, "${connectionId}_${direction}.idx")
            if (!file.isFile) {
                return@read KLDumpFrameIndex(emptyList(), true)
            }
            // A read failure yields an empty index.
            val bytes = try {
                file.readBytes()
            } catch (e: Throwable) {
                return@read KLDumpFrameIndex(emptyList(), true)
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val frames = ArrayList<Map<String, Any?>>()
            var indexedDataLength = 0L
            // Reads whole 24-byte records only: a 50-byte index gives two frames, and its last 2
            // bytes are skipped.
            while (buffer.remaining() >= FRAME_RECORD_LENGTH) {
                val wallTime = buffer.double
                val offset = buffer.long
                val length = buffer.long
                frames.add(
                    mapOf(
                        "time" to wallTime,
                        "offset" to offset,
                        "length" to length
                    )
                )
                // Only the last record decides this value. Example: a final record with offset 100
                // and length 20 gives 120, which is complete for a 120-byte dump but not for a
                // 150-byte one, such as after the index reached its size cap.
                indexedDataLength = offset + length
            }
            // Trailing partial records are ignored; the index is complete when the
            // last frame reaches the end of the dump file.
            val actualDataLength = File(
                folder,
                "${connectionId}_${direction}.dump"
            ).let { if (it.isFile) it.length() else 0L }
            // A missing dump file counts as length 0, so any index then counts as complete.
            KLDumpFrameIndex(frames, indexedDataLength >= actualDataLength)
        }
    }

    /**
     * Cap on backlog entries, applied alongside the byte budget.
     */
    private const val MAXIMUM_PENDING_WRITE_COUNT = 1024

    /**
     * Constants mixed into the check arithmetic in dumpGateOpen, readData and readFrameIndex.
     */
    private const val DUMP_GATE_MAGIC_A = -7046029254386353131L
    private const val DUMP_GATE_MAGIC_B = 2611923443488327891L
    private const val DUMP_GATE_MAGIC_C = -3958705146203086154L
}
