package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Import.KLProviderPayloadConverter
import com.CalreZa.KLNEKit.Configurations.Import.KLYAMLLimits
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Network.KLConnectSession
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 规则集（RULE-SET 规则 / rule-provider）manager
 *
 * 支持格式：native/surge 规则列表、mihomo YAML 与 sing-box source JSON；二进制 .srs 不能被读取
 */
class KLRuleSetManager(private val folderPath: String, private val localFileBaseFolder: String) {
    private val stateLock = Any()
    private val ruleCaches: MutableMap<String, RuleSetCache> = HashMap()
    private val refreshFailures: MutableMap<String, Int> = HashMap()
    private val hotRuleCache = object : LinkedHashMap<String, KLRule?>() {}

    enum class CacheState { None, Stale, Fresh }

    class DownloadedPayload(val file: File?, val exceededCeiling: Boolean)

    // 索引路径无法由同级源文件构建时，改读同级源文件
    private fun localPayloadSource(path: String?, providerIsDomainSet: Boolean): Pair<String?, Boolean> {
        if (path != null && providerIsDomainSet) {
            if (KLSuccinctDomainIndex.isIndexPath(path)) {
                if (KLSuccinctDomainIndex.ensureBuiltFromSibling(path)) {
                    // The index is usable, so the caller reads it as an index rather than as a
                    // rule list.
                    return Pair(path, true)
                }
                // The sibling source path is the index path with its last five characters removed.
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
                // With no index and no sibling file, the index path is kept and still flagged as
                // an index, so the failure shows up when it is read.
                return Pair(path, true)
            }
        }
        return Pair(path, false)
    }

    private fun matchDomainSetWithIndex(rule: KLRule, session: KLConnectSession, lookup: KLDomainSetLookup,
            accept: (KLRule) -> Boolean): KLRule? {
        val host = session.host?.takeUnless { it.isBlank() } ?: return null
        // Domain sets never match a connection whose original destination is an IP.
        if (session.oriIsIP) return null
        val line = lookup.matchedRuleLineForHost(host) ?: return null
        val matched = buildRuleFromLine(line, rule, true) ?: return null
        if (accept(matched)) {
            // The direction factory is attached only to a rule the caller accepted.
            matched.directionFactory = KLPolicyManager.getFactory(rule.direction, rule.content)
            return matched
        }
        return null
    }

