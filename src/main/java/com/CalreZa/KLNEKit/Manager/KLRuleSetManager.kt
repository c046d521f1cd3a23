/*
 * Keeps the rule sets and rule providers that rules name by content key: it downloads or reads
 * each payload, converts provider formats to plain rule lines, stores a timestamped copy with an
 * optional SQLite or succinct index in the cache folder, and publishes it as a reference-counted
 * RuleSetCache that match() then searches. Loads and publishes run on a serial queue, downloads on
 * a small shared pool, and downloaded results hop back to the queue before they are published.
 * Scheduled work captures a generation number; cleanAll, invalidatePendingOperations and retire
 * advance it, and work from an older generation drops itself. Failed refreshes back off through a
 * retry scheduler, and stateLock guards the shared maps and sets.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Import.KLProviderPayloadConverter
import com.CalreZa.KLNEKit.Configurations.Import.KLYAMLLimits
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Utils.KLMappedRuleFileReader
import com.CalreZa.KLNEKit.Utils.KLRuleFileReader
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PushbackInputStream
import java.io.Reader
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CoderResult
import java.nio.charset.CodingErrorAction
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min

/**
 * folderPath is the cache folder. ruleFileDownloader fills a given file from a URL for plain
 * remote rule sets. textDownloader, when set, returns a provider payload as text, but a download
 * routed through a policy takes precedence over it. localFileBaseFolder resolves relative
 * file-provider paths. onRuleSetUpdated runs after each successful publish, and any exception it
 * throws is swallowed.
 */
