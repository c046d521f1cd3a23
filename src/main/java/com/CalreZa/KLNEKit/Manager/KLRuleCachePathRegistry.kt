/*
 * Keeps an in-memory registry of cache files, keyed by canonical path and grouped by folder plus
 * mark, where each group has at most one current path. Publishers call replacePublishedPath and
 * releasePublishedPath, while short-lived readers get a Lease from acquireTransientPath or
 * pinDiscoveredPath and close it to drop their transient count. makeCurrent marks every other file
 * in the group retired, and each sweep by deleteRetiredUnreferenced removes a retired file and its
 * sidecars once both counts are zero, promoting the newest survivor if the current file went away.
 * prepareFolderIfNeeded scans each folder once, deleting temp files and all but the newest file
 * per hash. All state is guarded by one lock.
 */
package com.CalreZa.KLNEKit.Manager

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks rule cache files together with their published and transient reference counts.
 * Retired files are only deleted once both counts have dropped to zero.
 */
internal object KLRuleCachePathRegistry {
    private const val RULE_SET_INDEX_SUFFIX = ".ruleset.sqlite"

    /**
     * One mutable record per canonical path; folder and mark form the group key, and
     * deleteAttempts is used only to decide whether a sweep's delete may wait between tries.
     */
    internal data class Entry(
        val path: String,
        var folder: String,
        var mark: String,
        var timestamp: Double,
        var publishedRefs: Int = 0,
        var transientRefs: Int = 0,
        var retired: Boolean = false,
        var deleteAttempts: Int = 0
    )

    /**
     * Handed out by acquireTransientPath and pinDiscoveredPath with path already canonical, so
     * releaseTransientPath can look it up directly.
     */
    class Lease(internal val path: String) : AutoCloseable {
        private val closed = AtomicBoolean(false)
        override fun close() {
            // The compare-and-set lets close run at most once, so closing a lease twice or from
            // two threads decrements the transient count only once.
            if (closed.compareAndSet(false, true)) {
                releaseTransientPath(path)
            }
        }
    }

    /**
     * A waiting delete sleeps after each failed try, so it can hold the lock for about 250 ms per
     * file.
     */
    private const val DELETE_RETRY_ATTEMPTS = 10
    private const val DELETE_RETRY_DELAY_MILLIS = 25L
    private val lock = Any()
    private val entries = linkedMapOf<String, Entry>()
    /**
     * Group key to the one path treated as current for that folder and mark.
     */
    private val currentPathsByGroup = linkedMapOf<String, String>()
    /**
     * Canonical folders already scanned; each is scanned once for the life of this object.
     */
    private val preparedFolders = linkedSetOf<String>()
    /**
     * Captures a 40-hex hash, a decimal timestamp and an optional 36-character UUID, with an
     * optional .mmap ending; for example "<hash>_12.5.mmap" yields timestamp "12.5" and no UUID.
     */
    private val CACHE_FILE_PATTERN = Regex("^([0-9a-fA-F]{40})_([0-9]+(?:\\.[0-9]+)?)(?:_([0-9a-fA-F-]{36}))?(?:\\.mmap)?$")

    private fun canonical(path: String): String {
        val absolute = java.io.File(path).absoluteFile
        // When canonicalPath throws, the path is normalised by text alone: "/a/b/../c/./d" keeps
        // a, drops b at "..", skips "." and yields "/a/c/d".
        return runCatching { absolute.canonicalPath }.getOrElse {
            val portable = absolute.path
            // The root prefix of the absolute path ends at its first separator.
            val rootLength = portable.indexOf(java.io.File.separatorChar) + 1
            val root = portable.substring(0, rootLength)
            val remainder = portable.substring(rootLength)
            val parts = ArrayDeque<java.io.File>()
            if (remainder.isNotEmpty()) {
                for (componentValue in remainder.split(java.io.File.separatorChar)) {
                    val component = java.io.File(componentValue)
                    when (component.name) {
                        "." -> Unit
                        ".." -> {
                            // A ".." with nothing to cancel is kept, so "/../x" stays "/../x".
                            if (parts.isNotEmpty() && parts.last().name != "..") parts.removeLast() else parts.addLast(component)
                        }
                        else -> parts.addLast(component)
                    }
                }
            }
            java.io.File(root).resolve(parts.joinToString(java.io.File.separator)).path
        }
    }