    @Throws(IOException::class)
    private fun moveReplacing(source: File, target: File) {
        // The target folder is created first so the move does not fail on a missing directory.
        target.parentFile?.mkdirs()
        try {
            // An atomic move is tried first. Where the file system cannot move atomically, the
            // target is still replaced, but not atomically.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun normalizedRuleLine(raw: String): String? {
        val line = raw.trim()
        // Blank lines and lines starting with # or // yield null, so mapNotNull drops them.
        if (line.isEmpty() || line.startsWith('#') || line.startsWith("//")) return null
        return line
    }

    private fun normalizedProviderLines(snapshot: ProviderSnapshot, text: String): ProviderConversion {
        val format = snapshot.format.lowercase(Locale.ROOT)
        if (format == "native" || format == "surge") {
            val lines = text.lines().mapNotNull { normalizedRuleLine(it) }
            return ProviderConversion(lines)
        }
        if (isSingBoxSourceFormat(format)) {
            return conversionOf(KLProviderPayloadConverter.convertSingBoxRuleSetSourceJSON(text, snapshot.name))
        }
        // A JSON object payload under another format is taken as sing-box source only if it
        // converts without errors. Otherwise it falls through to mihomo YAML.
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
        // The native fallback applies only when YAML parsing failed and the text looks like native
        // rule lines.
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

    private fun noteRefreshFailure(key: String, rule: KLRule, interval: Long, generation: Long) {
        val failures = synchronized(stateLock) {
            // This return leaves noteRefreshFailure from inside the inline lock block. A stale
            // generation neither counts the failure nor schedules a retry.
            if (!isGenerationCurrentLocked(generation)) return
            val next = (refreshFailures[key] ?: 0) + 1
            refreshFailures[key] = next
            next
        }
        val delaySeconds = ruleSetRefreshRetryDelaySeconds(failures, interval)
        val logManager = KLLogManager
        val level = KLLogLevel.Developer
        if (level.priority <= logManager.fileLogLevel.priority
                && logManager.logSection != KLLogSection.None.mask) {
            logManager.logFromCaller({ "rule set $key refresh failed ($failures); retrying in ${delaySeconds}s" },
                    level)
        }
        // 弱引用：manager 释放后不再重试
        val reference = WeakReference(this)
        val retryRule = rule.copy()
        retryScheduler.schedule(Runnable {
            reference.get()?.retryRefresh(key, retryRule, failures, generation)
        }, (delaySeconds * 1000).toLong(), TimeUnit.MILLISECONDS)
    }

    private fun payloadCeilingError(limit: Long): String {
        // The size is shown in MB only for whole megabytes. For example, 5242880 gives "5MB",
        // 1572864 gives "1536KB", and 1000 gives "0KB" by integer division.
        val size = if (limit >= 1048576L && limit % 1048576L == 0L) {
            "${limit / 1048576L}MB"
        } else {
            "${limit / 1024}KB"
        }
        return "rule provider payload exceeds the $size limit"
    }

    @Throws(IOException::class)
    private fun payloadLineType(line: String, end: Int): String {
        // Spaces and tabs are removed and the result is uppercased, so " domain - suffix " up to
        // its end gives "DOMAIN-SUFFIX". An end past the line length throws.
        return line.substring(0, end).filter { it != ' ' && it != '\t' }.uppercase(Locale.ROOT)
    }

    private fun processProvider(rule: KLRule, provider: KLRuleProvider, snapshot: ProviderSnapshot, key: String,
            generation: Long, isRefresh: Boolean, completion: Completion = Completion { }): Boolean {
        val keyHash = sha1(key)
        val providerIsDomainSet = providerIsDomainSet(snapshot)
        // An initial load of a local provider loads the last-good cache first. The generation is
        // then rechecked, because that load can outlast it.
        if (!isRefresh && isLocalProvider(snapshot)) {
            loadLocalCache(rule, key, providerIsDomainSet, snapshot.name, generation, snapshot.interval)
        }
        if (!isGenerationCurrent(generation)) return false
        val canStream = providerFormatCanStream(snapshot.format)
        val interval = intervalOfProviderSet(rule.updateInterval, snapshot.interval)
        var info: SourceInfo? = null
        val conversion: ProviderConversion = if (isBinarySingBoxRuleSet(snapshot)) {
            ProviderConversion(error = "binary .srs rule sets cannot be read; point the provider at the sing-box source (.json) form")
        } else when (snapshot.type.lowercase(Locale.ROOT)) {
            "http" -> {
                // && binds tighter than ||. The check skips an initial load whose published cache
                // is fresh, and skips a refresh when auto-refresh is disabled by a negative
                // interval.
                if (!isRefresh && publishedCacheState(key, interval) == CacheState.Fresh
                        || isRefresh && interval < 0L) {
                    return false
                }
                // This is an initial load with refresh disabled and no fresh cache, so it is
                // reported as an error rather than fetched.
                if (!isRefresh && interval < 0L) {
                    ProviderConversion(error = "rule provider auto-refresh disabled and no last-good cache exists")
                } else {
                    val url = snapshot.url
                    if (url != null) {
                        fetchProviderPayload(url, snapshot.downloadPolicy, generation) { payload: DownloadedPayload ->
                            try {
                                // A download that finishes after a newer generation has started is
                                // discarded, and its temporary file is deleted.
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
                        // True is returned only here, while a download is in flight. The
                        // completion runs only on this path, from the callback's finally block.
                        return true
                    }
                    finishProviderLoad(rule, provider, snapshot, key, generation, keyHash, providerIsDomainSet,
                            interval, true, null, ProviderConversion(error = "rule provider download failed"))
                    return false
                }
            }
            "file" -> {
                val path = snapshot.path
                val (sourcePath, isIndex) = localPayloadSource(
                        path?.let { resolvedLocalDomainSetPath(it, localFileBaseFolder) }, providerIsDomainSet)
                val sourceInfo = SourceInfo.forPath(sourcePath)
                info = sourceInfo
                // An unchanged local source keeps the published copy. Failures and old conversion
                // messages are cleared, and conversion is skipped.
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
                    // An unreadable length counts as 0, so the ceiling check passes and the read
                    // itself reports the problem.
                    runCatching { File(sourcePath).length() }.getOrDefault(0L)
                } else {
                    0L
                }
                // A ceiling of zero or less disables the size limit.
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
        finishProviderLoad(rule, provider, snapshot, key, generation, keyHash, providerIsDomainSet, interval, false,
                info, conversion)
        return false
    }

    private fun providerIsDomainSet(snapshot: ProviderSnapshot): Boolean {
        // A sing-box source provider with domain behavior is not handled as a domain set.
        return snapshot.behavior.lowercase(Locale.ROOT) == "domain" && !isSingBoxSourceFormat(snapshot.format)
    }

    private fun publishCache(cache: RuleSetCache, generation: Long): Boolean {
        var published = false
        var retired: RuleSetCache? = null
        synchronized(stateLock) {
            if (isGenerationCurrentLocked(generation)) {
                val previous = ruleCaches[cache.contentKey]
                // The new cache is published only if the path registry accepts the replacement.
                // Otherwise the previous cache stays in place.
                if (KLRuleCachePathRegistry.replacePublishedPath(previous?.filePath, cache.filePath, folderPath,
                                sha1(cache.contentKey), cache.timestamp)) {
                    // The previous cache is retired only when it is a different object, so
                    // republishing the same cache never retires it.
                    if (previous !== cache) {
                        retired = previous
                    }
                    ruleCaches[cache.contentKey] = cache
                    // Cached match results may refer to the replaced rules, so they are dropped on
                    // every publish.
                    hotRuleCache.clear()
                    published = true
                }
            }
        }
        // Retiring happens outside the lock.
        retired?.retire()
        return published
    }
}