class KLRuleSetManager(
    private val folderPath: String,
    @Volatile private var preloadRuleSetRules: Boolean,
    private val onRuleSetUpdated: () -> Unit,
    private val ruleFileDownloader: (String, File) -> Unit = Companion::downloadRuleFile,
    private val textDownloader: ((String) -> String)? = null,
    private val localFileBaseFolder: String? = null,
) {
    /**
     * None means nothing is published for the key. Stale means a copy exists but is older than the
     * allowed age. Fresh means it is within that age, or that the age limit is zero or negative.
     */
    enum class CacheState {
        None,
        Stale,
        Fresh,
    }

    /**
     * A null file means the download failed. exceededCeiling separates a size-limit failure so
     * that the error can name the limit.
     */
    class DownloadedPayload(val file: File?, val exceededCeiling: Boolean)
    /**
     * Once set it is never cleared: currentGeneration then returns null and every generation check
     * fails.
     */
    private var retired: Boolean = false
    /**
     * Loads, publishes and retries run here one at a time, so publishing for a key never overlaps
     * itself.
     */
    private val ruleSetQueue = KLSerialQueue("KLRuleSetManager")

    // Mutable state touched from both the serial queue and concurrent download callbacks.
    private val stateLock = Object()

    /**
     * The published cache for each content key; publishCache is the only place that adds entries.
     */
    private val ruleCaches = mutableMapOf<String, RuleSetCache>()
    /**
     * Keys with a load queued by addRuleSet. A second add for the same key returns early while the
     * key is present.
     */
    private val processingRules = mutableSetOf<String>()
    /**
     * Keys with a refresh queued by enqueueRefresh; removed by releaseUpdatingRuleEntry when the
     * refresh completes.
     */
    private val updatingRules = mutableSetOf<String>()

    /** Provider-backed rules keyed by rule content. */
    private val providerSources = mutableMapOf<String, Pair<KLRuleProvider, ProviderSnapshot>>()

    /**
     * Consecutive failed refreshes per key. A successful publish removes the entry, and a
     * generation change clears the map. While a count is present, scheduleUpdateIfNeeded leaves
     * the key to the retry scheduler.
     */
    private val refreshFailures = mutableMapOf<String, Int>()

    /** Domain rules cached under their [hotRuleKey]. */
    private val hotRuleCache = HotRuleCache()

    /** Queued work only runs while the generation it was scheduled in is still current. */
    private var generation: Long = 1

    /**
     * Raised before each pool download and lowered by continueOnQueue; awaitIdleForTesting waits
     * for it to reach zero.
     */
    private val outstandingDownloads: AtomicInteger = AtomicInteger()

    /**
     * The cache folder must exist before any download is moved into it or listed by
     * loadLocalCache.
     */
    init {
        File(folderPath).mkdirs()
        KLRuleCachePathRegistry.prepareFolderIfNeeded(folderPath)
    }

    // == 公共方法 == //

    /**
     * Registers a remote ruleset and updates its cache when needed.
     */
    fun addRuleSet(rule: KLRule, background: Boolean = false) {
        if (!isRemoteRule(rule)) return
        val ruleCopy = rule.copy()
        val contentKey = ruleCopy.content ?: return
        // Captured once. Every later step of this load compares against it, so a cleanAll in
        // between turns the rest of the work into a no-op.
        val scheduledGeneration = currentGeneration() ?: return
        // The content serves as both the cache key and the log id, and the rule's update interval
        // serves as the maximum age. A copy left by an earlier run is published first, if one
        // exists.
        val cacheState =
            restoreCache(
                ruleCopy,
                contentKey,
                ruleCopy.type == KLRuleType.DomainSet,
                contentKey,
                ruleCopy.updateInterval.toLong(),
                scheduledGeneration,
            )
        // A fresh cache is only refetched when the caller forces it.
        if (cacheState == CacheState.Fresh && !background) return
        // processingRules keeps two adds of the same key from queueing two downloads; the second
        // add returns here.
        synchronized(stateLock) {
            if (!isGenerationCurrentLocked(scheduledGeneration)) return
            if (!processingRules.add(contentKey)) return
        }
        ruleSetQueue.dispatch {
            // The key is removed only if the generation has not changed, because cleanAll and
            // invalidatePendingOperations clear the set and a newer load may already hold the same
            // key.
            val completion = Completion {
                synchronized(stateLock) {
                    if (generation == scheduledGeneration) processingRules.remove(contentKey)
                }
            }
            // started is true only when downloadRuleSet handed the completion to its download
            // task. background is passed as forced, so a background add downloads even when the
            // cache is Fresh.
            val started =
                try {
                    isGenerationCurrent(scheduledGeneration) &&
                        downloadRuleSet(ruleCopy, scheduledGeneration, completion, background)
                } catch (error: Throwable) {
                    // The key is released before the error is rethrown, so a failed dispatch does
                    // not block later adds for the key.
                    completion.complete()
                    throw error
                }
            if (!started) completion.complete()
        }
    }

    /**
     * Registers a provider-backed ruleset and updates its payload and cache when needed.
     */
    fun addRuleSet(
        rule: KLRule,
        provider: KLRuleProvider,
        registry: Map<String, KLRuleProvider> = emptyMap(),
        background: Boolean = false,
    ) {
        // Providers are keyed by the rule's content as well, so providerSources and ruleCaches
        // share the same key.
        val contentKey = rule.content ?: return
        val scheduledGeneration = currentGeneration() ?: return
        val ruleCopy = rule.copy()
        // Records the provider's settings at this moment, with rules copied by toList. Queued
        // loads and retries read the snapshot instead of the live provider.
        val complete =
            ProviderSnapshot(
                name = provider.name,
                type = provider.type,
                behavior = provider.behavior,
                format = provider.format,
                path = provider.path,
                url = provider.url,
                rules = provider.rules.toList(),
                interval = provider.interval,
                registry = registry,
                downloadPolicy = provider.downloadPolicy,
            )
        // Registered only while the generation is current. enqueueRefresh and
        // scheduleUpdateIfNeeded look providers up here to choose a provider load over a plain
        // download.
        synchronized(stateLock) {
            if (isGenerationCurrentLocked(scheduledGeneration)) {
                providerSources[contentKey] = Pair(provider, complete)
            }
        }
        // File and inline providers are processed at once on the caller's thread, without the
        // processingRules guard, and background is passed as isRefresh.
        if (isLocalProvider(complete)) {
            processProvider(
                ruleCopy,
                provider,
                complete,
                contentKey,
                scheduledGeneration,
                background,
            )
            return
        }
        // Remote providers use the provider name as the log id. The rule's interval is used when
        // it is positive, otherwise the provider's.
        val cacheState =
            restoreCache(
                ruleCopy,
                contentKey,
                providerIsDomainSet(complete),
                complete.name,
                intervalOfProviderSet(ruleCopy.updateInterval, complete.interval),
                scheduledGeneration,
            )
        // A restored copy, fresh or stale, marks the provider as updated at the copy's time,
        // truncated to whole seconds; for example, 12.9 becomes 12.
        if (cacheState != CacheState.None) {
            val cacheTimestamp =
                synchronized(stateLock) { ruleCaches[contentKey]?.timestamp } ?: 0.0
            commitProvider(provider, scheduledGeneration) {
                provider.lastUpdated = cacheTimestamp.toLong()
                provider.lastError = ""
            }
        }
        if (cacheState == CacheState.Fresh && !background) return
        // Same per-key guard as the remote add, checked together with the generation under one
        // lock.
        val canRefresh =
            synchronized(stateLock) {
                isGenerationCurrentLocked(scheduledGeneration) && processingRules.add(contentKey)
            }
        if (!canRefresh) return
        ruleSetQueue.dispatch {
            val completion = Completion {
                synchronized(stateLock) {
                    if (generation == scheduledGeneration) processingRules.remove(contentKey)
                }
            }
            val started =
                try {
                    // processProvider returns true only when it started an asynchronous download
                    // that now owns the completion; otherwise the completion is finished just
                    // below.
                    isGenerationCurrent(scheduledGeneration) &&
                        processProvider(
                            ruleCopy,
                            provider,
                            complete,
                            contentKey,
                            scheduledGeneration,
                            background,
                            completion,
                        )
                } catch (error: Throwable) {
                    completion.complete()
                    throw error
                }
            if (!started) completion.complete()
        }
    }

    // == 私有方法 == //

    private fun payloadLooksNative(payload: String): Boolean {
        return payloadLooksNative(payload.lineSequence())
    }

    /**
     * Counts non-comment lines and rejects YAML shapes. For example, "# c" followed by "DOMAIN,a"
     * gives 1 and true; a "payload:" line or a "- " entry gives false at once; only comments or
     * blank lines give false.
     */
    private fun payloadLooksNative(lines: Sequence<String>): Boolean {
        var ruleLines = 0
        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("//") || trimmed.startsWith(";")) {
                continue
            }
            // YAML list entries or a payload: key mean the payload is not in native line format.
            if (trimmed.startsWith("- ") || trimmed.startsWith("-\t")) return false
            if (trimmed.lowercase(Locale.ROOT).startsWith("payload:")) return false
            ruleLines++
        }
        return ruleLines > 0
    }

    /**
     * A returned cache has its reader count raised, and the caller must call release(). Returns
     * null when no cache is published or the cache is already retired.
     */
    private fun acquireCurrentCache(contentKey: String): RuleSetCache? {
        synchronized(stateLock) {
            val cache = ruleCaches[contentKey]
            return if (
                cache != null &&
                    cache.acquire()
            )
                cache
            else null
        }
    }

    // Requires that caller holds stateLock. Skips 0 when the counter wraps around.
    private fun advanceGenerationLocked() {
        // Example: previous -1 would give 0, so the value becomes 1 instead; any other previous
        // value simply gains 1.
        val previous = generation
        generation = previous + 1L
        if (generation == 0L) {
            generation = previous + 2L
        }
        // The counts belong to the old generation. Clearing them also makes pending retryRefresh
        // calls, which compare their attempt number with the map, do nothing.
        refreshFailures.clear()
    }

    private fun buildRuleFromLine(line: String, rule: KLRule, isDomainSet: Boolean): KLRule? {
        if (isDomainSet) {
            return KLRule.fromDomainSetLine(line, rule.direction)
        }
        return KLRule.fromRuleSetLine(line, rule.direction)
    }

    private fun cacheForFile(
        contentKey: String,
        file: File,
        isDomainSet: Boolean,
        name: String,
        timestamp: Double,
        interval: Long,
        entryCount: Long? = null,
    ): RuleSetCache {
        // A domain set whose file is a succinct index is itself the lookup structure, so its lines
        // are never preloaded.
        val isIndexFile = isDomainSet && KLSuccinctDomainIndex.isIndexPath(file.name)
        val lines: List<String>? =
            if (preloadRuleSetRules && !isIndexFile) {
                if (isDomainSet) {
                    // A domain set with a SQLite index beside it answers from the index, so its
                    // lines are not preloaded either.
                    val indexPath = domainSetIndexPath(file.canonicalPath)
                    if (File(indexPath).exists()) null else readRuleLines(file)
                } else {
                    readRuleLines(file)
                }
            } else {
                null
            }
        // Domain sets carry no field mask. Rule sets are scanned for the session fields their
        // rules depend on and for whether any rule needs a resolved address.
        val payloadFields =
            if (isDomainSet) {
                Pair(0, false)
            } else {
                ruleSetPayloadFieldsForFile(file.canonicalPath)
            }
        val payloadFieldCount = payloadFields.first
        val hasPayloadField = payloadFields.second
        val canonicalPath = file.canonicalPath
        // These paths are derived whether or not the index files exist; RuleSetCache checks for
        // the file before opening it.
        val domainIndexPath = if (isDomainSet && !isIndexFile) domainSetIndexPath(file.canonicalPath) else null
        val ruleIndexPath = if (!isDomainSet) ruleSetIndexPath(file.canonicalPath) else null
        val ruleCount =
            if (isIndexFile) {
                // Index files report their entry count; clamp it to the Int range.
                val count = entryCount ?: KLSuccinctDomainIndex.probe(file.canonicalPath).entryCount ?: 0L
                (if (count > Int.MAX_VALUE.toLong()) Int.MAX_VALUE.toLong() else count).toInt()
            } else {
                // Example for an index file: an entry count of 3,000,000,000 is reported as
                // Int.MAX_VALUE. Other sets count the preloaded lines, or else scan the file with
                // countRuleLines.
                lines?.size ?: countRuleLines(file)
            }
        // Arguments map onto RuleSetCache by position: name becomes source, the interval argument
        // (callers here pass the current generation) becomes generation, the field mask becomes
        // cacheKeyFieldMask, and the needs-address flag becomes waitsForAddress.
        return RuleSetCache(
            contentKey,
            canonicalPath,
            lines,
            isDomainSet,
            name,
            timestamp,
            interval,
            domainIndexPath,
            payloadFieldCount,
            ruleCount,
            hasPayloadField,
            ruleIndexPath,
        )
    }

    /**
     * Only Domain and DomainSuffix matches are remembered, keyed by file, direction and host, so a
     * repeated lookup for the same host skips the scan.
     */
    private fun cacheHotRule(rule: KLRule, lookupRule: KLRule, cache: RuleSetCache, contentKey: String?) {
        if (rule.type == KLRuleType.Domain || rule.type == KLRuleType.DomainSuffix) {
            val hotKey = hotRuleKey(cache, lookupRule, contentKey) ?: return
            synchronized(stateLock) {
                // Stored only while this exact cache is still published, so a match that finishes
                // after a republish does not add an entry for a replaced file.
                if (ruleCaches[cache.contentKey] === cache) {
                    hotRuleCache[hotKey] = rule.copy()
                }
            }
        }
    }

    // Reads the timestamp from a "<key>_<timestamp>..." cache file name.
    private fun cacheTimestamp(fileName: String, key: String): Double? {
        // Example: key "ab" and name "ab_12.500000_token" give 12.5. Without a second underscore
        // the whole rest is parsed, so "ab_12.5" also gives 12.5. A non-number, or a value of zero
        // or less, gives null.
        val prefix = "${key}_"
        if (fileName.startsWith(prefix)) {
            val rest = fileName.removePrefix(prefix)
            val timestamp = rest.substringBefore('_', rest).toDoubleOrNull()
            if (timestamp != null && timestamp > 0.0) {
                return timestamp
            }
        }
        return null
    }

    /**
     * Applies provider updates under stateLock only while the generation is current, so a stale
     * load never overwrites the fields set by a newer one. Returns whether the commit ran.
     */
    private fun commitProvider(provider: KLRuleProvider, scheduledGeneration: Long, commit: () -> Unit): Boolean {
        return synchronized(stateLock) {
            if (!isGenerationCurrentLocked(scheduledGeneration)) {
                false
            } else {
                commit()
                true
            }
        }
    }

    /**
     * Balances the increment made before the pool task: the counter drops at once, and the file is
     * deleted, when the generation is stale; otherwise it drops after block finishes on the queue,
     * even if block throws.
     */
    private fun continueOnQueue(scheduledGeneration: Long, file: File?, block: () -> Unit) {
        if (!isGenerationCurrent(scheduledGeneration)) {
            file?.delete()
            outstandingDownloads.decrementAndGet()
            return
        }
        ruleSetQueue.dispatch {
            try {
                block()
            } finally {
                outstandingDownloads.decrementAndGet()
            }
        }
    }

    /**
     * With no errors, the converted lines pass through. With errors, the lines are dropped and the
     * error joins the messages, so ["a", "b"] becomes "a; b".
     */
    private fun conversionOf(payload: KLProviderPayloadConverter.RuleProviderPayload): ProviderConversion {
        if (payload.errors.isEmpty()) {
            return ProviderConversion(payload.convertedLines, payload.warnings, payload.errors)
        }
        return ProviderConversion(
            warnings = payload.warnings,
            errors = payload.errors,
            error = payload.errors.joinToString("; "),
        )
    }

    /**
     * stage is true for formats that are already rule lines: the payload is only validated as
     * UTF-8 and copied. Otherwise it is converted by convertProviderFile.
     */
    private fun conversionOfDownloadedPayload(
        payload: DownloadedPayload,
        snapshot: ProviderSnapshot,
        stage: Boolean,
    ): ProviderConversion {
        // The size check in downloadProviderPayload already deleted the oversized file, so only
        // the error message remains to build.
        if (payload.exceededCeiling) {
            return ProviderConversion(error = payloadCeilingError(ruleProviderMaximumPayloadSize()))
        }
        val file = payload.file ?: return ProviderConversion(error = "rule provider download failed")
        try {
            if (stage) {
                return stageDownloadedProviderPayload(file, snapshot)
            }
            // An empty download counts as a failure, not as a provider with no rules.
            if (file.length() == 0L) {
                return ProviderConversion(error = "rule provider download failed")
            }
            return convertProviderFile(snapshot, file, "rule provider download failed")
        } finally {
            // The downloaded file is removed in every case; a staged or converted result lives in
            // its own temporary file.
            file.delete()
        }
    }

    companion object {
        /**
         * Sidecar suffix appended to a published file path for its SQLite domain index;
         * domainSetIndexPath builds the same name.
         */
        private const val DOMAIN_INDEX_SUFFIX = ".domainset.sqlite"

        private const val DOWNLOAD_CHUNK_BYTES = 65536

        /**
         * 268435456 bytes is 256 MiB, the default provider payload ceiling when no override is
         * set.
         */
        private const val PROVIDER_PAYLOAD_MAXIMUM_BYTES = 268435456L

        /**
         * Lowest retry delay in seconds, unless a test override is set.
         */
        private const val RETRY_FLOOR_SECONDS = 10.0
        private const val RULE_SET_INDEX_SUFFIX = ".ruleset.sqlite"
        private const val SOURCE_INFO_SUFFIX = ".source"

        /**
         * 262144 bytes is 256 KiB. A domain set larger than this whose index build fails is not
         * published unless rules are preloaded.
         */
        private const val UNINDEXED_PAYLOAD_LIMIT_BYTES = 262144L

        private const val WRITE_BUFFER_BYTES = 65536
        /**
         * The three-byte UTF-8 byte order mark that stageProviderPayload strips when it is the
         * exact first bytes.
         */
        private val UTF8_BOM = byteArrayOf(-17, -69, -65)

        /**
         * -1 means no override. Any value of zero or more replaces the default, and zero turns the
         * ceiling off, because every check requires a ceiling above zero.
         */
        @Volatile
        private var providerPayloadCeilingOverride: Long = -1L

        /**
         * -1 means no override; 0 removes the floor from ruleSetRefreshRetryDelaySeconds.
         */
        @Volatile
        private var retryFloorOverrideSeconds: Double = -1.0

        /**
         * Two concurrent downloads on Android, four elsewhere.
         */
        private val DOWNLOAD_CONCURRENCY = if (isAndroidRuntime()) 2 else 4

        /**
         * Held in the companion, so every manager in the process shares this pool.
         */
        private val downloadPool by lazy { Executors.newFixedThreadPool(DOWNLOAD_CONCURRENCY) }

        /**
         * One daemon thread, so pending retries do not keep the JVM alive.
         */
        private val retryScheduler by lazy {
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable).apply { isDaemon = true }
            }
        }

        /**
         * The default ruleFileDownloader. The delete in finally clears the temporary file when the
         * move fails; after a successful move it finds nothing to delete.
         */
        private fun downloadRuleFile(url: String, destination: File) {
            val temporary = downloadRuleSetFile(url)
            try {
                Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING)
            } finally {
                temporary.delete()
            }
        }

        /**
         * A null path from KLUtils.downloadContentFile is turned into an IOException, so callers
         * see one failure type.
         */
        @Throws(IOException::class, InterruptedException::class)
        private fun downloadRuleSetFile(url: String): File {
            val path = KLUtils.downloadContentFile(url) ?: throw IOException("download failed")
            return File(path)
        }

        /**
         * Any read or decoding failure counts as no reference.
         */
        private fun fileHasNestedRuleSetReference(file: File): Boolean {
            return runCatching {
                file.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    containsNestedRuleSetReference(lines.asIterable())
                }
            }.getOrDefault(false)
        }

        /**
         * Cheap first-character filter before trimming and uppercasing. Example: "  rule-set,a"
         * passes and matches; "RULE-SET" without a comma has 8 characters and is skipped by the
         * length test.
         */
        internal fun containsNestedRuleSetReference(lines: Iterable<String>): Boolean =
            lines.any { line ->
                line.length >= 9 &&
                    (
                        line[0] == 'R' || line[0] == 'r' ||
                            line[0] == 'D' || line[0] == 'd' ||
                            line[0] == ' ' || line[0] == '\t'
                        ) &&
                    line.trim().uppercase(Locale.ROOT).let {
                        it.startsWith("RULE-SET,") ||
                            it.startsWith("DOMAIN-SET,")
                    }
            }

        /**
         * True when at least one line is neither blank nor a # or // comment; read failures give
         * false.
         */
        private fun fileHasRuleLine(file: File): Boolean {
            return runCatching {
                file.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    lines.any { line: String ->
                        line.isNotBlank() && line.trim().let {
                            !it.startsWith('#') && !it.startsWith("//")
                        }
                    }
                }
            }.getOrDefault(false)
        }

        /**
         * Decodes strictly, so malformed UTF-8 raises a CharacterCodingException while reading
         * instead of turning into replacement characters. The reader is closed if the BOM check
         * itself fails.
         */
        private fun providerPayloadReader(file: File): Reader {
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val reader = BufferedReader(InputStreamReader(file.inputStream().buffered(65_536), decoder), 65_536)
            // Skip a leading byte order mark.
            try {
                reader.mark(1)
                if (reader.read() != '\uFEFF'.code) reader.reset()
            } catch (error: Throwable) {
                reader.close()
                throw error
            }
            return reader
        }

        /**
         * In-memory counterpart of the strict reader: invalid UTF-8 throws instead of being
         * replaced.
         */
        @Throws(CharacterCodingException::class)
        internal fun decodeProviderPayload(bytes: ByteArray): String =
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()

        /**
         * Copies the input to destination while checking that it is valid UTF-8 and no longer than
         * maximum bytes, counting a stripped BOM. A maximum of zero or less disables the limit. On
         * an exception, the partial destination is left for the caller to delete.
         */
        @Throws(IOException::class)
        internal fun stageProviderPayload(input: InputStream, destination: File, maximum: Long) {
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            // Both buffers hold eight more than a chunk, so a full chunk plus the unfinished bytes
            // of a sequence carried over from the last chunk always fit.
            val pending = ByteBuffer.allocate(65_544)
            val decoded = CharBuffer.allocate(65_544)
            val buffer = ByteArray(DOWNLOAD_CHUNK_BYTES)
            val input = PushbackInputStream(input, UTF8_BOM.size)

            // Strip only an exact leading UTF-8 BOM; any other prefix is pushed back untouched.
            var count = 0
            // Reads up to three bytes, looping because read may return fewer. A two-byte input
            // ends with count 2, is not a BOM, and is pushed back whole.
            while (count < UTF8_BOM.size) {
                val read = input.read(buffer, count, UTF8_BOM.size - count)
                if (read < 0) break
                count += read
            }
            val hasBom = count == UTF8_BOM.size && (0 until count).all { buffer[it] == UTF8_BOM[it] }
            if (!hasBom) input.unread(buffer, 0, count)
            // BOM bytes count toward the limit, so a ceiling of 10 rejects a BOM plus 8 bytes (11
            // bytes in total).
            var written = if (hasBom) count.toLong() else 0L

            destination.outputStream().buffered(65_536).use { output ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    written += read.toLong()
                    // Example: with maximum 10, chunks of 6 and 5 bytes reach 11 and throw before
                    // the second chunk is written.
                    if (maximum > 0L && written > maximum) {
                        throw KLRuleProviderPayloadTooLargeException(maximum)
                    }
                    output.write(buffer, 0, read)
                    // Validate UTF-8 while streaming; an incomplete trailing sequence stays pending.
                    pending.put(buffer, 0, read)
                    pending.flip()
                    var result: CoderResult
                    // The decoded characters are discarded, since only validity matters; the loop
                    // repeats while the character buffer fills before the byte buffer is used up.
                    do {
                        decoded.clear()
                        result = decoder.decode(pending, decoded, false)
                        if (result.isError) result.throwException()
                    } while (result.isOverflow)
                    // compact keeps the bytes of a sequence split across chunks at the front for
                    // the next chunk.
                    pending.compact()
                }
                pending.flip()
                decoded.clear()
                // endOfInput true makes a sequence truncated at the very end an error; flush then
                // reports any state the decoder still holds.
                val result = decoder.decode(pending, decoded, true)
                if (result.isError) result.throwException()
                val flushed = decoder.flush(decoded)
                if (flushed.isError) flushed.throwException()
            }
        }

        internal fun setRuleProviderMaximumPayloadSizeForTesting(value: Long) {
            providerPayloadCeilingOverride = value
        }

        /**
         * Returns the override when it is zero or more, otherwise 268435456.
         */
        internal fun ruleProviderMaximumPayloadSize(): Long =
            providerPayloadCeilingOverride.takeIf { it >= 0L } ?: PROVIDER_PAYLOAD_MAXIMUM_BYTES

        /**
         * A plain file counts, as does an index path whose sibling, the path without its last five
         * characters, is a file.
         */
        internal fun localDomainSetSourceExists(path: String): Boolean =
            File(path).isFile ||
                (KLSuccinctDomainIndex.isIndexPath(path) &&
                    File(path.dropLast(5)).isFile)

        /** Path of the source-info file kept beside a rule-set file. */
        private fun sourceInfoPath(setPath: String): String = "$setPath.source"

        /**
         * Example with no refresh interval: attempt 1 gives 30 s, 3 gives 120 s, and 8 or more
         * give 30·128 = 3840, capped at 3600. A positive interval caps the delay further, so 60
         * gives at most 60 s. The floor, 10 s by default, applies last.
         */
        internal fun ruleSetRefreshRetryDelaySeconds(attempt: Int, refreshInterval: Long): Double {
            val exponent = if (attempt > 1) min(attempt - 1, 7) else 0
            val base = min(30.0 * (1 shl exponent), 3_600.0)
            val bounded = if (refreshInterval > 0L) min(base, refreshInterval.toDouble()) else base
            return max(bounded, retryFloorOverrideSeconds.takeIf { it >= 0.0 } ?: RETRY_FLOOR_SECONDS)
        }

        internal fun setRuleSetRefreshRetryFloorForTesting(value: Double) {
            retryFloorOverrideSeconds = value
        }

        internal fun resolvedLocalDomainSetPath(
            raw: String,
            baseDirectory: String? = null
        ): String? {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return null
            val fileURI = trimmed.lowercase(Locale.ROOT).startsWith("file://")
            var resolved = if (fileURI) {
                runCatching {
                    URLDecoder.decode(
                        trimmed.substring("file://".length).replace("+", "%2B"),
                        "UTF-8"
                    )
                }.getOrDefault(trimmed.substring("file://".length))
            } else {
                trimmed
            }
            // "~/r.txt" becomes the user.home value followed by "/r.txt"; an empty user.home
            // yields null.
            if (resolved == "~" || resolved.startsWith("~/")) {
                val home = System.getProperty("user.home").orEmpty()
                if (home.isEmpty()) return null
                resolved = home + resolved.substring(1)
            }
            return when {
                File(resolved).isAbsolute -> resolved
                // Example: "rules/../x.txt" with base "/cfg" normalizes to "/cfg/x.txt".
                !baseDirectory.isNullOrEmpty() ->
                    File(baseDirectory, resolved).toPath().normalize().toString()
                else -> null
            }
        }

        /**
         * These formats are already one rule per line, so the raw bytes can be staged after
         * validation without conversion.
         */
        internal fun providerFormatCanStream(format: String?): Boolean =
            when (format?.lowercase(Locale.ROOT)) {
                "native", "surge" -> true
                else -> false
            }

        internal fun isAndroidRuntime(): Boolean {
            val runtime = System.getProperty("java.runtime.name").orEmpty()
                .lowercase(Locale.ROOT)
            val vm = System.getProperty("java.vm.name").orEmpty()
                .lowercase(Locale.ROOT)
            // Plain substring tests on the lowercased runtime and VM names.
            return "android" in runtime || "dalvik" in vm || "art" in vm
        }
    }

    private fun convertProviderFile(
        snapshot: ProviderSnapshot, source: File, targetName: String
    ): ProviderConversion {
        val formatName = snapshot.format.lowercase()
        // Each attempt reopens the source, because each converter consumes its own reader; a
        // decoding error in any attempt reaches the catch below.
        val open: () -> Reader = { providerPayloadReader(source) }
        // One temporary file is reused: each writeProviderFile call truncates and rewrites it, and
        // only the attempt that succeeds keeps it.
        val temp = Files.createTempFile("klrule-provider-", ".tmp").toFile()
        // Tries the declared sing-box source format, then a sniffed sing-box JSON payload,
        // then mihomo YAML, and finally a plain native rule list.
        try {
            if (isSingBoxSourceFormat(formatName)) {
                val sourceResult = writeProviderFile(temp) {
                    convertSingBoxSourceCopy(open, snapshot, it)
                }
                return stageProviderFile(temp, sourceResult)
            }
            // The JSON sniff looks only at the first non-whitespace character. A sniffed payload
            // that fails to convert falls through to the YAML attempt.
            if (fileStartsWithJsonObject(source)) {
                val jsonResult = writeProviderFile(temp) { convertSingBoxSource(open, snapshot, it) }
                if (jsonResult.errors.isEmpty()) {
                    KLLogNotify {
                        "rule provider ${snapshot.name}: payload is a sing-box source rule set"
                    }
                    return stageProviderFile(
                        temp, jsonResult,
                        listOf("payload is a sing-box source rule set; read as format=sing-box-source") + jsonResult.warnings
                    )
                }
            }
            val mihomoResult = writeProviderFile(temp) { convertMihomoYaml(open, snapshot, it) }
            if (mihomoResult.errors.isEmpty()) return stageProviderFile(temp, mihomoResult)
            // Checked only after YAML failed, so a payload that starts with "- " or "payload:"
            // keeps its YAML errors.
            val nativeLooking = open().use { resource ->
                payloadLooksNative(
                    (if (resource is BufferedReader) resource else BufferedReader(resource)).lineSequence()
                )
            }
            if (nativeLooking) {
                KLLogNotify {
                    "rule provider ${snapshot.name}: payload is not mihomo YAML, reading it as a native rule list"
                }
                // readNativeRuleList reports no errors, so the staged native lines are returned as
                // converted, with only the warning.
                writeProviderFile(temp) {
                    readNativeRuleList(open, this, it)
                }
                return ProviderConversion(
                    warnings = listOf("payload is not mihomo YAML; read as a native rule list"),
                    stagedFile = temp,
                    converted = true
                )
            }
            return stageProviderFile(temp, mihomoResult)
        } catch (e: Exception) {
            // Any exception, including invalid UTF-8 from the strict reader, removes the staged
            // file and reports targetName as the error text.
            temp.delete()
            KLLogWarning {
                "rule provider ${snapshot.name}: conversion failed: ${e.message}"
            }
            return ProviderConversion(error = targetName)
        }
    }

    private fun convertSingBoxSource(
        open: () -> Reader, snapshot: ProviderSnapshot, sink: (String) -> Unit
    ) = KLProviderPayloadConverter.convertSingBoxRuleSetSourceJSON(open, snapshot.name, sink)

    private fun convertSingBoxSourceCopy(
        open: () -> Reader, snapshot: ProviderSnapshot, sink: (String) -> Unit
    ) = KLProviderPayloadConverter.convertSingBoxRuleSetSourceJSON(open, snapshot.name, sink)

    /**
     * Parses with the provider's behavior and name under the ProviderPayload YAML limits, passing
     * each converted line to sink.
     */
    private fun convertMihomoYaml(
        open: () -> Reader, snapshot: ProviderSnapshot, sink: (String) -> Unit
    ) = KLProviderPayloadConverter.convertMihomoRuleProviderYAML(
        open,
        snapshot.behavior,
        snapshot.name,
        KLYAMLLimits.ProviderPayload,
        sink
    )

    /**
     * Passes every non-blank line that is not a # or // comment, trimmed, to sink, and returns a
     * payload with no lines, warnings or errors, so the caller treats it as success.
     */
    private fun readNativeRuleList(
        open: () -> Reader, manager: KLRuleSetManager, sink: (String) -> Unit
    ): KLProviderPayloadConverter.RuleProviderPayload {
        open().use { resource ->
            val reader = if (resource is BufferedReader) resource else BufferedReader(resource)
            reader.lineSequence().forEach { line ->
                manager.normalizedRuleLine(line)?.let(sink)
            }
        }
        return KLProviderPayloadConverter.RuleProviderPayload(emptyList(), emptyList(), emptyList())
    }

    /**
     * Opens destination for writing, which truncates it, and gives body a sink that writes each
     * line followed by a newline; the writer is closed on return or on exception.
     */
    private fun writeProviderFile(
        destination: File,
        body: (sink: (String) -> Unit) -> KLProviderPayloadConverter.RuleProviderPayload
    ): KLProviderPayloadConverter.RuleProviderPayload =
        destination.bufferedWriter(charset = Charsets.UTF_8, bufferSize = WRITE_BUFFER_BYTES).use { writer ->
            body { writer.writeProviderLine(it) }
        }

    /**
     * On success, the staged file is kept and the warnings given here are used, which lets a
     * caller prepend a format note. On errors, the file is deleted and the payload's own warnings
     * are kept.
     */
    private fun stageProviderFile(
        staged: File,
        result: KLProviderPayloadConverter.RuleProviderPayload,
        warnings: List<String> = result.warnings
    ): ProviderConversion {
        if (result.errors.isEmpty()) {
            return ProviderConversion(
                warnings = warnings,
                errors = result.errors,
                stagedFile = staged,
                converted = true
            )
        }

        staged.delete()
        return ProviderConversion(
            warnings = result.warnings,
            errors = result.errors,
            error = result.errors.joinToString("; ")
        )
    }

    private fun BufferedWriter.writeProviderLine(line: String) {
        write(line)
        write("\n")
    }

    /**
     * Counts the lines normalizedRuleLine accepts; a read failure counts as zero rules.
     */
    private fun countRuleLines(file: File): Int = runCatching {
        file.useLines { lines ->
            lines.count { normalizedRuleLine(it) != null }
        }
    }.getOrDefault(0)

    // Requires that caller holds stateLock.
    private fun isGenerationCurrentLocked(scheduledGeneration: Long): Boolean =
        !retired && generation == scheduledGeneration

    /**
     * Acquires stateLock itself; code that already holds the lock uses the Locked form.
     */
    private fun isGenerationCurrent(scheduledGeneration: Long): Boolean =
        synchronized(stateLock) { isGenerationCurrentLocked(scheduledGeneration) }

    /** A RULE-SET or DOMAIN-SET whose content is an http(s) URL. */
    private fun isRemoteRule(rule: KLRule): Boolean {
        val content = rule.content ?: return false
        return content.startsWith("http://") || content.startsWith("https://")
    }

    /** File and inline providers: no download, their source is read on each load. */
    private fun isLocalProvider(snapshot: ProviderSnapshot): Boolean =
        snapshot.type.lowercase(Locale.ROOT) == "file" || snapshot.type.lowercase(Locale.ROOT) == "inline"

    /** The rule's update-interval when it gives one, else the provider's; negative disables refresh. */
    private fun intervalOfProviderSet(ruleInterval: Int, providerInterval: Long): Long =
        if (ruleInterval > 0) ruleInterval.toLong() else providerInterval

    private fun isSingBoxSourceFormat(format: String): Boolean =
        when (format.lowercase(Locale.ROOT)) {
            "sing-box-source", "singbox-source", "sing-box", "singbox" -> true
            else -> false
        }

    /** A sing-box binary rule set, named by its format or by a .srs URL or path. */
    private fun isBinarySingBoxRuleSet(snapshot: ProviderSnapshot): Boolean {
        // Example: format "SRS" lowercases to "srs" and matches. Otherwise, the http URL, or the
        // path for other types, is stripped of its ? and # parts, so "geo.srs?x=1" counts as
        // binary.
        val format = snapshot.format.lowercase(Locale.ROOT)
        if (format == "binary" || format == "sing-box-binary" || format == "srs") return true
        val location = (if (snapshot.type.lowercase(Locale.ROOT) == "http") snapshot.url else snapshot.path).orEmpty()
        return location.substringBefore('?').substringBefore('#').lowercase(Locale.ROOT).endsWith(".srs")
    }

    /**
     * Looks at up to the first 4096 characters. A payload that is whitespace for that whole span,
     * or that cannot be read or decoded, gives false.
     */
    private fun fileStartsWithJsonObject(file: File): Boolean = runCatching {
        providerPayloadReader(file).use { reader ->
            val buffer = CharArray(4096)
            val count = reader.read(buffer)
            count > 0 && startsWithJsonObject(String(buffer, 0, count))
        }
    }.getOrDefault(false)

    /**
     * Publishes the newest copy of the set left in the cache folder by an earlier run, when none is
     * published yet; its age is judged afterwards by publishedCacheState.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun loadLocalCache(
        rule: KLRule,
        outbound: String,
        shouldCacheDomains: Boolean,
        id: String,
        generation: Long,
        maxAge: Long,
    ) {
        // Does nothing when a cache is already published for the key, so a restore never replaces
        // a newer copy.
        synchronized(stateLock) {
            if (!isGenerationCurrentLocked(generation) || ruleCaches.containsKey(outbound)) return
        }
        // Published copies are named with the SHA-1 hex of the key as their prefix; sidecar index
        // and source files are filtered out, and the newest timestamp parsed from the name wins.
        val mark = sha1(outbound)
        val newest = File(folderPath).listFiles().orEmpty()
            .filter {
                it.isFile && !it.name.endsWith(RULE_SET_INDEX_SUFFIX) &&
                    !it.name.endsWith(DOMAIN_INDEX_SUFFIX) && !it.name.endsWith(SOURCE_INFO_SUFFIX)
            }
            .mapNotNull { file -> cacheTimestamp(file.name, mark)?.let { file to it } }
            .maxByOrNull { it.second } ?: return
        // The path registry must accept the discovered file before it is used; the lease is held
        // only until publishCache has registered the path.
        val lease = KLRuleCachePathRegistry.pinDiscoveredPath(newest.first.absolutePath, folderPath, mark, newest.second)
            ?: return
        try {
            // The timestamp comes from the file name, so the age judged later is the age of the
            // earlier download, not the time of this restore.
            val cache = cacheForFile(outbound, newest.first, shouldCacheDomains, id, newest.second, generation)
            publishCache(cache, generation)
        } catch (e: Exception) {
            KLLogWarning { "Rule set $id: the cached copy could not be loaded: ${e.message}" }
        } finally {
            lease.close()
        }
    }

    /** Downloads a provider payload on the pool and hands it to [onPayload] on the queue. */
    private fun fetchProviderPayload(
        url: String,
        policy: String,
        generation: Long,
        onPayload: (DownloadedPayload) -> Unit,
    ) {
        // Raised before the pool task; continueOnQueue lowers it when the result reaches the queue
        // or is dropped.
        outstandingDownloads.incrementAndGet()
        downloadPool.execute {
            // A task that starts after a generation change skips the network and passes an empty
            // result.
            val payload = if (isGenerationCurrent(generation)) {
                downloadProviderPayload(url, policy)
            } else {
                DownloadedPayload(null, exceededCeiling = false)
            }
            continueOnQueue(generation, payload.file) { onPayload(payload) }
        }
    }

    /**
     * Publishes what a provider load produced and records the outcome on the provider. A failed
     * load keeps the copy published before; a failed download is retried.
     */
    private fun finishProviderLoad(
        rule: KLRule,
        provider: KLRuleProvider,
        snapshot: ProviderSnapshot,
        key: String,
        generation: Long,
        keyHash: String,
        providerIsDomainSet: Boolean,
        interval: Long,
        downloaded: Boolean,
        info: SourceInfo?,
        conversion: ProviderConversion,
    ) {
        // Error precedence: a conversion error first; then a staged file that fails to publish;
        // then no lines at all; then lines that fail to publish. failure.reason carries the most
        // specific publishing message.
        val failure = PublishFailure()
        val staged = conversion.stagedFile
        val error = if (conversion.error != null) {
            staged?.delete()
            conversion.error
        } else if (staged != null) {
            if (publishDownloadedFile(staged, keyHash, providerIsDomainSet, snapshot.name, key, generation,
                    failure, conversion.succinct, info)) null
            else failure.reason ?: "rule provider could not be published"
        } else if (conversion.lines.isEmpty()) {
            "rule provider has no rules"
        } else if (writeProviderLines(conversion.lines, keyHash, providerIsDomainSet, snapshot.name, key,
                generation, failure, info)) {
            null
        } else {
            failure.reason ?: "rule provider could not be published"
        }
        // Warnings and errors are recorded even on success. lastUpdated is set in whole seconds
        // only on success, so a failure keeps the previous time and sets the error.
        commitProvider(provider, generation) {
            provider.conversionWarnings = conversion.warnings
            provider.conversionErrors = conversion.errors
            if (error == null) {
                provider.lastUpdated = System.currentTimeMillis() / 1000
                provider.lastError = ""
            } else {
                provider.lastError = error
            }
        }
        if (error != null && isGenerationCurrent(generation)) {
            KLLogWarning { "rule provider ${snapshot.name}: $error" }
            // Only downloads schedule a retry; file and inline providers wait for the next add or
            // refresh.
            if (downloaded) noteRefreshFailure(key, rule, interval, generation)
        }
    }

    /** Hot rules are kept per cached file, rule-set direction and host; no host, no key. */
    private fun hotRuleKey(cache: RuleSetCache, lookupRule: KLRule, host: String?): String? {
        // Example: file path "/c/ab_1.0_t", direction as printed by the rule, and host "Foo.Test"
        // give the three parts joined by newlines, with the host lowercased.
        if (host.isNullOrEmpty()) return null
        return cache.filePath + "\n" + lookupRule.direction + "\n" + host.lowercase(Locale.ROOT)
    }

    /**
     * Works on copy() of the stored rule, which callers then stamp with a factory and diagnostics,
     * and re-runs test on it, so an entry cached for another test does not match by mistake.
     */
    private fun findHotRule(rule: KLRule, cache: RuleSetCache, host: String?, test: (KLRule) -> Boolean): KLRule? {
        val key = hotRuleKey(cache, rule, host) ?: return null
        val hot = synchronized(stateLock) { hotRuleCache[key] } ?: return null
        val candidate = hot.copy()
        return if (test(candidate)) candidate else null
    }

    /** Drops the files of the cache folder that no published set still uses. */
    private fun cleanAllCaches() {
        // Only main payload files are handed to the registry; sidecar index and source files are
        // skipped here.
        File(folderPath).listFiles().orEmpty().forEach { file ->
            if (file.isFile && !file.name.endsWith(RULE_SET_INDEX_SUFFIX) &&
                !file.name.endsWith(DOMAIN_INDEX_SUFFIX) && !file.name.endsWith(SOURCE_INFO_SUFFIX)
            ) {
                KLRuleCachePathRegistry.discardPathIfUnreferenced(file.absolutePath)
            }
        }
    }

    /** Removes the temporary files that work of an older generation left in the cache folder. */
    private fun invalidatePendingOperationsTask() {
        // Matches the hidden ".<prefix>.<token>.tmp" staging names that publishDownloadedFile uses
        // inside the cache folder.
        File(folderPath).listFiles().orEmpty().forEach { file ->
            if (file.name.startsWith(".") && file.name.endsWith(".tmp")) file.delete()
        }
    }

    private fun currentGeneration(): Long? =
        synchronized(stateLock) { if (retired) null else generation }

    /**
     * Builds the sidecar name by appending the same suffix as DOMAIN_INDEX_SUFFIX.
     */
    private fun domainSetIndexPath(content: String): String {
        return content + ".domainset.sqlite"
    }

    /**
     * Routing, in order: a download through a policy, then the injected textDownloader, then the
     * plain file download. The size check runs afterwards on the resulting file.
     */
    private fun downloadProviderPayload(url: String, policy: String): DownloadedPayload {
        val cap = ruleProviderMaximumPayloadSize()
        return try {
            val downloader = textDownloader
            val file = if (KLPolicyManager.downloadGoesThroughPolicy(policy)) {
                writtenPayload(
                    KLPolicyManager.downloadTextThroughPolicy(
                        url,
                        policy,
                        if (cap > 0L) {
                            // The policy download takes an Int limit: a ceiling above
                            // Int.MAX_VALUE is clamped, and a disabled ceiling of zero or less
                            // becomes Int.MAX_VALUE.
                            minOf(cap, Int.MAX_VALUE.toLong()).toInt()
                        } else {
                            Int.MAX_VALUE
                        }
                    )
                )
            } else if (downloader != null) {
                writtenPayload(downloader(url))
            } else {
                downloadRuleSetFile(url)
            }
            // Oversized files are deleted here, so exceededCeiling always comes with a null file.
            if (cap > 0L && file.length() > cap) {
                file.delete()
                DownloadedPayload(null, exceededCeiling = true)
            } else {
                DownloadedPayload(file, exceededCeiling = false)
            }
        } catch (_: KLRuleProviderPayloadTooLargeException) {
            DownloadedPayload(null, exceededCeiling = true)
        } catch (exception: Exception) {
            KLLogWarning {
                "rule provider download failed for $url: ${exception.message}"
            }
            DownloadedPayload(null, exceededCeiling = false)
        }
    }

    private fun downloadRuleSet(
        rule: KLRule,
        generation: Long,
        completion: Completion,
        forced: Boolean = false
    ): Boolean {
        // Returns false, meaning the caller keeps the completion, when there is no content or a
        // Fresh cache makes a download unnecessary.
        val content = rule.content ?: return false
        val hitInterval = rule.updateInterval.toLong()
        // A Fresh cache skips the download, unless it was forced, and leaves completion to the caller.
        if (!forced && publishedCacheState(content, hitInterval) == CacheState.Fresh) return false

        // The target file exists before the pool task runs, so ruleFileDownloader only has to fill
        // or replace it.
        val downloaded = Files.createTempFile("klrule-download-", ".tmp").toFile()
        outstandingDownloads.incrementAndGet()
        downloadPool.execute {
            var failure: Exception? = null
            try {
                // When the generation changed before the task started, nothing is fetched and
                // continueOnQueue deletes the empty file.
                if (isGenerationCurrent(generation)) {
                    ruleFileDownloader(content, downloaded)
                }
            } catch (exception: Exception) {
                failure = exception
            }
            continueOnQueue(generation, downloaded) {
                try {
                    if (!isGenerationCurrent(generation)) {
                        downloaded.delete()
                        return@continueOnQueue
                    }
                    // A download error is logged, counted by noteRefreshFailure, and answered with
                    // a delayed retry.
                    if (failure != null) {
                        downloaded.delete()
                        KLLogWarning {
                            "rule set download failed for $content: ${failure?.message}"
                        }
                        noteRefreshFailure(content, rule, hitInterval, generation)
                        return@continueOnQueue
                    }
                    // The file is stored under the SHA-1 hex of the content. The content itself is
                    // passed as the log id and as the cache key, and a successful publish clears
                    // the failure count.
                    if (publishDownloadedFile(
                            downloaded,
                            sha1(content),
                            rule.type == KLRuleType.DomainSet,
                            content,
                            content,
                            generation
                        )
                    ) {
                        return@continueOnQueue
                    }
                    KLLogWarning {
                        "rule set download for $content could not be published"
                    }
                    noteRefreshFailure(content, rule, hitInterval, generation)
                } finally {
                    // Runs on every path of the queued block, including the stale and failing
                    // ones.
                    completion.complete()
                }
            }
        }
        return true
    }

    /**
     * Skips a key whose load is already queued or whose refresh is already queued. The provider
     * found now is the one the refresh uses.
     */
    private fun enqueueRefresh(content: String, rule: KLRule, generation: Long) {
        val job = synchronized(stateLock) {
            if (!isGenerationCurrentLocked(generation)) return
            if (content in processingRules || !updatingRules.add(content)) return
            providerSources[content]
        }

        ruleSetQueue.dispatch {
            val completion = Completion {
                releaseUpdatingRuleEntry(this, generation, content)
            }
            val current = try {
                isGenerationCurrent(generation)
            } catch (error: Throwable) {
                completion.complete()
                throw error
            }
            if (!current) {
                completion.complete()
                return@dispatch
            }
            // processProvider runs as a refresh, so a Fresh cache does not stop it. A plain rule
            // set goes through downloadRuleSet without forcing.
            val overlapped = try {
                if (job != null) {
                    processProvider(
                        rule,
                        job.first,
                        job.second,
                        content,
                        generation,
                        true,
                        completion
                    )
                } else {
                    downloadRuleSet(rule, generation, completion)
                }
            } catch (error: Throwable) {
                completion.complete()
                throw error
            }
            // When no asynchronous work took over the completion, finish it here.
            if (!overlapped) {
                completion.complete()
            }
        }
    }

    /**
     * Removes the key only if the generation has not changed, since a newer generation may have
     * queued its own refresh of the same key.
     */
    private fun releaseUpdatingRuleEntry(
        manager: KLRuleSetManager,
        generation: Long,
        content: String
    ) {
        synchronized(manager.stateLock) {
            if (manager.generation == generation) manager.updatingRules.remove(content)
        }
    }

    /**
     * Checks for the file, then checks again under the registry's lock, so two threads do not
     * build the same index twice.
     */
    private fun ensureDomainSetIndex(content: String) {
        val indexPath = domainSetIndexPath(content)
        if (File(indexPath).exists()) return
        synchronized(KLRuleCachePathRegistry) {
            if (File(indexPath).exists()) return
            KLDomainSetIndex.buildIndexForRuleFile(content, indexPath)
        }
    }

    /**
     * Same double check, but an existing index must also pass KLRuleSetIndex.indexAtPathIsCurrent,
     * otherwise it is rebuilt.
     */
    private fun ensureRuleSetIndex(content: String) {
        val indexPath = ruleSetIndexPath(content)
        if (isRuleSetIndexCurrent(indexPath)) return
        synchronized(KLRuleCachePathRegistry) {
            if (isRuleSetIndexCurrent(indexPath)) return
            KLRuleSetIndex.buildIndexForRuleFile(content, indexPath)
        }
    }

    private fun isRuleSetIndexCurrent(indexPath: String): Boolean =
        File(indexPath).exists() && KLRuleSetIndex.indexAtPathIsCurrent(indexPath)

    // 索引路径无法由同级源文件构建时，改读同级源文件
    private fun localPayloadSource(path: String?, providerIsDomainSet: Boolean): Pair<String?, Boolean> {
        // The Boolean tells whether the returned path is a succinct index file, which is then
        // copied byte for byte instead of being read as text.
        if (path != null && providerIsDomainSet) {
            if (KLSuccinctDomainIndex.isIndexPath(path)) {
                if (KLSuccinctDomainIndex.ensureBuiltFromSibling(path)) {
                    return Pair(path, true)
                }
                // The sibling is the index path without its last five characters.
                val siblingPath = path.dropLast(5)
                if (File(siblingPath).isFile) {
                    val logManager = KLLogManager
                    val level = KLLogLevel.Warning
                    if (level.priority <= logManager.fileLogLevel.priority
                            && logManager.logSection != KLLogSection.None.mask) {
                        logManager.logFromCaller({ "domain set index $path cannot be built; reading $siblingPath instead" },
                                level)
                    }
                    return Pair(siblingPath, false)
                }
                return Pair(path, true)
            }
        }
        return Pair(path, false)
    }

    /**
     * Needs a non-blank host and a session whose original destination was not an IP address. The
     * index returns the raw matching line, which is rebuilt into a rule and must still pass
     * accept.
     */
    private fun matchDomainSetWithIndex(rule: KLRule, session: KLConnectSession, lookup: KLDomainSetLookup,
            accept: (KLRule) -> Boolean): KLRule? {
        val host = session.host?.takeUnless { it.isBlank() } ?: return null
        if (session.oriIsIP) return null
        val line = lookup.matchedRuleLineForHost(host) ?: return null
        val matched = buildRuleFromLine(line, rule, true) ?: return null
        if (accept(matched)) {
            matched.directionFactory = KLPolicyManager.getFactory(rule.direction, rule.content)
            return matched
        }
        return null
    }

    /**
     * Tries an atomic rename first. When the file system cannot do that, it falls back to a plain
     * replacing move; any other failure propagates.
     */
    @Throws(IOException::class)
    private fun moveReplacing(source: File, target: File) {
        target.parentFile?.mkdirs()
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Only # and // mark comments here; trimming happens before the test, so an indented comment
     * is dropped too.
     */
    private fun normalizedRuleLine(raw: String): String? {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith('#') || line.startsWith("//")) return null
        return line
    }

    /**
     * In-memory counterpart of convertProviderFile, used for inline rules. The order is: native or
     * surge lines; declared sing-box source formats; sniffed JSON; mihomo YAML; and native lines
     * only when YAML fails on text that looks native.
     */
    private fun normalizedProviderLines(snapshot: ProviderSnapshot, text: String): ProviderConversion {
        val format = snapshot.format.lowercase(Locale.ROOT)
        if (format == "native" || format == "surge") {
            val lines = text.lines().mapNotNull { normalizedRuleLine(it) }
            return ProviderConversion(lines)
        }
        if (isSingBoxSourceFormat(format)) {
            return conversionOf(KLProviderPayloadConverter.convertSingBoxRuleSetSourceJSON(text, snapshot.name))
        }
        // A sniffed JSON payload that fails to convert is not reported; the text goes on to the
        // YAML parser.
        if (startsWithJsonObject(text)) {
            val sourceJSON = KLProviderPayloadConverter.convertSingBoxRuleSetSourceJSON(text, snapshot.name)
            if (sourceJSON.errors.isEmpty()) {
                val logManager = KLLogManager
                val level = KLLogLevel.Notify
                if (level.priority <= logManager.fileLogLevel.priority
                        && logManager.logSection != KLLogSection.None.mask) {
                    logManager.logFromCaller({
                        "rule provider ${snapshot.name}: payload is a sing-box source rule set; read as format=sing-box-source"
                    }, level)
                }
                return ProviderConversion(sourceJSON.convertedLines,
                        listOf("payload is a sing-box source rule set; read as format=sing-box-source") + sourceJSON.warnings)
            }
        }
        val result = KLProviderPayloadConverter.convertMihomoRuleProviderYAML(text, snapshot.behavior, snapshot.name, KLYAMLLimits.ProviderPayload)
        // Text whose YAML failed and does not look native keeps the YAML errors, returned through
        // conversionOf.
        if (result.errors.isNotEmpty() && payloadLooksNative(text)) {
            // mihomo YAML 解析失败但内容像 native 规则行时，按 native 规则列表读取
            val logManager = KLLogManager
            val level = KLLogLevel.Notify
            if (level.priority <= logManager.fileLogLevel.priority
                    && logManager.logSection != KLLogSection.None.mask) {
                logManager.logFromCaller({
                    "rule provider ${snapshot.name}: payload is not mihomo YAML; read as a native rule list"
                }, level)
            }
            val native = text.lines().mapNotNull { normalizedRuleLine(it) }
            val warning = "payload is not mihomo YAML; read as a native rule list"
            return ProviderConversion(native, listOf(warning))
        }
        return conversionOf(result)
    }

    /**
     * Counts the failure only in the current generation, then schedules retryRefresh after the
     * backoff delay. Example: a third failure with a 86400 s interval waits 120 s.
     */
    private fun noteRefreshFailure(key: String, rule: KLRule, interval: Long, generation: Long) {
        val failures = synchronized(stateLock) {
            if (!isGenerationCurrentLocked(generation)) return
            val next = (refreshFailures[key] ?: 0) + 1
            refreshFailures[key] = next
            next
        }
        val delaySeconds = ruleSetRefreshRetryDelaySeconds(failures, interval)
        val logManager = KLLogManager
        val level = KLLogLevel.Developer
        // The message lambda is only built when the level passes the file log level and logging is
        // not switched off.
        if (level.priority <= logManager.fileLogLevel.priority
                && logManager.logSection != KLLogSection.None.mask) {
            logManager.logFromCaller({ "rule set $key refresh failed ($failures); retrying in ${delaySeconds}s" },
                    level)
        }
        // 弱引用：manager 释放后不再重试
        val reference = WeakReference(this)
        val retryRule = rule.copy()
        // The task holds the manager only through a WeakReference, so a manager that is no longer
        // referenced can be collected and the retry is skipped.
        retryScheduler.schedule(Runnable {
            reference.get()?.retryRefresh(key, retryRule, failures, generation)
        }, (delaySeconds * 1000).toLong(), TimeUnit.MILLISECONDS)
    }

    /**
     * Example: 268435456 gives "256MB". 300000 gives "292KB", because integer division truncates.
     * 1572864 is not a whole number of MiB, so it gives "1536KB".
     */
    private fun payloadCeilingError(limit: Long): String {
        val size = if (limit >= 1048576L && limit % 1048576L == 0L) {
            "${limit / 1048576L}MB"
        } else {
            "${limit / 1024}KB"
        }
        return "rule provider payload exceeds the $size limit"
    }

    @Throws(IOException::class)
    private fun payloadLineType(line: String, end: Int): String {
        return line.substring(0, end).filter { it != ' ' && it != '\t' }.uppercase(Locale.ROOT)
    }

    /**
     * Loads one provider into the cache. Returns true only when an asynchronous download now owns
     * completion; every other path has finished, or skipped, its work before returning false.
     */
    private fun processProvider(rule: KLRule, provider: KLRuleProvider, snapshot: ProviderSnapshot, key: String,
            generation: Long, isRefresh: Boolean, completion: Completion = Completion { }): Boolean {
        val keyHash = sha1(key)
        val providerIsDomainSet = providerIsDomainSet(snapshot)
        // A first load of a file or inline provider restores any copy left by an earlier run
        // before reading the source again.
        if (!isRefresh && isLocalProvider(snapshot)) {
            loadLocalCache(rule, key, providerIsDomainSet, snapshot.name, generation, snapshot.interval)
        }
        if (!isGenerationCurrent(generation)) return false
        val canStream = providerFormatCanStream(snapshot.format)
        val interval = intervalOfProviderSet(rule.updateInterval, snapshot.interval)
        var info: SourceInfo? = null
        // Binary rule sets are rejected before any download or file read.
        val conversion: ProviderConversion = if (isBinarySingBoxRuleSet(snapshot)) {
            ProviderConversion(error = "binary .srs rule sets cannot be read; point the provider at the sing-box source (.json) form")
        } else when (snapshot.type.lowercase(Locale.ROOT)) {
            "http" -> {
                // A first load stops when the cache is Fresh. A refresh stops when the interval is
                // negative, which turns auto-refresh off.
                if (!isRefresh && publishedCacheState(key, interval) == CacheState.Fresh
                        || isRefresh && interval < 0L) {
                    return false
                }
                // A negative interval makes publishedCacheState report any cached copy as Fresh,
                // so reaching this line means no copy exists.
                if (!isRefresh && interval < 0L) {
                    ProviderConversion(error = "rule provider auto-refresh disabled and no last-good cache exists")
                } else {
                    val url = snapshot.url
                    if (url != null) {
                        // The callback runs on the queue; it deletes the payload when the
                        // generation has changed and finishes the completion either way.
                        fetchProviderPayload(url, snapshot.downloadPolicy, generation) { payload: DownloadedPayload ->
                            try {
                                if (!isGenerationCurrent(generation)) {
                                    payload.file?.delete()
                                } else {
                                    finishProviderLoad(rule, provider, snapshot, key, generation, keyHash,
                                            providerIsDomainSet, interval, true, null,
                                            conversionOfDownloadedPayload(payload, snapshot, canStream))
                                }
                            } finally {
                                completion.complete()
                            }
                        }
                        return true
                    }
                    // With no URL, the load fails at once and is recorded as a failed download.
                    finishProviderLoad(rule, provider, snapshot, key, generation, keyHash, providerIsDomainSet,
                            interval, true, null, ProviderConversion(error = "rule provider download failed"))
                    return false
                }
            }
            "file" -> {
                // The path is resolved against localFileBaseFolder, and a succinct index path may
                // be swapped for its source sibling by localPayloadSource.
                val path = snapshot.path
                val (sourcePath, isIndex) = localPayloadSource(
                        path?.let { resolvedLocalDomainSetPath(it, localFileBaseFolder) }, providerIsDomainSet)
                val sourceInfo = SourceInfo.forPath(sourcePath)
                info = sourceInfo
                // Unchanged size, modification time and path, plus a usable index, mean the
                // published copy is kept. Failure counts and provider errors are cleared without
                // republishing.
                if (!isRefresh && sourceInfo != null
                        && reusesPublishedCopy(key, providerIsDomainSet, isIndex, sourceInfo)) {
                    synchronized(stateLock) {
                        refreshFailures.remove(key)
                    }
                    commitProvider(provider, generation) {
                        provider.conversionWarnings = emptyList()
                        provider.conversionErrors = emptyList()
                        provider.lastError = ""
                    }
                    val logManager = KLLogManager
                    val level = KLLogLevel.Developer
                    if (level.priority <= logManager.fileLogLevel.priority
                            && logManager.logSection != KLLogSection.None.mask) {
                        logManager.logFromCaller({ "rule provider ${snapshot.name} unchanged; reusing published copy" },
                                level)
                    }
                    return false
                }
                val ceiling = ruleProviderMaximumPayloadSize()
                val size = if (sourcePath != null) {
                    runCatching { File(sourcePath).length() }.getOrDefault(0L)
                } else {
                    0L
                }
                // The source size is checked before reading; an unreadable size counts as zero and
                // passes.
                if (ceiling > 0L && size > ceiling) {
                    ProviderConversion(error = payloadCeilingError(ceiling))
                } else if (!isIndex && !canStream) {
                    val file = sourcePath?.let { File(it) }?.takeIf { it.isFile && it.length() > 0L }
                    if (file == null) {
                        ProviderConversion(error = "file rule provider cannot be read")
                    } else {
                        convertProviderFile(snapshot, file, "file rule provider cannot be read")
                    }
                } else {
                    stageLocalProviderPayload(sourcePath, isIndex)
                }
            }
            "inline" -> normalizedProviderLines(snapshot, snapshot.rules.joinToString("\n"))
            else -> ProviderConversion(error = "unknown rule provider type ${snapshot.type}")
        }
        // Reached by file, inline, unknown-type and binary loads. downloaded is false, so their
        // failures are not retried.
        finishProviderLoad(rule, provider, snapshot, key, generation, keyHash, providerIsDomainSet, interval, false,
                info, conversion)
        return false
    }

    /**
     * A domain behavior means domain-set lines, except for sing-box formats, whose conversion
     * produces rule-set lines.
     */
    private fun providerIsDomainSet(snapshot: ProviderSnapshot): Boolean {
        return snapshot.behavior.lowercase(Locale.ROOT) == "domain" && !isSingBoxSourceFormat(snapshot.format)
    }

    /**
     * The registry must accept the path swap before the map changes. The hot-rule cache is cleared
     * on each publish, and the replaced cache is retired after the lock is released.
     */
    private fun publishCache(cache: RuleSetCache, generation: Long): Boolean {
        var published = false
        var retired: RuleSetCache? = null
        synchronized(stateLock) {
            if (isGenerationCurrentLocked(generation)) {
                val previous = ruleCaches[cache.contentKey]
                if (KLRuleCachePathRegistry.replacePublishedPath(previous?.filePath, cache.filePath, folderPath,
                                sha1(cache.contentKey), cache.timestamp)) {
                    if (previous !== cache) {
                        retired = previous
                    }
                    ruleCaches[cache.contentKey] = cache
                    hotRuleCache.clear()
                    published = true
                }
            }
        }
        retired?.retire()
        return published
    }

    /**
     * Filled by publishDownloadedFile with a specific reason, such as an invalid index, that
     * finishProviderLoad shows as the provider error.
     */
    class PublishFailure(var reason: String? = null)

    /**
     * Moves tempFile into the cache folder as a timestamped copy, builds or checks its index, and
     * publishes it under sourceHost. The outbound argument is the file-name prefix and id is used
     * only in logs. tempFile is gone afterwards in every case.
     */
    private fun publishDownloadedFile(
        tempFile: File,
        outbound: String,
        shouldCacheDomains: Boolean,
        id: String,
        sourceHost: String,
        generation: Long,
        failure: PublishFailure? = null,
        useSuccinct: Boolean = false,
        sourceInfo: SourceInfo? = null,
    ): Boolean {
        if (!isGenerationCurrent(generation) || !tempFile.exists()) {
            tempFile.delete()
            return false
        }
        val dir = File(folderPath)
        dir.mkdirs()
        /**
         * The final name is the prefix, the time in seconds with six decimals and a random token,
         * for example "ab_12.500000_<token>", plus ".mmap" for succinct files; cacheTimestamp
         * reads the time back from the name.
         */
        val token = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis() / 1000.0
        val finalFile =
            File(
                dir,
                outbound +
                    "_" +
                    String.format(
                        Locale.US,
                        "%.6f",
                        timestamp,
                    ) +
                    "_" +
                    token +
                    if (useSuccinct) {
                        ".mmap"
                    } else {
                        ""
                    },
            )
        // Hidden temporary name inside the cache folder until the payload is validated.
        val tempFinalFile =
            File(
                dir,
                "." + outbound + "." + token + ".tmp",
            )
        /**
         * The index sidecars are built beside the hidden name first and follow the payload to its
         * final name only after validation.
         */
        val tempDomainIndexFile = File(domainSetIndexPath(tempFinalFile.absolutePath))
        val finalDomainIndexFile = File(domainSetIndexPath(finalFile.absolutePath))
        val tempRuleIndexFile = File(ruleSetIndexPath(tempFinalFile.absolutePath))
        val finalRuleIndexFile = File(ruleSetIndexPath(finalFile.absolutePath))
        try {
            moveReplacing(tempFile, tempFinalFile)
            var succinctEntries: Long? = null
            // A succinct file is its own index; probing checks it and supplies the entry count
            // that cacheForFile reports.
            if (useSuccinct) {
                val probe = KLSuccinctDomainIndex.probe(tempFinalFile.absolutePath, true)
                if (probe.error != null) {
                    val reason = "DOMAIN-SET .mmap index is invalid: ${probe.error}"
                    KLLogWarning { "Rule set $id: $reason" }
                    failure?.reason = reason
                    removeRuleCache(tempFinalFile.absolutePath)
                    return false
                }
                succinctEntries = probe.entryCount
            } else {
                if (shouldCacheDomains) {
                    if (!KLDomainSetIndex.buildIndexForRuleFile(tempFinalFile.absolutePath, tempDomainIndexFile.absolutePath)) {
                        tempDomainIndexFile.delete()
                        val payloadBytes = tempFinalFile.length()
                        // Example: a 5 MiB domain set without an index, and with preloading off,
                        // is refused, because each lookup would read the whole file. A file of 256
                        // KiB or less is published without an index.
                        if (!preloadRuleSetRules && payloadBytes > UNINDEXED_PAYLOAD_LIMIT_BYTES) {
                            val mib = payloadBytes.toDouble() / (1024.0 * 1024.0)
                            val reason =
                                "DOMAIN-SET index build failed for a ${String.format(Locale.US, "%.1f", mib)} MB payload; refusing to publish it because every lookup would scan the whole file"
                            KLLogWarning { "Rule set $id: $reason" }
                            failure?.reason = reason
                            removeRuleCache(tempFinalFile.absolutePath)
                            return false
                        }
                        KLLogWarning { "Rule set $id: DOMAIN-SET index build failed; publishing without an index" }
                    }
                }
                if (!shouldCacheDomains) {
                    // A rule set without an index is still published; matching then falls back to
                    // preloaded lines or a scan of the file.
                    if (!KLRuleSetIndex.buildIndexForRuleFile(tempFinalFile.absolutePath, tempRuleIndexFile.absolutePath)) {
                        tempRuleIndexFile.delete()
                        KLLogWarning { "Rule set $id: RULE-SET index build failed; publishing without an index" }
                    }
                }
            }
            // Checked again because index building can take long and a cleanAll may have run in
            // the meantime.
            if (!isGenerationCurrent(generation)) {
                removeRuleCache(tempFinalFile.absolutePath)
                return false
            }
            // The payload moves first, then its sidecars, so a visible index never points at a
            // missing file.
            moveReplacing(tempFinalFile, finalFile)
            if (tempDomainIndexFile.exists()) {
                moveReplacing(tempDomainIndexFile, finalDomainIndexFile)
            }
            if (tempRuleIndexFile.exists()) {
                moveReplacing(tempRuleIndexFile, finalRuleIndexFile)
            }
            // Source info is written only when an index exists, matching reusesPublishedCopy,
            // which also requires an index before reusing a copy.
            if (sourceInfo != null && (useSuccinct || finalDomainIndexFile.exists() || finalRuleIndexFile.exists())) {
                runCatching { sourceInfo.write(finalFile) }.exceptionOrNull()?.let { writeError ->
                    KLLogDeveloper { "Failed to write rule set source info: $writeError" }
                }
            }
            // The registry must accept the new path; if it refuses, the file is discarded unless
            // something else still references it.
            val publishedLease =
                KLRuleCachePathRegistry.pinDiscoveredPath(
                    finalFile.absolutePath,
                    folderPath,
                    outbound,
                    timestamp,
                )
            if (publishedLease == null) {
                KLRuleCachePathRegistry.discardPathIfUnreferenced(finalFile.absolutePath)
                return false
            }
            try {
                val updatedCache =
                    cacheForFile(
                        sourceHost,
                        finalFile,
                        shouldCacheDomains,
                        id,
                        timestamp,
                        generation,
                        succinctEntries,
                    )
                // On success the key's failure count is cleared, which also cancels a pending
                // retry, and the update callback runs with its errors ignored.
                if (publishCache(updatedCache, generation)) {
                    synchronized(stateLock) { refreshFailures.remove(sourceHost) }
                    runCatching { onRuleSetUpdated() }
                    return true
                } else {
                    KLRuleCachePathRegistry.discardPathIfUnreferenced(finalFile.absolutePath)
                    return false
                }
            } finally {
                publishedLease.close()
            }
        } catch (exception: Exception) {
            // Any exception removes the hidden copy with its sidecars and discards the final file
            // unless the registry still references it.
            removeRuleCache(tempFinalFile.absolutePath)
            KLRuleCachePathRegistry.discardPathIfUnreferenced(finalFile.absolutePath)
            KLLogWarning { "Failed to publish downloaded rule set: $exception" }
            return false
        } finally {
            // After a successful move there is nothing left to delete; on early failures this
            // removes the original file.
            tempFile.delete()
        }
    }

    /**
     * Example: timestamp 1000, current time 1500 and maxAge 600 give an age of 500, which is
     * Fresh; maxAge 300 gives Stale. A maxAge of zero or less makes any existing copy Fresh.
     */
    private fun publishedCacheState(
        outbound: String,
        maxAge: Long,
    ): CacheState =
        synchronized(stateLock) {
            val cache = ruleCaches[outbound]
            if (cache == null) {
                CacheState.None
            } else if (maxAge <= 0L) {
                CacheState.Fresh
            } else {
                val age = System.currentTimeMillis() / 1000.0 - cache.timestamp
                if (cache.timestamp > 0.0 && age <= maxAge) CacheState.Fresh else CacheState.Stale
            }
        }

    /**
     * Builds a single-thread scheduler whose threads come from createRetryThread.
     */
    private fun createRetryScheduler(): ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable -> createRetryThread(runnable) }

    private fun createRetryThread(runnable: Runnable): Thread =
        Thread(runnable, "KLRuleSetManager-retry").apply { isDaemon = true }

    /**
     * Reads the file through KLRuleFileReader and keeps the lines normalizedRuleLine accepts; a
     * read failure yields an empty list rather than null.
     */
    private fun readRuleLines(file: File): List<String> =
        runCatching {
            KLRuleFileReader.readLines(file.absolutePath)
                .mapNotNull { normalizedRuleLine(it) }
        }.getOrDefault(emptyList())

    /**
     * Deletes the payload together with both index sidecars and the source-info file.
     */
    private fun removeRuleCache(filePath: String) {
        File(filePath).delete()
        File(domainSetIndexPath(filePath)).delete()
        File(ruleSetIndexPath(filePath)).delete()
        File(sourceInfoPath(filePath)).delete()
    }

    /**
     * Restores without an age limit, then judges the published copy against maxAge.
     */
    private fun restoreCache(
        rule: KLRule,
        outbound: String,
        shouldCacheDomains: Boolean,
        id: String,
        maxAge: Long,
        generation: Long,
    ): CacheState {
        loadLocalCache(rule, outbound, shouldCacheDomains, id, generation, 0L)
        return publishedCacheState(outbound, maxAge)
    }

    /**
     * Runs on the queue. The failure count must still equal this attempt, so a newer failure or a
     * successful publish, which removes the count, makes this retry a no-op.
     */
    private fun retryRefresh(
        outbound: String,
        rule: KLRule,
        attempt: Int,
        generation: Long,
    ) {
        ruleSetQueue.dispatch {
            // Only retry when no newer failure or generation has superseded this attempt.
            val shouldRetry =
                synchronized(stateLock) {
                    isGenerationCurrentLocked(generation) && refreshFailures[outbound] == attempt
                }
            if (shouldRetry) {
                enqueueRefresh(outbound, rule, generation)
            }
        }
    }

    /**
     * The reader count is held while the sidecar and indexes are checked, so the cache cannot
     * close its resources in the middle of the check.
     */
    private fun reusesPublishedCopy(
        outbound: String,
        shouldCacheDomains: Boolean,
        succinct: Boolean,
        sourceInfo: SourceInfo,
    ): Boolean {
        val cache = acquireCurrentCache(outbound) ?: return false
        try {
            if (!sourceInfo.matches(SourceInfo.read(cache.filePath))) {
                return false
            }
            return if (shouldCacheDomains) {
                // Domain sets must also keep the same succinct form as the new source, since a
                // text source and an index source are published differently.
                cache.succinct == succinct && cache.domainSetIndex() != null
            } else {
                cache.ruleSetIndex() != null
            }
        } finally {
            cache.release()
        }
    }

    // Maps one normalized payload line to the cache-key field bit its rule type depends on.
    private fun ruleSetCacheKeyFieldBitForPayloadLine(normalizedLine: String): Int {
        val separatorIndex = normalizedLine.indexOf(',')
        if (separatorIndex < 0) {
            val hostOnly = normalizedLine.substringBefore('#').trim().substringBefore(' ').substringBefore('\t')
            if (KLRule.looksLikeCIDR(hostOnly)) {
                return 256
            }
            return 0
        }
        if (separatorIndex == 0) {
            return 0
        }

        // Each rule type maps to the bit of the session field it reads; the bits of all lines are
        // combined with OR into cacheKeyFieldMask. Unknown types add no bit.
        return when (payloadLineType(normalizedLine, separatorIndex)) {
            "SRC-IP" -> 1
            "SRC-PORT" -> 2
            "IN-PORT" -> 4
            "URL-REGEX" -> 8
            "USER-AGENT" -> 16
            "DEST-PORT" -> 64
            "NETWORK", "PROTOCOL" -> 128
            "IP-CIDR", "IP-CIDR6", "IP-ASN", "GEOIP", "HOSTNAME-TYPE" -> 256
            else -> 0
        }
    }

    private fun ruleSetIndexPath(filePath: String): String = "$filePath.ruleset.sqlite"

    /**
     * Scans payload lines for the field bits they need and for whether any address rule lacks
     * no-resolve. The Pair becomes cacheKeyFieldMask and waitsForAddress.
     */
    private fun ruleSetPayloadFieldsForFile(filePath: String): Pair<Int, Boolean> {
        var bits = 0
        var needsAddress = false
        File(filePath).useLines(Charsets.UTF_8) { lines ->
            for (line in lines) {
                // Stops once every bit is set and an address is already known to be needed, since
                // nothing later can change the result.
                if (bits == ALL_RULE_SET_CACHE_KEY_FIELD_BITS && needsAddress) return@useLines
                val normalized = normalizedRuleLine(line) ?: continue
                val fieldBit = ruleSetCacheKeyFieldBitForPayloadLine(normalized)
                bits = bits or fieldBit
                // Only lines that set the address bit are inspected, and only until one has been
                // found to need an address.
                if (!needsAddress && (fieldBit and 0x100) != 0) {
                    needsAddress = ruleSetPayloadLineNeedsAddress(normalized)
                }
                // Any line that mentions extended-matching, in any case, sets the 0x20 bit.
                if (normalized.contains("extended-matching", ignoreCase = true)) {
                    bits = bits or 0x20
                }
            }
        }
        return Pair(bits, needsAddress)
    }

    private fun ruleSetPayloadLineNeedsAddress(line: String): Boolean {
        val commaIndex = line.indexOf(',')
        if (commaIndex < 0) return true
        val ruleType = payloadLineType(line, commaIndex)
        val isHostnameType = ruleType == "HOSTNAME-TYPE"
        if (!isHostnameType && ruleType != "IP-CIDR" && ruleType != "IP-CIDR6" && ruleType != "GEOIP" && ruleType != "IP-ASN") {
            return false
        }
        val segments = line.substring(commaIndex + 1).split(',')
        if (isHostnameType) {
            val hostnameType = segments.last().trim()
            return !hostnameType.equals("DOMAIN", ignoreCase = true) &&
                !hostnameType.equals("SIMPLE", ignoreCase = true)
        }
        var policyStartIndex = 1
        // The first segment is the value; only the segments after it can hold the no-resolve
        // option.
        if (segments.size <= policyStartIndex) return true
        for (index in policyStartIndex until segments.size) {
            val option = segments[index].trim { it == ' ' || it == '\t' }
            // The option must be "no-resolve" exactly or followed by whitespace; "no-resolveX"
            // does not count.
            if (option.startsWith("no-resolve", ignoreCase = true) &&
                (option.length == 10 || " \t\r\n".indexOf(option[10]) >= 0)
            ) return false
        }
        return true
    }

    /**
     * Called from match with a cache the caller holds. It queues a refresh when the copy is older
     * than the effective interval and no retry is pending for the key.
     */
    private fun scheduleUpdateIfNeeded(rule: KLRule, cache: RuleSetCache) {
        val elapsed = System.currentTimeMillis() / 1000.0 - cache.timestamp
        // Example: interval 3600 with a copy 1000 s old returns at once. An interval of zero does
        // not return here, because an http provider's own interval may still apply.
        if (rule.updateInterval > 0 && elapsed <= rule.updateInterval) return
        var queuedGeneration: Long? = null
        synchronized(stateLock) {
            if (
                !isGenerationCurrentLocked(cache.generation) ||
                ruleCaches.get(cache.contentKey) !== cache
            ) return@synchronized
            // Only http providers fall back to the provider interval; other keys use the rule's
            // interval alone, so zero or less means no refresh.
            val snapshot = providerSources.get(cache.contentKey)?.second
            val effectiveUpdateInterval = when {
                snapshot != null && "http".equals(snapshot.type, ignoreCase = true) ->
                    intervalOfProviderSet(rule.updateInterval, snapshot.interval)
                else -> rule.updateInterval.toLong()
            }
            // A key with failures is left to its scheduled retry, so scheduleUpdateIfNeeded does
            // not add a second refresh.
            if (effectiveUpdateInterval > 0 && !(elapsed <= effectiveUpdateInterval) &&
                (refreshFailures.get(cache.contentKey) ?: 0) <= 0
            ) queuedGeneration = generation
        }
        queuedGeneration?.let { capturedGeneration ->
            enqueueRefresh(cache.contentKey, rule.copy(), capturedGeneration)
        }
    }

    /**
     * Lowercase hex of the SHA-1 digest, 40 characters, used as the file-name prefix for a key.
     */
    private fun sha1(value: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Copies the downloaded file through the strict UTF-8 and size check. An empty result counts
     * as a failed download.
     */
    private fun stageDownloadedProviderPayload(file: File, snapshot: ProviderSnapshot): ProviderConversion {
        val maximumBytes = ruleProviderMaximumPayloadSize()
        val path = Files.createTempFile("klrule-provider-", ".tmp")
        val staged = path.toFile()
        try {
            file.inputStream().use { source ->
                stageProviderPayload(source, staged, maximumBytes)
            }
            if (staged.length() == 0L) {
                staged.delete()
                return ProviderConversion(error = "rule provider download failed")
            }
            return ProviderConversion(stagedFile = staged)
        } catch (ex: KLRuleProviderPayloadTooLargeException) {
            staged.delete()
            return ProviderConversion(error = payloadCeilingError(ex.ceiling))
        } catch (ex: Exception) {
            staged.delete()
            val logManager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= logManager.fileLogLevel.priority &&
                logManager.logSection != KLLogSection.None.mask
            ) {
                logManager.logFromCaller({ "Failed to stage rule provider ${snapshot.url}: ${ex.message}" }, level)
            }
            return ProviderConversion(error = "rule provider download failed")
        }
    }

    /**
     * Fails when the path is missing or not a regular file. A passthrough copy is a succinct index
     * and is marked as such so publishDownloadedFile probes it instead of building an index.
     */
    private fun stageLocalProviderPayload(uriOrPath: String?, passthrough: Boolean = false): ProviderConversion {
        val source = uriOrPath?.let(::File)
        if (source == null || !source.isFile) {
            return ProviderConversion(error = "file rule provider cannot be read")
        }
        val path = Files.createTempFile("klrule-provider-", ".tmp")
        val staged = path.toFile()
        return try {
            // Index files are binary, so they are copied without UTF-8 validation or the size
            // limit.
            if (passthrough) {
                Files.copy(source.toPath(), staged.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } else {
                source.inputStream().use { input ->
                    val maximumBytes = ruleProviderMaximumPayloadSize()
                    stageProviderPayload(input, staged, maximumBytes)
                }
            }
            ProviderConversion(stagedFile = staged, succinct = passthrough)
        } catch (ex: KLRuleProviderPayloadTooLargeException) {
            staged.delete()
            ProviderConversion(error = payloadCeilingError(ex.ceiling))
        } catch (ex: Exception) {
            staged.delete()
            ProviderConversion(error = "file rule provider cannot be read")
        }
    }

    /**
     * An empty cache source falls back to the rule's content as the reported source name.
     */
    private fun stampRuleSetDiagnostics(
        expandedRule: KLRule,
        ruleSetRule: KLRule,
        source: String,
        sourceName: String
    ) {
        expandedRule.matchSource = source
        expandedRule.ruleSetSource = sourceName.ifEmpty { ruleSetRule.content }
    }

    /**
     * Skips whitespace and stray BOM characters; true only when the first other character is '{'.
     * Empty or all-whitespace text gives false.
     */
    private fun startsWithJsonObject(content: String): Boolean {
        var index = 0
        while (index < content.length) {
            val ch = content[index]
            if (ch.isWhitespace() || ch == '\uFEFF') {
                index++
                continue
            }
            return ch == '{'
        }
        return false
    }

    /**
     * Fallback matching when neither an index nor preloaded lines answered. It tries the
     * memory-mapped reader first and reads the file line by line when no mapped reader can be
     * opened.
     */
    private fun streamMatch(
        cache: RuleSetCache,
        ruleSetRule: KLRule,
        expandDomainSuffixSearch: Boolean,
        contentKey: String?,
        test: (KLRule) -> Boolean
    ): KLRule? {
        val mappedReader = cache.mappedReader()
        if (mappedReader != null) {
            val matchedRule = AtomicReference<KLRule?>(null)
            mappedReader.search { line ->
                val expandedRule = buildRuleFromLine(line, ruleSetRule, expandDomainSuffixSearch)
                    ?: return@search false
                if (!test(expandedRule)) {
                    return@search false
                }
                // Only the first match is kept; a later match just ends the search
                while (!matchedRule.compareAndSet(null, expandedRule)) {
                    if (matchedRule.get() != null) return@search true
                }
                // Only the rule that won the compareAndSet gets a factory and goes into the
                // hot-rule cache.
                expandedRule.directionFactory =
                    KLPolicyManager.getFactory(ruleSetRule.direction, ruleSetRule.content)
                cacheHotRule(expandedRule, ruleSetRule, cache, contentKey)
                true
            }
            return matchedRule.get()
        }

        // A file removed since publishing yields no match instead of an error.
        val file = File(cache.filePath)
        if (!file.exists()) return null
        file.bufferedReader().useLines { lines ->
            for (line in lines) {
                val expandedLine = normalizedRuleLine(line) ?: continue
                val expandedRule = buildRuleFromLine(expandedLine, ruleSetRule, expandDomainSuffixSearch) ?: continue
                if (!test(expandedRule)) continue
                expandedRule.directionFactory =
                    KLPolicyManager.getFactory(ruleSetRule.direction, ruleSetRule.content)
                cacheHotRule(expandedRule, ruleSetRule, cache, contentKey)
                return expandedRule
            }
        }
        return null
    }

    /**
     * Parameters are forwarded to publishDownloadedFile by position: behavior becomes the
     * file-name prefix, formatIsText the domain-set flag, contentKey the name used in logs, and
     * ruleText the key the cache is published under.
     */
    private fun writeProviderLines(
        lines: List<String>,
        behavior: String,
        formatIsText: Boolean,
        contentKey: String,
        ruleText: String,
        generation: Long,
        staleConfirmed: PublishFailure? = null,
        snapshot: SourceInfo? = null
    ): Boolean {
        // An empty list or a stale generation publishes nothing and creates no file.
        if (lines.isEmpty() || !isGenerationCurrent(generation)) return false
        val temporary = Files.createTempFile("klrule-provider-", ".tmp").toFile()
        return try {
            temporary.bufferedWriter(Charsets.UTF_8, WRITE_BUFFER_BYTES).use { writer ->
                for (line in lines) {
                    writer.write(line)
                    writer.write("\n")
                }
            }
            publishDownloadedFile(temporary, behavior, formatIsText, contentKey, ruleText, generation, staleConfirmed, sourceInfo = snapshot)
        } catch (ex: Exception) {
            val logManager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= logManager.fileLogLevel.priority &&
                logManager.logSection != KLLogSection.None.mask
            ) {
                logManager.logFromCaller({ "Failed to write rule provider lines for $contentKey: ${ex.message}" }, level)
            }
            temporary.delete()
            false
        }
    }

    /**
     * Writes the text as UTF-8 into a new temporary file, which the caller must delete.
     */
    private fun writtenPayload(content: String): File {
        val path = Files.createTempFile("klrule-download-", ".tmp")
        val file = path.toFile()
        file.writeText(content)
        return file
    }

    /**
     * ORs the field masks of all published caches, giving every session field that some rule set
     * depends on.
     */
    fun aggregatedCacheKeyFieldMask(): Int {
        synchronized(stateLock) {
            var mask = 0
            for (cache in ruleCaches.values) {
                mask = mask or cache.cacheKeyFieldMask
            }
            return mask
        }
    }

    /**
     * Runs an empty block through ruleSetQueue.sync, then returns once no download is outstanding
     * or the manager is retired; otherwise it polls every 10 ms.
     */
    internal fun awaitIdleForTesting() {
        while (true) {
            ruleSetQueue.sync {}
            if (outstandingDownloads.get() == 0 || currentGeneration() == null) {
                return
            }
            Thread.sleep(10L)
        }
    }

    /**
     * Advances the generation and forgets every provider and cache, but keeps the manager usable.
     * Disk cleanup of files that are no longer referenced runs later on the queue.
     */
    fun cleanAll() {
        val removedCaches: List<RuleSetCache>
        synchronized(stateLock) {
            if (retired) {
                return
            }
            advanceGenerationLocked()
            processingRules.clear()
            updatingRules.clear()
            providerSources.clear()
            hotRuleCache.clear()
            removedCaches = ruleCaches.values.toList()
            ruleCaches.clear()
        }
        // Caches are retired outside stateLock; a cache still held by a match closes its resources
        // only on its last release.
        removedCaches.forEach { cache ->
            cache.retire()
            KLRuleCachePathRegistry.releasePublishedPath(cache.filePath)
        }
        ruleSetQueue.dispatch {
            cleanAllCaches()
        }
    }

    /**
     * Drops preloaded lines, so later matches use indexes or streaming; only when asked are index
     * sessions closed through the governor as well.
     */
    fun handleMemoryWarning(closeTrieSessions: Boolean) {
        val caches = synchronized(stateLock) { ruleCaches.values.toList() }
        caches.forEach { it.dropPreloadedLines() }
        if (closeTrieSessions) KLDomainSetIndexGovernor.closeAll()
    }

    /**
     * Cancels queued and in-flight work by advancing the generation, while published caches and
     * registered providers stay in place.
     */
    fun invalidatePendingOperations() {
        synchronized(stateLock) {
            if (retired) {
                return
            }
            advanceGenerationLocked()
            processingRules.clear()
            updatingRules.clear()
        }
        ruleSetQueue.dispatch {
            invalidatePendingOperationsTask()
        }
    }

    /**
     * Lookup order: the domain-set index; the rule-set index; the hot-rule cache; preloaded lines;
     * then a stream over the file. The cache and a path lease are held until the finally block.
     */
    fun match(
        rule: KLRule,
        session: KLConnectSession,
        test: (KLRule) -> Boolean
    ): KLRule? {
        val key = rule.content ?: return null
        val retainedCache = acquireCurrentCache(key) ?: return null
        // A path lease is also needed, so the file is not deleted while it is read; without one
        // the reader count is released and nothing matches.
        val shortPathLease = KLRuleCachePathRegistry.acquireTransientPath(retainedCache.filePath)
        if (shortPathLease == null) {
            retainedCache.release()
            return null
        }
        try {
        if (!File(retainedCache.filePath).exists()) return null
        // Only a lookup on an existing file triggers the refresh check.
        scheduleUpdateIfNeeded(rule, retainedCache)

        // The cache's own flag counts too, so a provider with domain behavior is matched as a
        // domain set whatever the rule's type.
        val isDomainSetRule = rule.type == KLRuleType.DomainSet || retainedCache.isDomainSet
        if (isDomainSetRule) {
            retainedCache.domainSetIndex()?.let { lookup ->
                return matchDomainSetWithIndex(rule, session, lookup, test)?.also { matched ->
                    stampRuleSetDiagnostics(matched, rule, "domain-set", retainedCache.source)
                }
            }
            // A succinct file whose index cannot be opened is binary, so there are no lines to
            // scan.
            if (retainedCache.succinct) return null
        }

        val preloadedLines = retainedCache.lines
        val isMihomoRuleSet = !isDomainSetRule
        if (isMihomoRuleSet) {
            val index = retainedCache.ruleSetIndex()
            if (index != null) {
                val indexedMatch = index.matchedRuleForSession(session, rule.direction, test)
                // A usable index's miss is final. An index that is not usable falls through to the
                // slower paths.
                if (indexedMatch != null || index.isUsable) {
                    indexedMatch?.let { matched ->
                        matched.directionFactory = KLPolicyManager.getFactory(rule.direction, rule.content)
                        stampRuleSetDiagnostics(matched, rule, "rule-set", retainedCache.source)
                    }
                    return indexedMatch
                }
            }
        }
        // Hot rules are only stored for domain-type matches, but the lookup runs for rule sets
        // too.
        findHotRule(rule, retainedCache, session.host, test)?.let { cachedRule ->
            cachedRule.directionFactory = KLPolicyManager.getFactory(rule.direction, rule.content)
            stampRuleSetDiagnostics(cachedRule, rule, if (isMihomoRuleSet) "rule-set" else "domain-set", retainedCache.source)
            return cachedRule
        }

        // With preloaded lines, a miss ends here without streaming the file.
        if (preloadedLines != null) {
            for (line in preloadedLines) {
                val candidate = buildRuleFromLine(line, rule, isDomainSetRule) ?: continue
                if (!test(candidate)) continue
                candidate.directionFactory = KLPolicyManager.getFactory(rule.direction, rule.content)
                stampRuleSetDiagnostics(candidate, rule, if (isMihomoRuleSet) "rule-set" else "domain-set", retainedCache.source)
                cacheHotRule(candidate, rule, retainedCache, session.host)
                return candidate
            }
            return null
        }

        return streamMatch(retainedCache, rule, isDomainSetRule, session.host, test)?.also { matched ->
            stampRuleSetDiagnostics(matched, rule, if (isMihomoRuleSet) "rule-set" else "domain-set", retainedCache.source)
        }
        } finally {
            // Both holds are released on every return path, including the early returns inside the
            // try.
            retainedCache.release()
            shortPathLease.close()
        }
    }

    /**
     * Returns null when no cache exists for the rule's content or the cache has an empty file
     * path; source is included only when not empty.
     */
    fun payloadSummaryForRule(rule: KLRule): Map<String, Any>? = synchronized(stateLock) {
        val key = rule.content ?: return null
        val cache = ruleCaches[key]
        if (cache == null || cache.filePath.isEmpty()) return null
        buildMap<String, Any> {
            put("file", cache.filePath)
            put("binary", cache.succinct)
            put("lastUpdated", cache.timestamp)
            put("ruleCount", cache.ruleCount)
            if (cache.source.isNotEmpty()) put("source", cache.source)
        }
    }

    internal fun preloadedLineCountForTesting(content: String): Int? = synchronized(stateLock) {
        ruleCaches[content]?.lines?.size
    }

    internal fun publishedFileForTesting(content: String): String? = synchronized(stateLock) {
        ruleCaches[content]?.filePath
    }

    /**
     * Permanent: after this every generation check fails and the queue is closed, so no scheduled
     * work can publish.
     */
    fun retire() {
        val retiredCaches = synchronized(stateLock) {
            if (retired) return
            retired = true
            advanceGenerationLocked()
            processingRules.clear()
            updatingRules.clear()
            providerSources.clear()
            hotRuleCache.clear()
            ruleCaches.values.toList().also { ruleCaches.clear() }
        }
        retiredCaches.forEach { cache ->
            cache.retire()
            KLRuleCachePathRegistry.releasePublishedPath(cache.filePath)
        }
        ruleSetQueue.close()
    }

    /**
     * name must be a registered provider key, that is the rule content; other keys give 0 even
     * when a cache exists.
     */
    fun ruleCountForProvider(name: String): Int = synchronized(stateLock) {
        if (providerSources.containsKey(name)) ruleCaches[name]?.ruleCount ?: 0 else 0
    }

    /**
     * True when the published rule set has an address rule without no-resolve, so matching needs a
     * resolved address.
     */
    fun ruleSetWaitsForAddress(rule: KLRule): Boolean = synchronized(stateLock) {
        val key = rule.content ?: return@synchronized false
        ruleCaches[key]?.waitsForAddress ?: false
    }

    /**
     * Returns early when the value is unchanged or the manager is retired. The hot-rule cache is
     * cleared because results may now come from a different path.
     */
    fun setPreloadRuleSetRules(preloadRuleSetRules: Boolean) {
        val caches = synchronized(stateLock) {
            if (this.preloadRuleSetRules == preloadRuleSetRules || retired) return
            this.preloadRuleSetRules = preloadRuleSetRules
            hotRuleCache.clear()
            ruleCaches.values.toList()
        }
        // Reload or drop the preloaded lines of every cache that is still alive.
        for (cache in caches) {
            // Retired caches are skipped. Lines are loaded only when preloading is on, the path
            // lease was granted and no index answers lookups; every other case drops them.
            if (!cache.acquire()) continue
            val lease = KLRuleCachePathRegistry.acquireTransientPath(cache.filePath)
            try {
                cache.lines = if (preloadRuleSetRules && lease != null && !cache.answersFromIndexFile()) {
                    readRuleLines(File(cache.filePath))
                } else {
                    null
                }
            } finally {
                cache.release()
                lease?.close()
            }
        }
    }

    /**
     * error non-null means failure. Otherwise the result is either in-memory lines or a staged
     * file; succinct marks a staged index copy, and converted marks a file produced by conversion.
     */
    internal data class ProviderConversion(
        val lines: List<String> = emptyList(),
        val warnings: List<String> = emptyList(),
        val errors: List<String> = emptyList(),
        val error: String? = null,
        val stagedFile: File? = null,
        val succinct: Boolean = false,
        val converted: Boolean = false
    )

    /**
     * Provider settings captured at registration. registry and downloadPolicy default to empty
     * when not given.
     */
    data class ProviderSnapshot(
        val name: String,
        val type: String,
        val behavior: String,
        val format: String,
        val path: String?,
        val url: String?,
        val rules: List<String>,
        val interval: Long,
        val registry: Map<String, KLRuleProvider> = emptyMap(),
        val downloadPolicy: String = ""
    )

    // Reference-counted cache entry: index and mapped-file resources are opened lazily and
    // closed once the entry is retired and no reader still holds it.
    class RuleSetCache(
        val contentKey: String,
        val filePath: String,
        @Volatile var lines: List<String>?,
        val isDomainSet: Boolean,
        val source: String,
        val timestamp: Double,
        val generation: Long,
        val domainSetIndexPath: String?,
        val cacheKeyFieldMask: Int,
        val ruleCount: Int,
        val waitsForAddress: Boolean = false,
        val ruleSetIndexPath: String? = null
    ) {
        /**
         * Readers that acquired the cache and have not released it yet; resources close only when
         * this is zero after retire.
         */
        private var activeReaders = 0
        private var domainSetIndex: KLDomainSetLookup? = null
        private var mappedReader: KLMappedRuleFileReader? = null
        private var retired = false
        private var ruleSetIndex: KLRuleSetIndex? = null
        /**
         * Remembers a failed succinct open, so later lookups return null without trying again.
         */
        private var succinctOpenFailed = false
        private val resourceLock = Any()
        /**
         * A domain set whose file path is a succinct index path is read through
         * KLSuccinctDomainIndex and has no text lines.
         */
        val succinct: Boolean = isDomainSet && KLSuccinctDomainIndex.isIndexPath(filePath)

        /**
         * Fails once retired, so no reader can start after the close has been decided.
         */
        fun acquire(): Boolean {
            synchronized(resourceLock) {
                if (retired) {
                    return false
                }
                activeReaders++
                return true
            }
        }

        /**
         * True for a succinct file, or for a domain set whose SQLite sidecar exists; rule sets
         * always give false.
         */
        fun answersFromIndexFile(): Boolean {
            if (!succinct) {
                return isDomainSet && domainSetIndexPath != null && File(domainSetIndexPath).exists()
            }
            return true
        }

        fun domainSetIndex(): KLDomainSetLookup? {
            synchronized(resourceLock) {
                val currentIndex = domainSetIndex
                if (currentIndex != null) {
                    // An index that has stopped being usable is reported as missing but stays open
                    // until the cache closes.
                    return if (currentIndex.isUsable()) currentIndex else null
                } else if (succinct) {
                    if (succinctOpenFailed) {
                        return null
                    }
                    // Opened lazily on first use under resourceLock, so concurrent lookups share
                    // one instance.
                    val currentIndex = KLSuccinctDomainIndex.open(filePath)
                    domainSetIndex = currentIndex
                    succinctOpenFailed = currentIndex == null
                    return currentIndex
                } else {
                    val indexPath = domainSetIndexPath ?: return null
                    if (!File(indexPath).exists()) {
                        return null
                    }
                    val opened = KLDomainSetIndex.open(indexPath) ?: return null
                    domainSetIndex = opened
                    return opened
                }
            }
        }

        fun dropPreloadedLines() {
            lines = null
        }

        /**
         * Succinct files are binary, so no mapped line reader is offered for them.
         */
        internal fun mappedReader(): KLMappedRuleFileReader? {
            synchronized(resourceLock) {
                if (succinct) {
                    return null
                }
                val currentReader = mappedReader
                if (currentReader != null) {
                    return currentReader
                }
                val opened = KLMappedRuleFileReader.open(filePath) ?: return null
                mappedReader = opened
                return opened
            }
        }

        /**
         * Extra releases do not push the count below zero. The last release after retire closes
         * resources outside the lock.
         */
        fun release() {
            val shouldClose: Boolean
            synchronized(resourceLock) {
                val readers = activeReaders
                if (readers > 0) {
                    activeReaders = readers - 1
                }
                shouldClose = retired && activeReaders == 0
            }
            if (shouldClose) {
                closeResources()
            }
        }

        /**
         * Closes at once when no reader holds the cache; otherwise the last release closes it.
         */
        fun retire() {
            val shouldClose: Boolean
            synchronized(resourceLock) {
                retired = true
                shouldClose = activeReaders == 0
            }
            if (shouldClose) {
                closeResources()
            }
        }

        /**
         * Same lazy opening as domainSetIndex, with no memory of a failed open, so a later call
         * tries again.
         */
        fun ruleSetIndex(): KLRuleSetIndex? {
            synchronized(resourceLock) {
                val currentIndex = ruleSetIndex
                if (currentIndex != null) {
                    return if (currentIndex.isUsable) currentIndex else null
                }
                val indexPath = this.ruleSetIndexPath ?: return null
                if (!File(indexPath).exists()) {
                    return null
                }
                val opened = KLRuleSetIndex.open(indexPath) ?: return null
                ruleSetIndex = opened
                return opened
            }
        }

        /**
         * References are taken and cleared under the lock and closed outside it. Pending deletions
         * are retried afterwards, when at least one resource was closed.
         */
        private fun closeResources() {
            val currentIndex: KLDomainSetLookup?
            val ruleIndex: KLRuleSetIndex?
            val reader: KLMappedRuleFileReader?
            synchronized(resourceLock) {
                currentIndex = domainSetIndex
                domainSetIndex = null
                ruleIndex = ruleSetIndex
                ruleSetIndex = null
                reader = mappedReader
                mappedReader = null
            }
            if (currentIndex != null) {
                currentIndex.close()
            }
            if (ruleIndex != null) {
                ruleIndex.close()
            }
            if (reader != null) {
                reader.close()
            }
            if (currentIndex != null || ruleIndex != null || reader != null) {
                KLRuleCachePathRegistry.retryPendingDeletions()
            }
        }
    }

    /**
     * Identifies a local source file by canonical path, size and modification time, stored in a
     * sidecar beside its published copy.
     */
    class SourceInfo(
        val path: String,
        val size: Long,
        val modified: Long
    ) {
        /**
         * All three values must be equal; a missing or unreadable sidecar never matches.
         */
        fun matches(info: SourceInfo?): Boolean {
            return info != null && path == info.path && size == info.size && modified == info.modified
        }

        // Stores path, size and modification time, one per line, next to the copied file.
        fun write(copy: File) {
            val file = File(sourceInfoPath(copy.path))
            val content = path + "\n" + size.toString() + "\n" + modified.toString() + "\n"
            file.writeText(content)
        }

        companion object {
            /**
             * Null for a null or empty path, a path that cannot be made canonical, or anything
             * that is not a regular file.
             */
            fun forPath(filePath: String?): SourceInfo? {
                val path = filePath ?: return null
                if (path.length <= 0) {
                    return null
                }
                val file = runCatching { File(path).canonicalFile }.getOrNull() ?: return null
                if (!file.isFile()) {
                    return null
                }
                return SourceInfo(file.path, file.length(), file.lastModified())
            }

            /**
             * Null when the sidecar is missing, has fewer than three lines, or holds a size or
             * time that does not parse as a number.
             */
            fun read(copyPath: String): SourceInfo? {
                return runCatching {
                    val lines = File(sourceInfoPath(copyPath)).readLines()
                    if (lines.size < 3) {
                        return@runCatching null
                    } else {
                        SourceInfo(lines.get(0), lines.get(1).toLong(), lines.get(2).toLong())
                    }
                }.getOrNull()
            }
        }
    }
}

/**
 * The combination of every bit ruleSetPayloadFieldsForFile can set: 1, 2, 4, 8, 16, 0x20 for
 * extended-matching, 64, 128 and 256; with all of them set and an address needed, its scan stops
 * early.
 */
private const val ALL_RULE_SET_CACHE_KEY_FIELD_BITS = 0x1FF
