package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Import.KLProviderPayloadConverter
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class KLRuleSetManager(
    private val folderPath: String,
    @Volatile private var preloadRuleSetRules: Boolean,
    private val onRuleSetUpdated: () -> Unit,
    private val ruleFileDownloader: (KLRule, String) -> Unit = Companion::downloadRuleFile,
    private val textDownloader: ((String) -> String)? = null,
    private val localFileBaseFolder: String? = null,
) {
    enum class CacheState {
        None,
        Stale,
        Fresh,
    }

    class DownloadedPayload(val file: File?, val exceededCeiling: Boolean)

    private var retired: Boolean = false
    private val ruleSetQueue = KLSerialQueue("KLRuleSetManager")

    // Mutable state touched from both the serial queue and concurrent download callbacks.
    private val stateLock = Object()
    private val ruleCaches = mutableMapOf<String, RuleSetCache>()
    private val processingRules = mutableSetOf<String>()
    private val updatingRules = mutableSetOf<String>()

    /** Provider-backed rules keyed by rule content. */
    private val providerSources = mutableMapOf<String, Pair<KLRuleProvider, ProviderSnapshot>>()
    private val refreshFailures = mutableMapOf<String, Int>()

    /** Domain rules cached under their [hotRuleKey]. */
    private val hotRuleCache = object : LinkedHashMap<String, KLRule>() {}

    /** Queued work only runs while the generation it was scheduled in is still current. */
    private var generation: Long = 1
    private val outstandingDownloads: AtomicInteger = AtomicInteger()

    init {
        // mkdirs does nothing if the folder already exists.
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
        val scheduledGeneration = currentGeneration() ?: return
        val cacheState =
            restoreCache(
                ruleCopy,
                contentKey,
                ruleCopy.type == KLRuleType.DomainSet,
                contentKey,
                ruleCopy.updateInterval,
                scheduledGeneration,
            )
        // A fresh cache is only refetched when the caller forces it.
        if (cacheState == CacheState.Fresh && !background) return
        synchronized(stateLock) {
            if (!isGenerationCurrentLocked(scheduledGeneration)) return
            // A second call for a key that is already being processed returns here, so each key
            // has at most one refresh in flight.
            if (!processingRules.add(contentKey)) return
        }
        ruleSetQueue.dispatch {
            val completion = Completion {
                synchronized(stateLock) {
                    // The slot is released only if no generation change happened since scheduling,
                    // so work from an older generation cannot drop a newer generation's entry for
                    // the same key.
                    if (generation == scheduledGeneration) processingRules.remove(contentKey)
                }
            }
            val started =
                try {
                    isGenerationCurrent(scheduledGeneration) &&
                        downloadRuleSet(ruleCopy, scheduledGeneration, completion)
                } catch (error: Throwable) {
                    // If the download throws, the slot is released before rethrowing so the key
                    // can be scheduled again.
                    completion.complete()
                    throw error
                }
            // Once started, the download owns the completion; when nothing starts, the slot is
            // released here.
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
        val contentKey = rule.content ?: return
        val scheduledGeneration = currentGeneration() ?: return
        val ruleCopy = rule.copy()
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
                logicProviders = registry,
                downloadPolicy = provider.downloadPolicy,
            )
        synchronized(stateLock) {
            // The provider is recorded only if the generation has not moved on.
            if (isGenerationCurrentLocked(scheduledGeneration)) {
                providerSources[contentKey] = Pair(provider, complete)
            }
        }
        // Local providers are processed at once, with no cache restore and no processing slot
        // claimed.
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
        val cacheState =
            restoreCache(
                ruleCopy,
                contentKey,
                providerIsDomainSet(complete),
                complete.name,
                intervalOfProviderSet(ruleCopy.updateInterval, complete.interval),
                scheduledGeneration,
            )
        // Any restored cache, stale or fresh, marks the provider as updated at the cache time and
        // clears its last error.
        if (cacheState != CacheState.None) {
            // A missing timestamp becomes 0, and the conversion to Long drops the fractional
            // seconds.
            val cacheTimestamp =
                synchronized(stateLock) { ruleCaches[contentKey]?.timestamp } ?: 0.0
            commitProvider(provider, scheduledGeneration) {
                provider.lastUpdated = cacheTimestamp.toLong()
                provider.lastError = ""
            }
        }
        if (cacheState == CacheState.Fresh && !background) return
        val canRefresh =
            synchronized(stateLock) {
                isGenerationCurrentLocked(scheduledGeneration) && processingRules.add(contentKey)
            }
        // The refresh is skipped when the generation moved on or the key is already being
        // processed.
        if (!canRefresh) return
        ruleSetQueue.dispatch {
            val completion = Completion {
                synchronized(stateLock) {
                    if (generation == scheduledGeneration) processingRules.remove(contentKey)
                }
            }
            val started =
                try {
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

    private fun payloadLooksNative(lines: Sequence<String>): Boolean {
        var ruleLines = 0
        for (line in lines) {
            val trimmed = line.trim()
            // Blank lines and lines starting with #, // or ; do not count as rule lines.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("//") || trimmed.startsWith(";")) {
                continue
            }
            // YAML list entries or a payload: key mean the payload is not in native line format.
            if (trimmed.startsWith("- ") || trimmed.startsWith("-\t")) return false
            if (trimmed.lowercase(Locale.ROOT).startsWith("payload:")) return false
            ruleLines++
        }
        // A payload with no rule lines, such as an empty one or one with only comments, is not
        // treated as native.
        return ruleLines > 0
    }

    private fun acquireCurrentCache(contentKey: String): RuleSetCache? {
        synchronized(stateLock) {
            val cache = ruleCaches[contentKey]
            // Returns null when there is no cache for the key or when acquiring it fails.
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
        // Wrapping past Long.MAX_VALUE gives Long.MIN_VALUE, so 0 is only reached from -1; that
        // step goes from -1 to 1, keeping 0 out of use as a generation.
        val previous = generation
        generation = previous + 1L
        if (generation == 0L) {
            generation = previous + 2L
        }
        // Failure counts belong to one generation and start over whenever it advances.
        refreshFailures.clear()
    }

    private fun buildRuleFromLine(line: String, rule: KLRule, isDomainSet: Boolean): KLRule {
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
        val isIndexFile = isDomainSet && KLSuccinctDomainIndex.isIndexPath(file.name)
        val lines: List<String>? =
            if (preloadRuleSetRules && !isIndexFile) {
                if (isDomainSet) {
                    val indexPath = domainSetIndexPath(file.canonicalPath)
                    if (File(indexPath).exists()) null else readRuleLines(file)
                } else {
                    readRuleLines(file)
                }
            } else {
                null
            }
        val payloadFields =
            if (isDomainSet) {
                // Domain sets carry no payload fields.
                Pair(0, false)
            } else {
                ruleSetPayloadFieldsForFile(file.canonicalPath)
            }
        val payloadFieldCount = payloadFields.first
        val hasPayloadField = payloadFields.second
        val canonicalPath = file.canonicalPath
        val domainIndexPath = if (isDomainSet && !isIndexFile) domainSetIndexPath(file.canonicalPath) else null
        val ruleIndexPath = if (!isDomainSet) ruleSetIndexPath(file.canonicalPath) else null
        val ruleCount =
            if (isIndexFile) {
                // Index files report their entry count; clamp it to the Int range.
                val count = entryCount ?: KLSuccinctDomainIndex.probe(file.canonicalPath).entryCount ?: 0L
                (if (count > Int.MAX_VALUE.toLong()) Int.MAX_VALUE.toLong() else count).toInt()
            } else {
                // When lines were not preloaded, they are counted from the file.
                lines?.size ?: countRuleLines(file)
            }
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

    private fun cacheHotRule(rule: KLRule, lookupRule: KLRule, cache: RuleSetCache, contentKey: String) {
        if (rule.type == KLRuleType.Domain || rule.type == KLRuleType.DomainSuffix) {
            val hotKey = hotRuleKey(cache, lookupRule, contentKey) ?: return
            synchronized(stateLock) {
                // Hot rules are stored only while this exact cache instance is still the
                // registered one, so a replaced cache cannot add stale entries.
                if (ruleCaches[cache.contentKey] === cache) {
                    hotRuleCache[hotKey] = rule.copy()
                }
            }
        }
    }

    // Reads the timestamp from a "<key>_<timestamp>..." cache file name.
    private fun cacheTimestamp(fileName: String, key: String): Double? {
        val prefix = "${key}_"
        if (fileName.startsWith(prefix)) {
            val rest = fileName.removePrefix(prefix)
            // The timestamp runs up to the next underscore, or to the end if there is none: key
            // "abc" and name "abc_12.5_x" give 12.5. Zero, negative or unparsable values give
            // null.
            val timestamp = rest.substringBefore('_', rest).toDoubleOrNull()
            if (timestamp != null && timestamp > 0.0) {
                return timestamp
            }
        }
        return null
    }

    private fun commitProvider(provider: KLRuleProvider, scheduledGeneration: Long, commit: () -> Unit): Boolean {
        return synchronized(stateLock) {
            // The commit block runs under the lock and only for the current generation; the result
            // tells whether it ran.
            if (!isGenerationCurrentLocked(scheduledGeneration)) {
                false
            } else {
                commit()
                true
            }
        }
    }

    private fun continueOnQueue(scheduledGeneration: Long, file: File?, block: () -> Unit) {
        // Work from a stale generation never runs; its downloaded file is deleted and the counter
        // is still decremented, so each download decrements it exactly once.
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

    private fun conversionOf(payload: KLProviderPayloadConverter.RuleProviderPayload): ProviderConversion {
        // When errors exist, no converted lines are passed on and the errors are joined with "; ".
        if (payload.errors.isEmpty()) {
            return ProviderConversion(payload.convertedLines, payload.warnings, payload.errors)
        }
        return ProviderConversion(
            warnings = payload.warnings,
            errors = payload.errors,
            error = payload.errors.joinToString("; "),
        )
    }

    private fun conversionOfDownloadedPayload(
        payload: DownloadedPayload,
        snapshot: ProviderSnapshot,
        stage: Boolean,
    ): ProviderConversion {
        // An oversized payload is reported before the file is checked, even if a partial file
        // exists.
        if (payload.exceededCeiling) {
            return ProviderConversion(error = payloadCeilingError(ruleProviderMaximumPayloadSize()))
        }
        val file = payload.file ?: return ProviderConversion(error = "rule provider download failed")
        try {
            if (stage) {
                return stageDownloadedProviderPayload(file, snapshot)
            }
            // An empty downloaded file counts as a failed download.
            if (file.length() == 0L) {
                return ProviderConversion(error = "rule provider download failed")
            }
            return convertProviderFile(snapshot, file, "rule provider download failed")
        } finally {
            // The downloaded file is deleted on every path, including staging and thrown errors.
            file.delete()
        }
    }

    companion object {
        private const val DOMAIN_INDEX_SUFFIX = ".domainset.sqlite"
        /**
         * 65536 bytes is 64 KiB.
         */
        private const val DOWNLOAD_CHUNK_BYTES = 65536
        /**
         * 268435456 bytes is 256 MiB.
         */
        private const val PROVIDER_PAYLOAD_MAXIMUM_BYTES = 268435456L
        private const val RETRY_FLOOR_SECONDS = 10.0
        private const val RULE_SET_INDEX_SUFFIX = ".ruleset.sqlite"
        private const val SOURCE_INFO_SUFFIX = ".source"
        /**
         * 262144 bytes is 256 KiB.
         */
        private const val UNINDEXED_PAYLOAD_LIMIT_BYTES = 262144L
        private const val WRITE_BUFFER_BYTES = 65536
        private val UTF8_BOM = byteArrayOf(-17, -69, -65)

        @Volatile
        private var providerPayloadCeilingOverride: Long = -1L

        @Volatile
        private var retryFloorOverrideSeconds: Double = -1.0

        /**
         * Android runs fewer downloads at once.
         */
        private val DOWNLOAD_CONCURRENCY = if (isAndroidRuntime()) 2 else 4
        /**
         * The pool is shared by every instance and is created on first use.
         */
        private val downloadPool by lazy { Executors.newFixedThreadPool(DOWNLOAD_CONCURRENCY) }
        private val retryScheduler by lazy {
            // A daemon thread keeps the retry scheduler from holding the JVM open.
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable).apply { isDaemon = true }
            }
        }
    }
}
