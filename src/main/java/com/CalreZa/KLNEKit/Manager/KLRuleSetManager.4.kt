package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Utils.KLRuleFileReader
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

public class KLRuleSetManager {
    @Volatile
    private var preloadRuleSetRules = false
    private val refreshFailures = mutableMapOf<String, Int>()

    class PublishFailure(var reason: String? = null)

    enum class CacheState {
        None,
        Stale,
        Fresh,
    }

    private val folderPath: String

    private val onRuleSetUpdated: () -> Unit

    private val ruleSetQueue: KLSerialQueue

    private val stateLock = Any()
    private val ruleCaches: MutableMap<String, RuleSetCache> = mutableMapOf()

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
        val token = UUID.randomUUID().toString()
        // These are seconds with a fractional part. Locale.US keeps a dot as the separator, so
        // 12.5 seconds formats as "12.500000". The random token keeps names distinct within one
        // timestamp.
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
        val tempDomainIndexFile = File(domainSetIndexPath(tempFinalFile.absolutePath))
        val finalDomainIndexFile = File(domainSetIndexPath(finalFile.absolutePath))
        val tempRuleIndexFile = File(ruleSetIndexPath(tempFinalFile.absolutePath))
        val finalRuleIndexFile = File(ruleSetIndexPath(finalFile.absolutePath))
        try {
            moveReplacing(tempFile, tempFinalFile)
            var succinctEntries: Long? = null
            if (useSuccinct) {
                val probe = KLSuccinctDomainIndex.probe(tempFinalFile.absolutePath, true)
                if (probe.error != null) {
                    val reason = "DOMAIN-SET .mmap index is invalid: ${probe.error}"
                    KLLogWarning { "Rule set $id: $reason" }
                    // The reason is only filled on validation refusals, not when the generation is
                    // stale or an exception occurs.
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
                        // The 262_144-byte limit is 256 KiB. An unindexed payload above it is
                        // refused unless preloadRuleSetRules is set. For example, 1_048_576 bytes
                        // reports as "1.0 MB".
                        if (!preloadRuleSetRules && payloadBytes > 262_144L) {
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
                    if (!KLRuleSetIndex.buildIndexForRuleFile(tempFinalFile.absolutePath, tempRuleIndexFile.absolutePath)) {
                        tempRuleIndexFile.delete()
                        KLLogWarning { "Rule set $id: RULE-SET index build failed; publishing without an index" }
                    }
                }
            }
            // Indexing can take long, so the generation is checked again right before the files
            // become visible under their final names.
            if (!isGenerationCurrent(generation)) {
                removeRuleCache(tempFinalFile.absolutePath)
                return false
            }
            // The payload is moved before its indexes. An index therefore never appears beside a
            // final path that has no payload.
            moveReplacing(tempFinalFile, finalFile)
            if (tempDomainIndexFile.exists()) {
                moveReplacing(tempDomainIndexFile, finalDomainIndexFile)
            }
            if (tempRuleIndexFile.exists()) {
                moveReplacing(tempRuleIndexFile, finalRuleIndexFile)
            }
            // Source info is only written when the copy has an index or is succinct.
            // reusesPublishedCopy only reuses copies that have one.
            if (sourceInfo != null && (useSuccinct || finalDomainIndexFile.exists() || finalRuleIndexFile.exists())) {
                runCatching { sourceInfo.write(finalFile) }.exceptionOrNull()?.let { writeError ->
                    KLLogDeveloper { "Failed to write rule set source info: $writeError" }
                }
            }
            // The lease keeps the new path pinned until publishCache has run. It is closed in the
            // inner finally block whatever the outcome.
            val publishedLease =
                KLRuleCachePathRegistry.pinDiscoveredPath(
                    finalFile.absolutePath,
                    folderPath,
                    outbound,
                    timestamp,
                )
            // Without a lease, the final files are dropped unless another holder references them.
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
            removeRuleCache(tempFinalFile.absolutePath)
            KLRuleCachePathRegistry.discardPathIfUnreferenced(finalFile.absolutePath)
            KLLogWarning { "Failed to publish downloaded rule set: $exception" }
            return false
        } finally {
            // This runs on every exit. After a successful move the temp file is already gone.
            tempFile.delete()
        }
    }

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
                // A non-positive timestamp always counts as stale.
                if (cache.timestamp > 0.0 && age <= maxAge) CacheState.Fresh else CacheState.Stale
            }
        }

    private fun createRetryScheduler(): ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable -> createRetryThread(runnable) }

    private fun createRetryThread(runnable: Runnable): Thread =
        Thread(runnable, "KLRuleSetManager-retry").apply { isDaemon = true }

    private fun readRuleLines(file: File): List<String> =
        runCatching {
            KLRuleFileReader.readLines(file.absolutePath)
                .mapNotNull { normalizedRuleLine(it) }
        }.getOrDefault(emptyList())

    private fun removeRuleCache(filePath: String) {
        File(filePath).delete()
        File(domainSetIndexPath(filePath)).delete()
        File(ruleSetIndexPath(filePath)).delete()
        File(sourceInfoPath(filePath)).delete()
    }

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
                    // A later failure changes the stored attempt count, and a successful publish
                    // removes it. Either one cancels this retry.
                    isGenerationCurrentLocked(generation) && refreshFailures[outbound] == attempt
                }
            if (shouldRetry) {
                enqueueRefresh(outbound, rule, generation)
            }
        }
    }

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
                // For domain sets, a succinct copy cannot stand in for a non-succinct one, or the
                // reverse.
                cache.succinct == succinct && cache.domainSetIndex() != null
            } else {
                cache.ruleSetIndex() != null
            }
        } finally {
            // The acquired cache is released on every return path.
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
        // A leading comma leaves an empty type, which sets no field bit.
        if (separatorIndex == 0) {
            return 0
        }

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

    private fun ruleSetPayloadFieldsForFile(filePath: String): Pair<Int, Boolean> {
        var bits = 0
        var needsAddress = false
        File(filePath).useLines(Charsets.UTF_8) { lines ->
            for (line in lines) {
                // Scanning stops early once all nine bits are set and an address is known to be
                // needed.
                if (bits == ALL_RULE_SET_CACHE_KEY_FIELD_BITS && needsAddress) return@useLines
                val normalized = normalizedRuleLine(line) ?: continue
                val fieldBit = ruleSetCacheKeyFieldBitForPayloadLine(normalized)
                bits = bits or fieldBit
                // Only address-type lines (bit 0x100) are checked, and once one needs an address
                // the flag stays true.
                if (!needsAddress && (fieldBit and 0x100) != 0) {
                    needsAddress = ruleSetPayloadLineNeedsAddress(normalized)
                }
                if (normalized.contains("extended-matching", ignoreCase = true)) {
                    // Bit 0x20 comes only from this marker, never from the rule type.
                    bits = bits or 0x20
                }
            }
        }
        return Pair(bits, needsAddress)
    }
}

/**
 * This is 1 | 2 | 4 | ... | 256, the union of all nine field bits.
 */
private const val ALL_RULE_SET_CACHE_KEY_FIELD_BITS = 0x1FF
