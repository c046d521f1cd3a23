package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import java.io.File

class KLRuleSetManager {
    private val ruleSetQueue = KLSerialQueue("com.example.klne.ruleset.queue", KLQueuePriority.BACKGROUND)
    private val stateLock = Any()
    private val ruleCaches = mutableMapOf<String, RuleSetCache>()
    private val processingRules = mutableSetOf<String>()
    private val updatingRules = mutableSetOf<String>()
    private val providerSources = mutableMapOf<String, Pair<String, com.CalreZa.KLNEKit.Configurations.Rules.KLProviderRulesSourceConfig>>()
    private val hotRuleCache = object : LinkedHashMap<String, KLRule>() {}
    private var retired: Boolean = false
    @Volatile
    private var preloadRuleSetRules: Boolean = false

    fun match(
        rule: KLRule,
        session: KLConnectSession,
        test: (KLRule) -> Boolean
    ): KLRule? {
        val key = rule.content ?: return null
        val retainedCache = acquireCurrentCache(key) ?: return null
        // Once the cache is acquired, each exit must release it. This early return happens before
        // the try block, so it releases the cache by hand.
        val shortPathLease = KLRuleCachePathRegistry.acquireTransientPath(retainedCache.filePath)
        if (shortPathLease == null) {
            retainedCache.release()
            return null
        }
        try {
        if (!File(retainedCache.filePath).exists()) return null
        scheduleUpdateIfNeeded(rule, retainedCache)

        val isDomainSetRule = rule.type == KLRuleType.DomainSet || retainedCache.isDomainSet
        if (isDomainSetRule) {
            retainedCache.domainSetIndex()?.let { lookup ->
                return matchDomainSetWithIndex(rule, session, lookup, test)?.also { matched ->
                    stampRuleSetDiagnostics(matched, rule, "domain-set", retainedCache.source)
                }
            }
            // A succinct cache without a domain-set index has no other way to match here, so the
            // lookup ends with no match.
            if (retainedCache.succinct) return null
        }

        // The lines are read once, so a concurrent setPreloadRuleSetRules cannot change which
        // source this match scans partway through.
        val preloadedLines = retainedCache.lines
        val isMihomoRuleSet = !isDomainSetRule
        if (isMihomoRuleSet) {
            val index = retainedCache.ruleSetIndex()
            if (index != null) {
                val indexedMatch = index.matchedRuleForSession(session, rule.direction, test)
                // A usable index is final even when it finds no match. Only an unusable index
                // falls through to the hot cache and the line scan.
                if (indexedMatch != null || index.isUsable) {
                    indexedMatch?.let { matched ->
                        matched.directionFactory = KLPolicyManager.getFactory(rule.direction, rule.content)
                        stampRuleSetDiagnostics(matched, rule, "rule-set", retainedCache.source)
                    }
                    return indexedMatch
                }
            }
        }
        findHotRule(rule, retainedCache, session.host, test)?.let { cachedRule ->
            cachedRule.directionFactory = KLPolicyManager.getFactory(rule.direction, rule.content)
            stampRuleSetDiagnostics(cachedRule, rule, if (isMihomoRuleSet) "rule-set" else "domain-set", retainedCache.source)
            return cachedRule
        }

        if (preloadedLines != null) {
            for (line in preloadedLines) {
                val candidate = buildRuleFromLine(line, rule, isDomainSetRule) ?: continue
                if (!test(candidate)) continue
                candidate.directionFactory = KLPolicyManager.getFactory(rule.direction, rule.content)
                stampRuleSetDiagnostics(candidate, rule, if (isMihomoRuleSet) "rule-set" else "domain-set", retainedCache.source)
                // The first line that matches is kept, so findHotRule can answer a later lookup
                // without scanning again.
                cacheHotRule(candidate, rule, retainedCache, session.host)
                return candidate
            }
            return null
        }

        return streamMatch(retainedCache, rule, isDomainSetRule, session.host, test)?.also { matched ->
            stampRuleSetDiagnostics(matched, rule, if (isMihomoRuleSet) "rule-set" else "domain-set", retainedCache.source)
        }
        } finally {
            // Runs on every return inside the try, so the cache reference and the path lease are
            // never leaked.
            retainedCache.release()
            shortPathLease.close()
        }
    }

    fun payloadSummaryForRule(rule: KLRule): Map<String, Any>? = synchronized(stateLock) {
        val key = rule.content ?: return null
        val cache = ruleCaches[key]
        // An empty file path means nothing has been published yet.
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

    fun retire() {
        val retiredCaches = synchronized(stateLock) {
            // Makes retire run only once. Caches are retired and their paths released outside the
            // lock, and the queue is closed last.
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

    fun ruleCountForProvider(name: String): Int = synchronized(stateLock) {
        // Only registered providers report a count. Unknown names give 0.
        if (providerSources.containsKey(name)) ruleCaches[name]?.ruleCount ?: 0 else 0
    }

    fun ruleSetWaitsForAddress(rule: KLRule): Boolean = synchronized(stateLock) {
        val key = rule.content ?: return@synchronized false
        ruleCaches[key]?.waitsForAddress ?: false
    }

    fun setPreloadRuleSetRules(preloadRuleSetRules: Boolean) {
        val caches = synchronized(stateLock) {
            if (this.preloadRuleSetRules == preloadRuleSetRules || retired) return
            this.preloadRuleSetRules = preloadRuleSetRules
            hotRuleCache.clear()
            ruleCaches.values.toList()
        }
        // Reload or drop the preloaded lines of every cache that is still alive.
        for (cache in caches) {
            // A cache retired after the snapshot cannot be acquired and is skipped.
            if (!cache.acquire()) continue
            val lease = KLRuleCachePathRegistry.acquireTransientPath(cache.filePath)
            try {
                // Lines are loaded only when preloading is on, the path lease was granted and the
                // cache does not answer from its index file. Otherwise null sends match to
                // streamMatch.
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

    enum class CacheState {
        None,
        Stale,
        Fresh
    }
}
