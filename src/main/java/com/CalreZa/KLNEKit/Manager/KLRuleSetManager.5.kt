package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class KLRuleSetManager {
    private var retired = false

    private val ruleSetQueue = KLSerialQueue()
    private val stateLock = Any()
    private val ruleCaches = hashMapOf<String, RuleSetCache>()
    private val processingRules = hashSetOf<String>()
    private val updatingRules = hashSetOf<String>()
    private val providerSources = hashMapOf<String, Pair<File, ProviderSnapshot?>>()
    private val refreshFailures = hashMapOf<String, Int>()
    private val hotRuleCache = object : LinkedHashMap<String, KLRule>() {}
    private var generation = 0L
    private val outstandingDownloads = AtomicInteger()

    class PublishFailure(var reason: String? = null)

    private fun ruleSetPayloadLineNeedsAddress(line: String): Boolean {
        val commaIndex = line.indexOf(',')
        // A line without a comma has no type to inspect, so it is treated as needing an address.
        if (commaIndex < 0) return true
        val ruleType = payloadLineType(line, commaIndex)
        val isHostnameType = ruleType == "HOSTNAME-TYPE"
        // Only address-matching types and HOSTNAME-TYPE can need an address; every other type
        // returns false.
        if (!isHostnameType && ruleType != "IP-CIDR" && ruleType != "IP-CIDR6" && ruleType != "GEOIP" && ruleType != "IP-ASN") {
            return false
        }
        val segments = line.substring(commaIndex + 1).split(',')
        if (isHostnameType) {
            // For HOSTNAME-TYPE, only the last segment decides. DOMAIN and SIMPLE (in any case)
            // need no address.
            val hostnameType = segments.last().trim()
            return !hostnameType.equals("DOMAIN", ignoreCase = true) &&
                !hostnameType.equals("SIMPLE", ignoreCase = true)
        }
        var policyStartIndex = 1
        // A line with a value but no options always needs an address.
        if (segments.size <= policyStartIndex) return true
        for (index in policyStartIndex until segments.size) {
            val option = segments[index].trim { it == ' ' || it == '\t' }
            // The option must be exactly "no-resolve" or be followed by whitespace, so
            // "no-resolved" does not count and the line still needs an address.
            if (option.startsWith("no-resolve", ignoreCase = true) &&
                (option.length == 10 || " \t\r\n".indexOf(option[10]) >= 0)
            ) return false
        }
        return true
    }

    private fun scheduleUpdateIfNeeded(rule: KLRule, cache: RuleSetCache) {
        // Elapsed time is in fractional seconds, matching cache.timestamp, which is compared in
        // seconds.
        val elapsed = System.currentTimeMillis() / 1000.0 - cache.timestamp
        if (rule.updateInterval > 0 && elapsed <= rule.updateInterval) return
        var queuedGeneration: Long? = null
        synchronized(stateLock) {
            // Bail out if the generation has advanced or this cache object has been replaced for
            // its key.
            if (
                !isGenerationCurrentLocked(cache.generation) ||
                ruleCaches.get(cache.contentKey) !== cache
            ) return@synchronized
            val snapshot = providerSources.get(cache.contentKey)?.second
            val effectiveUpdateInterval = when {
                snapshot != null && "http".equals(snapshot.type, ignoreCase = true) ->
                    intervalOfProviderSet(rule.updateInterval, snapshot.interval)
                else -> rule.updateInterval
            }
            // A refresh is queued only when the interval has passed and no refresh failure is
            // recorded for this key.
            if (effectiveUpdateInterval > 0 && !(elapsed <= effectiveUpdateInterval) &&
                (refreshFailures.get(cache.contentKey) ?: 0) <= 0
            ) queuedGeneration = generation
        }
        queuedGeneration?.let { capturedGeneration ->
            enqueueRefresh(cache.contentKey, rule.copy(), capturedGeneration)
        }
    }

    private fun sha1(value: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned, so the
        // 20-byte digest gives 40 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun stageDownloadedProviderPayload(file: File, snapshot: ProviderSnapshot): ProviderConversion {
        val maximumBytes = ruleProviderMaximumPayloadSize()
        val path = Files.createTempFile("klrule-provider-", ".tmp")
        val staged = path.toFile()
        try {
            file.inputStream().use { source ->
                stageProviderPayload(source, staged, maximumBytes)
            }
            // An empty staged payload is reported as a failed download rather than published.
            if (staged.length() == 0L) {
                staged.delete()
                return ProviderConversion(error = "rule provider download failed")
            }
            return ProviderConversion(sourceFile = staged)
        } catch (ex: KLRuleProviderPayloadTooLargeException) {
            staged.delete()
            return ProviderConversion(error = payloadCeilingError(ex.ceiling))
        } catch (ex: Exception) {
            staged.delete()
            val logManager = KLLogManager
            val level = KLLogLevel.Warning
            // The message lambda is built only when warnings fall within the file log level and
            // some log section is enabled.
            if (level.priority <= logManager.fileLogLevel.priority &&
                logManager.logSection != KLLogSection.None.mask
            ) {
                logManager.logFromCaller({ "Failed to stage rule provider ${snapshot.url}: ${ex.message}" }, level)
            }
            return ProviderConversion(error = "rule provider download failed")
        }
    }

    private fun stageLocalProviderPayload(uriOrPath: String?, passthrough: Boolean = false): ProviderConversion {
        val source = uriOrPath?.let(::File)
        // A null path or a non-regular file is rejected before any temp file is created.
        if (source == null || !source.isFile) {
            return ProviderConversion(error = "file rule provider cannot be read")
        }
        val path = Files.createTempFile("klrule-provider-", ".tmp")
        val staged = path.toFile()
        return try {
            // Passthrough copies the file as is and skips the size ceiling. createdSourceFile is
            // true only in this case.
            if (passthrough) {
                Files.copy(source.toPath(), staged.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } else {
                source.inputStream().use { input ->
                    val maximumBytes = ruleProviderMaximumPayloadSize()
                    stageProviderPayload(input, staged, maximumBytes)
                }
            }
            ProviderConversion(sourceFile = staged, createdSourceFile = passthrough)
        } catch (ex: KLRuleProviderPayloadTooLargeException) {
            staged.delete()
            ProviderConversion(error = payloadCeilingError(ex.ceiling))
        } catch (ex: Exception) {
            staged.delete()
            ProviderConversion(error = "file rule provider cannot be read")
        }
    }

    private fun stampRuleSetDiagnostics(
        expandedRule: KLRule,
        ruleSetRule: KLRule,
        source: String,
        sourceName: String
    ) {
        expandedRule.matchSource = source
        // An empty sourceName falls back to the rule-set rule's content.
        expandedRule.ruleSetSource = sourceName.ifEmpty { ruleSetRule.content }
    }

    private fun startsWithJsonObject(content: String): Boolean {
        var index = 0
        while (index < content.length) {
            val ch = content[index]
            // Leading whitespace and a byte-order mark are skipped. Empty or all-whitespace
            // content returns false.
            if (ch.isWhitespace() || ch == '\uFEFF') {
                index++
                continue
            }
            return ch == '{'
        }
        return false
    }

    private fun streamMatch(
        cache: RuleSetCache,
        ruleSetRule: KLRule,
        expandDomainSuffixSearch: Boolean,
        contentKey: String,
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
                    // Another match won the race, so this one is dropped and the search ends.
                    if (matchedRule.get() != null) return@search true
                }
                // Only the winning rule gets a factory and goes into the hot cache.
                expandedRule.directionFactory =
                    KLPolicyManager.getFactory(ruleSetRule.direction, ruleSetRule.content)
                cacheHotRule(expandedRule, ruleSetRule, cache, contentKey)
                true
            }
            return matchedRule.get()
        }

        // Without a mapped reader, the file is scanned in order and the first match is returned. A
        // missing file yields null.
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
        // Empty input or a stale generation returns false before any temp file exists.
        if (lines.isEmpty() || !isGenerationCurrent(generation)) return false
        val temporary = Files.createTempFile("klrule-provider-", ".tmp").toFile()
        return try {
            temporary.bufferedWriter(Charsets.UTF_8, 65536).use { writer ->
                for (line in lines) {
                    writer.write(line)
                    writer.write("\n")
                }
            }
            publishDownloadedFile(temporary, behavior, formatIsText, contentKey, ruleText, generation, staleConfirmed, info = snapshot)
        } catch (ex: Exception) {
            val logManager = KLLogManager
            val level = KLLogLevel.Warning
            if (level.priority <= logManager.fileLogLevel.priority &&
                logManager.logSection != KLLogSection.None.mask
            ) {
                logManager.logFromCaller({ "Failed to write rule provider lines for $contentKey: ${ex.message}" }, level)
            }
            // The temp file is deleted only when writing or publishing throws.
            temporary.delete()
            false
        }
    }

    private fun writtenPayload(content: String): File {
        val path = Files.createTempFile("klrule-download-", ".tmp")
        val file = path.toFile()
        file.writeText(content)
        return file
    }

    fun aggregatedCacheKeyFieldMask(): Int {
        synchronized(stateLock) {
            var mask = 0
            for (cache in ruleCaches.values) {
                // The result is the OR of every cache's mask, and 0 when there are no caches.
                mask = mask or cache.cacheKeyFieldMask
            }
            return mask
        }
    }

    internal fun awaitIdleForTesting() {
        while (true) {
            // Drain the serial queue first, then poll until downloads finish or no generation is
            // current.
            ruleSetQueue.sync {}
            if (outstandingDownloads.get() == 0 || currentGeneration() == null) {
                return
            }
            Thread.sleep(10L)
        }
    }

    fun cleanAll() {
        val removedCaches: List<RuleSetCache>
        synchronized(stateLock) {
            if (retired) {
                return
            }
            // Advancing the generation under the lock makes already queued work for the old
            // generation fail its currency checks.
            advanceGenerationLocked()
            processingRules.clear()
            updatingRules.clear()
            providerSources.clear()
            hotRuleCache.clear()
            removedCaches = ruleCaches.values.toList()
            ruleCaches.clear()
        }
        // Caches are retired and their paths released outside the lock.
        removedCaches.forEach { cache ->
            cache.retire()
            KLRuleCachePathRegistry.releasePublishedPath(cache.filePath)
        }
        // Disk cleanup runs on the serial queue after in-memory state is cleared.
        ruleSetQueue.dispatch {
            cleanAllCaches()
        }
    }

    fun handleMemoryWarning(closeTrieSessions: Boolean) {
        // The list is copied under the lock, and preloaded lines are dropped outside it.
        val caches = synchronized(stateLock) { ruleCaches.values.toList() }
        caches.forEach { it.dropPreloadedLines() }
        if (closeTrieSessions) KLDomainSetIndexGovernor.closeAll()
    }

    fun invalidatePendingOperations() {
        synchronized(stateLock) {
            if (retired) {
                return
            }
            // Unlike cleanAll, this keeps caches, provider sources and the hot cache.
            advanceGenerationLocked()
            processingRules.clear()
            updatingRules.clear()
        }
        ruleSetQueue.dispatch {
            invalidatePendingOperationsTask()
        }
    }
}
