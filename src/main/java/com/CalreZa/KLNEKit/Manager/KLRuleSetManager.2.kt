package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Import.KLProviderPayloadConverter
import com.CalreZa.KLNEKit.Configurations.Import.KLYAMLLimits
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import threading.NamedThreads
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.Reader
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class KLRuleSetManager {
    enum class CacheState {
        None,
        Stale,
        Fresh
    }

    /**
     * file is null whenever the payload is unusable; exceededCeiling tells a size rejection apart
     * from other failures.
     */
    class DownloadedPayload(
        val file: File?,
        val exceededCeiling: Boolean
    )

    private var retired: Boolean = false
    private val textDownloader: ((String) -> String)?
    private val ruleFileDownloader: (String, File) -> Unit
    private val ruleSetQueue: KLSerialQueue
    private val outstandingDownloads: AtomicInteger

    companion object {
        private val DOWNLOAD_CONCURRENCY =
            if (isAndroidRuntime()) 2 else 4

        /**
         * One pool serves every manager instance. The unbounded queue means execute never rejects
         * for capacity.
         */
        val downloadPool: ThreadPoolExecutor by lazy {
            ThreadPoolExecutor(
                DOWNLOAD_CONCURRENCY,
                DOWNLOAD_CONCURRENCY,
                30L,
                TimeUnit.SECONDS,
                LinkedBlockingQueue<Runnable>(),
                ThreadFactory { runnable ->
                    NamedThreads.newThread(runnable, "KLRuleSetManager-download", true)
                }
            ).apply {
                // Idle core threads exit after 30 seconds, so the pool can shrink to zero threads.
                allowCoreThreadTimeOut(true)
            }
        }
    }

    private val providerSources: Map<String, Pair<KLRuleProvider, ProviderSnapshot>>
    private val stateLock = Any()
    private var generation: Long = 0L
    private val processingRules: MutableSet<String>
    private val updatingRules: MutableSet<String>

    private fun convertProviderFile(
        snapshot: ProviderSnapshot, source: File, targetName: String
    ): ProviderConversion {
        val f = snapshot.format.lowercase()
        val open: () -> Reader = { providerPayloadReader(source) }
        val temp = Files.createTempFile("klrule-provider-", ".tmp").toFile()
        // Tries the declared sing-box source format, then a sniffed sing-box JSON payload,
        // then mihomo YAML, and finally a plain native rule list.
        try {
            if (isSingBoxSourceFormat(f)) {
                val r = writeProviderFile(temp) {
                    convertSingBoxSourceCopy(open, snapshot, it)
                }
                return stageProviderFile(temp, r)
            }
            if (fileStartsWithJsonObject(source)) {
                val jr = writeProviderFile(temp) { convertSingBoxSource(open, snapshot, it) }
                if (jr.errors.isEmpty()) {
                    KLLogNotify {
                        "rule provider ${snapshot.name}: payload is a sing-box source rule set"
                    }
                    return stageProviderFile(
                        temp, jr,
                        listOf("payload is a sing-box source rule set; read as format=sing-box-source") + jr.warnings
                    )
                }
            }
            // Each writeProviderFile call truncates temp, so output left by a failed sniffed JSON
            // attempt never mixes into this one.
            val mr = writeProviderFile(temp) { convertMihomoYaml(open, snapshot, it) }
            if (mr.errors.isEmpty()) return stageProviderFile(temp, mr)
            val nativeLooking = open().use { resource ->
                payloadLooksNative(
                    (if (resource is BufferedReader) resource else BufferedReader(resource)).lineSequence()
                )
            }
            if (nativeLooking) {
                KLLogNotify {
                    "rule provider ${snapshot.name}: payload is not mihomo YAML, reading it as a native rule list"
                }
                // The conversion result is ignored here; a native list always reports success with
                // no errors, even if no line survives normalization.
                writeProviderFile(temp) {
                    readNativeRuleList(open, this, it)
                }
                return ProviderConversion(
                    warnings = listOf("payload is not mihomo YAML; read as a native rule list"),
                    stagedURL = temp,
                    succeeded = true
                )
            }
            // Neither mihomo YAML nor a native list: this reports the mihomo errors and deletes
            // temp.
            return stageProviderFile(temp, mr)
        } catch (e: Exception) {
            // Any exception drops the staged file and reports the target name as the hidden
            // source.
            temp.delete()
            KLLogWarning {
                "rule provider ${snapshot.name}: conversion failed: ${e.message}"
            }
            return ProviderConversion(hiddenSource = targetName)
        }
    }

    private fun convertSingBoxSource(
        open: () -> Reader, snapshot: ProviderSnapshot, sink: (String) -> Unit
    ) = KLProviderPayloadConverter.convertSingBoxRuleSetSourceJSON(open, snapshot.name, sink)

    private fun convertSingBoxSourceCopy(
        open: () -> Reader, snapshot: ProviderSnapshot, sink: (String) -> Unit
    ) = KLProviderPayloadConverter.convertSingBoxRuleSetSourceJSON(open, snapshot.name, sink)

    private fun convertMihomoYaml(
        open: () -> Reader, snapshot: ProviderSnapshot, sink: (String) -> Unit
    ) = KLProviderPayloadConverter.convertMihomoRuleProviderYAML(
        open,
        snapshot.behavior,
        snapshot.name,
        KLYAMLLimits.ProviderPayload,
        sink
    )

    private fun readNativeRuleList(
        open: () -> Reader, manager: KLRuleSetManager, sink: (String) -> Unit
    ): KLProviderPayloadConverter.RuleProviderPayload {
        open().use { resource ->
            val reader = if (resource is BufferedReader) resource else BufferedReader(resource)
            // Lines rejected by normalizedRuleLine are dropped silently.
            reader.lineSequence().forEach { line ->
                manager.normalizedRuleLine(line)?.let(sink)
            }
        }
        // The empty payload carries no warnings or errors for the native path.
        return KLProviderPayloadConverter.RuleProviderPayload(emptyList(), emptyList(), emptyList())
    }

    private fun writeProviderFile(
        destination: File,
        body: (sink: (String) -> Unit) -> KLProviderPayloadConverter.RuleProviderPayload
    ): KLProviderPayloadConverter.RuleProviderPayload =
        destination.bufferedWriter(charset = Charsets.UTF_8, bufferSize = 65536).use { writer ->
            body { writer.writeProviderLine(it) }
        }

    private fun stageProviderFile(
        staged: File,
        result: KLProviderPayloadConverter.RuleProviderPayload,
        warnings: List<String> = result.warnings
    ): ProviderConversion {
        // The warnings override only applies on success. Failures report the converter's own
        // warnings.
        if (result.errors.isEmpty()) {
            return ProviderConversion(
                warnings = warnings,
                errors = result.errors,
                stagedURL = staged,
                succeeded = true
            )
        }

        // A failed staging never leaves the temp file behind.
        staged.delete()
        return ProviderConversion(
            warnings = result.warnings,
            errors = result.errors,
            hiddenSource = result.errors.joinToString("; ")
        )
    }

    /**
     * Every line is newline-terminated, including the last one.
     */
    private fun BufferedWriter.writeProviderLine(line: String) {
        write(line)
        write("\n")
    }

    /**
     * An unreadable file counts as 0 lines. Only lines accepted by normalizedRuleLine are counted.
     */
    private fun countRuleLines(file: File): Int = runCatching {
        file.useLines { lines ->
            lines.count { normalizedRuleLine(it) != null }
        }
    }.getOrDefault(0)

    /**
     * Returns null once the manager is retired, so callers can stop.
     */
    private fun currentGeneration(): Long? =
        synchronized(stateLock) { if (retired) null else generation }

    private fun domainSetIndexPath(content: String): String {
        // For example, "rules.txt" maps to "rules.txt.domainset.sqlite".
        return content + ".domainset.sqlite"
    }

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
                            // The byte cap is clamped into Int range for the policy download; a
                            // cap of zero or less means no limit. For example, a cap of
                            // 5_000_000_000 becomes Int.MAX_VALUE.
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
            // This size check runs on every download path, because the direct downloader and
            // downloadRuleSetFile are not given the cap.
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

    /**
     * Returns true only when the pool took over completion. On false, the caller must complete it.
     */
    private fun downloadRuleSet(
        rule: KLRule,
        generation: Long,
        completion: Completion
    ): Boolean {
        val content = rule.content ?: return false
        val hitInterval = rule.updateInterval
        // A Fresh cache skips the download and leaves completion to the caller.
        if (publishedCacheState(content, hitInterval) == CacheState.Fresh) return false

        val downloaded = Files.createTempFile("klrule-download-", ".tmp").toFile()
        outstandingDownloads.incrementAndGet()
        downloadPool.execute {
            var failure: Exception? = null
            try {
                // A superseded generation skips the fetch, but the result still passes through the
                // queue so that completion runs.
                if (isGenerationCurrent(generation)) {
                    ruleFileDownloader(content, downloaded)
                }
            } catch (exception: Exception) {
                failure = exception
            }
            continueOnQueue(generation, downloaded) {
                try {
                    // The generation is checked again because it may have changed while the
                    // download ran on the pool.
                    if (!isGenerationCurrent(generation)) {
                        downloaded.delete()
                        return@continueOnQueue
                    }
                    if (failure != null) {
                        downloaded.delete()
                        KLLogWarning {
                            "rule set download failed for $content: ${failure?.message}"
                        }
                        noteRefreshFailure(content, rule, hitInterval, generation)
                        return@continueOnQueue
                    }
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
                    // The completion is released on every path, including the stale, failed and
                    // unpublished ones.
                    completion.complete()
                }
            }
        }
        return true
    }

    private fun enqueueRefresh(content: String, rule: KLRule, generation: Long) {
        val job = synchronized(stateLock) {
            if (!isGenerationCurrentLocked(generation)) return
            // A refresh is skipped when the content is already being processed or a refresh for it
            // is already pending. The add also records the pending refresh.
            if (content in processingRules || !updatingRules.add(content)) return
            // The provider entry is read under the lock, so the dispatched job uses this snapshot.
            providerSources[content]
        }

        ruleSetQueue.dispatch {
            val completion = Completion {
                releaseUpdatingRuleEntry(this, generation, content)
            }
            // If the generation check throws, the completion is released before rethrowing so the
            // pending entry does not stay behind.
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

    private fun releaseUpdatingRuleEntry(
        manager: KLRuleSetManager,
        generation: Long,
        content: String
    ) {
        synchronized(manager.stateLock) {
            // The entry is removed only while the generation that added it is still current.
            if (manager.generation == generation) manager.updatingRules.remove(content)
        }
    }

    private fun ensureDomainSetIndex(content: String) {
        val indexPath = domainSetIndexPath(content)
        // A domain-set index counts as current as soon as its file exists. Rule-set indexes are
        // also validated.
        if (File(indexPath).exists()) return
        // This is double-checked locking on a registry shared with ensureRuleSetIndex, so builds
        // of both index kinds are serialized.
        synchronized(KLRuleCachePathRegistry) {
            if (File(indexPath).exists()) return
            KLDomainSetIndex.buildIndexForRuleFile(content, indexPath)
        }
    }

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

}