    /**
     * Returns null for unregistered paths or files no longer on disk; otherwise adds one transient
     * reference under the lock.
     */
    fun acquireTransientPath(path: String): Lease? {
        val key = canonical(path)
        if (key.isEmpty()) return null
        synchronized(lock) {
            val entry = entries[key] ?: return null
            if (!java.io.File(key).exists()) return null
            entry.transientRefs += 1
            return Lease(key)
        }
    }

    /**
     * An unregistered path has its file and sidecars deleted at once; a registered one is retired
     * only when no published reference remains, and the sweep deletes it once its transient count
     * is also zero.
     */
    fun discardPathIfUnreferenced(path: String) {
        val key = canonical(path)
        if (key.isEmpty()) return
        synchronized(lock) {
            val entry = entries[key]
            if (entry == null) {
                removeFiles(key)
                return
            }
            if (entry.publishedRefs == 0) entry.retired = true
            deleteRetiredUnreferenced()
        }
    }

    /**
     * A discovered file becomes current only if its group has none; a different path in an
     * occupied group is retired, so it is deleted once its lease closes.
     */
    fun pinDiscoveredPath(path: String, folder: String, mark: String, timestamp: Double): Lease? {
        val key = canonical(path)
        val folderKey = canonical(folder)
        if (key.isEmpty() || folderKey.isEmpty() || mark.isEmpty()) return null
        synchronized(lock) {
            if (!java.io.File(key).exists()) return null
            val entry = entryFor(key, folderKey, mark, timestamp)
            val group = groupKey(folderKey, mark)
            val current = currentPathsByGroup[group]
            if (current == null) makeCurrent(key, folderKey, mark)
            else if (current != key) entry.retired = true
            entry.transientRefs += 1
            return Lease(key)
        }
    }

    /**
     * Null, unknown or already-zero paths leave the counts alone, but the sweep still runs.
     */
    fun releasePublishedPath(path: String?) {
        val key = path?.let(::canonical).orEmpty()
        if (key.isEmpty()) return
        synchronized(lock) {
            val entry = entries[key]
            if (entry != null && entry.publishedRefs > 0) entry.publishedRefs -= 1
            deleteRetiredUnreferenced()
        }
    }

    /**
     * Returns false without changes when an argument is empty or the new file is missing;
     * otherwise counts a published reference on newPath, decides which path is current, and
     * releases the reference held on oldPath.
     */
    fun replacePublishedPath(
        oldPath: String?,
        newPath: String,
        folder: String,
        mark: String,
        timestamp: Double
    ): Boolean {
        val newKey = canonical(newPath)
        val oldKey = oldPath?.let(::canonical).orEmpty()
        val folderKey = canonical(folder)
        if (newKey.isEmpty() || folderKey.isEmpty() || mark.isEmpty()) return false
        synchronized(lock) {
            if (!java.io.File(newKey).exists()) return false
            val entry = entryFor(newKey, folderKey, mark, timestamp)
            // Republishing the same path does not add a second reference; it only ensures there is
            // at least one.
            val sameReference = oldKey.isNotEmpty() && oldKey == newKey
            if (!sameReference) entry.publishedRefs += 1
            else if (entry.publishedRefs == 0) entry.publishedRefs = 1
            val group = groupKey(folderKey, mark)
            val currentPath = currentPathsByGroup[group]
            var current = currentPath?.let { entries[it] }
            // A current path whose file has vanished is retired and dropped, so the new path can
            // take its place.
            if (current != null && !java.io.File(current.path).exists()) {
                current.retired = true
                currentPathsByGroup.remove(group)
                current = null
            }
            // With current timestamp 10.0, a new path at 12.0 wins; at equal timestamps the
            // greater path string wins. currentPath is non-null whenever current is.
            val shouldUseAsCurrent = current == null || currentPath == newKey ||
                (!sameReference && (timestamp > current.timestamp ||
                    (timestamp == current.timestamp && newKey > currentPath!!)))
            // A losing new path is retired unless it is already the current path.
            if (shouldUseAsCurrent) makeCurrent(newKey, folderKey, mark) else entry.retired = newKey != currentPath
            // The old reference is dropped after the new one is counted, and the following sweep
            // can then delete the old file if it is retired and unreferenced.
            if (!sameReference && oldKey.isNotEmpty()) {
                entries[oldKey]?.let { previous ->
                    if (previous.publishedRefs > 0) previous.publishedRefs -= 1
                }
            }
            deleteRetiredUnreferenced()
            return true
        }
    }

