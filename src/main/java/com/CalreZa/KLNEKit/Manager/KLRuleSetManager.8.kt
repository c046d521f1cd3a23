package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Utils.KLMappedRuleFileReader
import java.io.File

class KLRuleSetManager {
    private var generation: Long = 0L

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

    class PublishFailure(var reason: String? = null)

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
        private var activeReaders = 0
        private var domainSetIndex: KLDomainSetLookup? = null
        private var mappedReader: KLMappedRuleFileReader? = null
        private var retired = false
        private var ruleSetIndex: KLRuleSetIndex? = null
        private var succinctOpenFailed = false
        private val resourceLock = Any()
        val succinct: Boolean = isDomainSet && KLSuccinctDomainIndex.isIndexPath(filePath)

        /**
         * Returns false after retire, so a new reader never gets an entry whose resources may
         * already be closed. Each true result must be paired with one release.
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
         * A succinct set always answers from its index; otherwise the separate index file must
         * exist on disk.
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
                    // A cached index that is no longer usable yields null and is not reopened.
                    return if (currentIndex.isUsable()) currentIndex else null
                } else if (succinct) {
                    // Remembers a failed succinct open, so later calls return null without trying
                    // again. The non-succinct path below retries on every call.
                    if (succinctOpenFailed) {
                        return null
                    }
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

        /**
         * Lines are volatile, so readers on other threads see the drop.
         */
        fun dropPreloadedLines() {
            lines = null
        }

        fun mappedReader(): KLMappedRuleFileReader? {
            synchronized(resourceLock) {
                // For a succinct set, filePath is the index itself, so no line reader is offered.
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
         * Lowers the reader count without going below zero, so an unmatched release cannot wrap
         * the count. The last release after retire closes the resources, outside the lock.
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
         * Once retired, acquire always fails. Resources close now if no reader holds the entry,
         * otherwise on the last release.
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

        fun ruleSetIndex(): KLRuleSetIndex? {
            synchronized(resourceLock) {
                val currentIndex = ruleSetIndex
                if (currentIndex != null) {
                    // A cached index that is no longer usable yields null and is not reopened; a
                    // missing index file yields null on each call.
                    return if (currentIndex.isUsable()) currentIndex else null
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
         * Fields are cleared under the lock but closed outside it, so a slow close never blocks
         * other callers. Pending deletions are retried only when something was actually closed.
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

    class SourceInfo(
        val path: String,
        val size: Long,
        val modified: Long
    ) {
        /**
         * A null record never matches.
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
            fun forPath(filePath: String?): SourceInfo? {
                val path = filePath ?: return null
                if (path.length <= 0) {
                    return null
                }
                // Canonical path, size and modification time together identify the source; an
                // empty path, unresolvable path or non-regular file gives null.
                val file = runCatching { File(path).canonicalFile }.getOrNull() ?: return null
                if (!file.isFile()) {
                    return null
                }
                return SourceInfo(file.path, file.length(), file.lastModified())
            }

            fun read(copyPath: String): SourceInfo? {
                // A missing file, fewer than three lines or a non-numeric size or time all give
                // null.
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