    fun prepareFolderIfNeeded(folder: String) {
        val folderKey = canonical(folder)
        if (folderKey.isEmpty()) return
        synchronized(lock) {
            // add returns false for a folder already scanned, so later calls do nothing even if
            // the folder's contents have changed.
            if (!preparedFolders.add(folderKey)) return
            val directory = java.io.File(folderKey)
            directory.mkdirs()
            val files = directory.listFiles()?.toList().orEmpty()
            val primaryGroups = mutableMapOf<String, MutableList<Pair<java.io.File, Double>>>()
            files.forEach { file ->
                val fileName = file.name
                // Names ending in .tmp, or starting with a dot and containing .tmp, are deleted
                // recursively.
                if (fileName.endsWith(".tmp") || (fileName.startsWith('.') && fileName.contains(".tmp"))) {
                    file.deleteRecursively()
                    return@forEach
                }
                // Sidecars are handled after the main files are settled.
                if (fileName.endsWith(RULE_SET_INDEX_SUFFIX) ||
                    fileName.endsWith(".domainset.sqlite") || fileName.endsWith(".source")
                ) return@forEach
                val match = CACHE_FILE_PATTERN.find(fileName)
                val hash = match?.groupValues?.get(1)
                // The timestamp must parse and be above zero, so a name with timestamp 0 is not
                // grouped.
                val timestamp = match?.groupValues?.get(2)?.toDoubleOrNull()?.takeIf { it > 0.0 }
                val uuid = match?.groupValues?.get(3)?.takeIf { it.isNotEmpty() }
                // The pattern only checks characters, so UUID.fromString must also accept the
                // value.
                val validUuid = uuid == null || runCatching { UUID.fromString(uuid) }.isSuccess
                // A bare 40-hex name without a timestamp is deleted with its sidecars; other
                // unmatched names are left on disk.
                if (hash != null && timestamp != null && validUuid) primaryGroups.getOrPut(hash) { mutableListOf() }.add(file to timestamp)
                else if (isSha1(fileName)) removeFiles(file.absolutePath)
            }
            // Per hash, the highest timestamp wins, with ties going to the greater canonical path;
            // the winner is registered as current and the other candidates are deleted and
            // unregistered.
            primaryGroups.forEach { (hash, candidates) ->
                val winner = candidates.maxWithOrNull(compareBy<Pair<java.io.File, Double>> { it.second }
                    .thenBy { canonical(it.first.absolutePath) }) ?: return@forEach
                val winnerPath = canonical(winner.first.absolutePath)
                entryFor(winnerPath, folderKey, hash, winner.second)
                makeCurrent(winnerPath, folderKey, hash)
                candidates.forEach { candidate ->
                    val path = canonical(candidate.first.absolutePath)
                    if (path != winnerPath) {
                        removeFiles(path)
                        entries.remove(path)
                    }
                }
            }
            // files is the listing taken before any deletion, so sidecars of files just removed
            // are also found; each sidecar whose owner path, its name without the suffix, no
            // longer exists is deleted.
            listOf(RULE_SET_INDEX_SUFFIX, ".domainset.sqlite", ".source").forEach { suffix ->
                files.filter { it.name.endsWith(suffix) }.forEach { file ->
                    val owner = file.absolutePath.removeSuffix(suffix)
                    if (!java.io.File(owner).exists()) file.delete()
                }
            }
        }
    }

    /**
     * Returns published and transient counts, or null if the path is unregistered.
     */
    internal fun referenceCountsForTesting(path: String): Pair<Int, Int>? {
        synchronized(lock) {
            return entries[canonical(path)]?.let { it.publishedRefs to it.transientRefs }
        }
    }

    /**
     * Sweeps again for retired entries whose files could not be deleted earlier.
     */
    fun retryPendingDeletions() {
        synchronized(lock) {
            deleteRetiredUnreferenced()
        }
    }

    private fun releaseTransientPath(path: String) {
        synchronized(lock) {
            entries[path]?.let { if (it.transientRefs > 0) it.transientRefs -= 1 }
            deleteRetiredUnreferenced()
        }
    }
    /**
     * filter builds a separate list, so removing from entries inside the loop does not disturb it.
     * Entries retired by promoteNewest during this loop are left for the next sweep.
     */
    private fun deleteRetiredUnreferenced() {
        entries.values.filter { it.retired && it.publishedRefs == 0 && it.transientRefs == 0 }.forEach { entry ->
            val group = groupKey(entry.folder, entry.mark)
            val wasCurrent = currentPathsByGroup[group] == entry.path
            // Only an entry's first attempt waits between tries; later sweeps try once per file.
            removeFiles(entry.path, waitOnRetry = entry.deleteAttempts == 0)
            entry.deleteAttempts += 1
            // A file still on disk keeps its entry so a later sweep can try again.
            if (java.io.File(entry.path).exists()) return@forEach
            if (wasCurrent) currentPathsByGroup.remove(group)
            entries.remove(entry.path)
            if (wasCurrent) promoteNewest(group)
        }
    }

    private fun deleteWithRetry(file: java.io.File, waitOnRetry: Boolean = true) {
        repeat(DELETE_RETRY_ATTEMPTS) {
            // Stops when the file is absent, when delete succeeds, or when it vanished anyway.
            if (!file.exists() || file.delete() || !file.exists()) return
            if (!waitOnRetry) return
            try {
                Thread.sleep(DELETE_RETRY_DELAY_MILLIS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag and gives up instead of retrying.
                Thread.currentThread().interrupt()
                return
            }
        }
    }

    /**
     * Deletes the cache file and its three sidecars, each with its own retries.
     */
    private fun removeFiles(path: String, waitOnRetry: Boolean = true) {
        deleteWithRetry(java.io.File(path), waitOnRetry)
        deleteWithRetry(java.io.File(path + ".domainset.sqlite"), waitOnRetry)
        deleteWithRetry(java.io.File(path + RULE_SET_INDEX_SUFFIX), waitOnRetry)
        deleteWithRetry(java.io.File("$path.source"), waitOnRetry)
    }

    /**
     * Creates the entry if needed; for an existing one, folder and mark are replaced only when
     * non-empty, and timestamp only when positive.
     */
    private fun entryFor(path: String, folder: String, mark: String, timestamp: Double): Entry {
        val entry = entries.getOrPut(path) { Entry(path, folder, mark, timestamp) }
        if (folder.isNotEmpty()) entry.folder = folder
        if (mark.isNotEmpty()) entry.mark = mark
        if (timestamp > 0.0) entry.timestamp = timestamp
        return entry
    }

    /**
     * The newline separates the two parts, so folder "/c" with mark "h" gives "/c\nh".
     */
    private fun groupKey(folder: String, mark: String): String = "$folder\n$mark"

    /**
     * Accepts exactly 40 digits or letters a to f, in either case.
     */
    private fun isSha1(value: String): Boolean {
        return value.length == 40 && value.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
    }

    private fun makeCurrent(path: String, folder: String, mark: String) {
        val group = groupKey(folder, mark)
        currentPathsByGroup[group] = path
        // Every other entry in the group becomes retired and the chosen path is un-retired.
        entries.values.filter { groupKey(it.folder, it.mark) == group }.forEach { it.retired = it.path != path }
    }

    /**
     * Picks the surviving entry with the highest timestamp, ties going to the greater path; if no
     * file is left, the group stays without a current path.
     */
    private fun promoteNewest(group: String) {
        // Only entries whose files still exist on disk can be promoted.
        entries.values
            .filter { groupKey(it.folder, it.mark) == group && java.io.File(it.path).exists() }
            .maxWithOrNull(compareBy<Entry> { it.timestamp }.thenBy { it.path })
            ?.let { makeCurrent(it.path, it.folder, it.mark) }
    }
}
