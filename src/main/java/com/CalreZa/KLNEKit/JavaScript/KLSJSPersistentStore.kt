package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * The script-side persistent key-value store exposed to JavaScript as
 * `$persistentStore`. Its operations are `read(key)`, `write(data, key)`,
 * `removeForKey(key)`, `writeForScript(data, path)`, `readForScript(path)`,
 * `removeForScript(path)`, `clearAll()` and `toJSON()`.
 *
 * Two spaces, each persisted as its own JSON map file in the storage directory:
 * - the keyed space (file [STORE_FILE_NAME]);
 * - the per-script space (file [SCRIPT_STORE_FILE_NAME]), whose entries are
 *   named by a SHA-256 hash of the script path.
 * Writing `null` removes the entry.
 *
 * Writes replace the file through a temp file and a move. Each space reads its
 * file once per path and then keeps the map in memory, so the last writer wins.
 *
 * The store is bounded: a write that would push the serialized file past
 * [MAXIMUM_STORE_BYTES] is refused with one warning and nothing stored; a file
 * on disk that is already oversize is not read and is not overwritten by writes
 * or removals (with a warning).
 */
class KLSJSPersistentStore {
    /**
     * Only the keyed space is loaded eagerly. The per-script space loads on its first access.
     */
    init {
        keyed.loadIfNeeded()
    }

    fun clearAll() { keyed.clear(); scripted.clear() }
    fun readForKey(key: String): Any? = keyed.read(key)
    fun readForScript(scriptPath: String): Any? =
        scripted.read(scriptEntryName(scriptPath))
    fun removeForKey(key: String) { keyed.remove(key) }

    fun removeForScript(scriptPath: String) {
        scripted.remove(scriptEntryName(scriptPath))
    }

    fun toJSON(): String { keyed.loadIfNeeded(); return keyed.toJSON() }

    fun write(o: Any?, key: String): Boolean =
        keyed.write(o, key, "key ${KLLogManager.redactedString(key, 64)}")

    fun writeForScript(o: Any?, scriptPath: String): Boolean =
        scripted.write(o, scriptEntryName(scriptPath), "the script's own entry")

    class Space(private val file: () -> File) {
        @Volatile private var loadedFrom: File? = null
        @Volatile private var unreadableFile: File? = null
        @Volatile private var warnedFile: File? = null
        @Volatile private var warnedOversizeFile: File? = null
        private val store = ConcurrentHashMap<String, Any>()
        private val persistenceLock = Any()

        private val gson: Gson = Gson()

        fun loadIfNeeded() {
            val currentFile = file()
            // This fast path takes no lock. It reloads only when directory() now resolves to
            // another file, or when an oversize file has shrunk back within the bound.
            if (loadedFrom == currentFile && !unreadableNoLonger(currentFile)) return
            synchronized(persistenceLock) {
                // Checked again under the lock, because another thread may have loaded this file
                // in the meantime.
                if (loadedFrom != currentFile || unreadableNoLonger(currentFile)) {
                    val oversize = isOversize(currentFile)
                    // The marker is cleared only once the file is within the bound again. A file
                    // that is still oversize keeps its marker and warns only once.
                    if (!oversize) unreadableFile = null
                    val persisted: Map<String, Any> = when {
                        oversize -> {
                            if (unreadableFile != currentFile) {
                                unreadableFile = currentFile
                                val level = KLLogLevel.Warning
                                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                                    KLLogManager.logSection != KLLogSection.None.mask
                                ) {
                                    KLLogManager.logFromCaller({
                                        "[JS] \$persistentStore store is larger than $MAXIMUM_STORE_BYTES bytes; " +
                                            "not read and not overwritten (${KLLogManager.redactedString(currentFile.path, 160)})"
                                    }, level)
                                }
                            }
                            emptyMap()
                        }
                        // A file that cannot be read or parsed loads as an empty map and is marked,
                        // so writes and removals leave it on disk. Gson returns
                        // null for an empty file, which also gives an empty map.
                        currentFile.isFile -> runCatching {
                            val type: Type = object : TypeToken<Map<String, Any>>() {}.type
                            gson.fromJson<Map<String, Any>>(currentFile.readText(), type) ?: emptyMap()
                        }.getOrElse {
                            unreadableFile = currentFile
                            emptyMap()
                        }
                        else -> emptyMap()
                    }

                    store.clear()
                    store.putAll(persisted)
                    // Set only after the map is filled, so a fast-path caller never skips loading
                    // a map that is still being filled.
                    loadedFrom = currentFile
                }
            }
        }

        private fun isOversize(file: File): Boolean =
            file.isFile && file.length() > MAXIMUM_STORE_BYTES

        fun read(entry: String): Any? {
            loadIfNeeded()
            return store[entry]
        }

        fun remove(entry: String) {
            // Bring store and loadedFrom to the same current file (and recover
            // from an earlier unreadable/oversize state) before mutating.
            loadIfNeeded()
            // A file that was too large to read is left on disk as it is. Removing from the empty
            // in-memory map would overwrite it.
            if (unreadableFile == (loadedFrom ?: file())) return
            synchronized(persistenceLock) {
                store.remove(entry)
                persistToDisk()
            }
        }

        fun clear() {
            // Load the current file first, then wipe and persist under the lock;
            // clearing also lifts an earlier unreadable/oversize state.
            loadIfNeeded()
            synchronized(persistenceLock) {
                store.clear()
                persistToDisk()
                // Cleared after persisting, since clear() has just replaced the oversize file with
                // an empty map.
                unreadableFile = null
            }
        }

        // The snapshot keeps concurrent writers from changing the map while Gson serializes it.
        fun toJSON(): String = gson.toJson(store.toMap())

        fun write(o: Any?, entry: String, entryForLog: String): Boolean {
            loadIfNeeded()
            val targetFile = loadedFrom ?: file()
            // Same rule as remove(): while the current file is marked oversize, writes return
            // false and never touch it.
            if (unreadableFile == targetFile) return false
            if (o == null) {
                // Null means deletion. This returns true even when no entry existed.
                remove(entry)
                return true
            }
            // A null nested anywhere in a map or collection refuses the whole write.
            if (!KLSJSPersistentStore.canStore(o)) return false
            synchronized(persistenceLock) {
                // The bound is measured on the whole serialized replacement
                // document, in chars and in UTF-8 bytes: JSON escaping and
                // multi-byte characters can make the bytes exceed the char count.
                val stored = HashMap<String, Any?>(store)
                stored[entry] = o
                val rendered = gson.toJson(stored)
                // UTF-8 never has fewer bytes than chars, so the cheap char check comes first and
                // only a document within the bound is encoded. For example, "é" is 1 char but 2
                // bytes.
                if (rendered.length > MAXIMUM_STORE_BYTES
                    || rendered.toByteArray(Charsets.UTF_8).size > MAXIMUM_STORE_BYTES
                ) {
                    val fileForLog = loadedFrom ?: file()
                    // Warns once per file. Later refusals for the same file are silent.
                    if (warnedOversizeFile != fileForLog) {
                        warnedOversizeFile = fileForLog
                        val level = KLLogLevel.Warning
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({
                                "[JS] \$persistentStore write refused: the store would pass " +
                                    "$MAXIMUM_STORE_BYTES bytes ($entryForLog); nothing was stored"
                            }, level)
                        }
                    }
                    return false
                }
                store[entry] = o
                if (!persistToDisk(rendered)) return false
            }
            return true
        }

        // Atomic replace: a crash mid-write leaves the previous file intact
        // instead of a torn one. The target file is sampled under the
        // persistence lock. `rendered` is the caller's already measured
        // serialization on the write path; remove() and clear() render here.
        // A failure is logged once per file.
        private fun persistToDisk(rendered: String? = null): Boolean {
            return synchronized(persistenceLock) {
                // The file the map was loaded from is preferred, so entries are never written into
                // a file they were not read from.
                val fileForPersist = loadedFrom ?: file()
                runCatching {
                    fileForPersist.parentFile?.mkdirs()
                    // Temp file on the destination filesystem so the
                    // atomic move cannot degrade to a copy.
                    val tmp = File(fileForPersist.parentFile ?: File("."), "${fileForPersist.name}.tmp")
                    tmp.writeText(rendered ?: toJSON())
                    runCatching {
                        Files.move(
                            tmp.toPath(), fileForPersist.toPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING
                        )
                    }.getOrElse {
                        // Some filesystems/OSes do not support it
                        // (best-effort fallback, not general atomicity).
                        Files.move(
                            tmp.toPath(), fileForPersist.toPath(),
                            StandardCopyOption.REPLACE_EXISTING
                        )
                    }
                }.onFailure { error ->
                    if (warnedFile != fileForPersist) {
                        // Never reset, so later save failures for the same file are not logged.
                        warnedFile = fileForPersist
                        val level = KLLogLevel.Warning
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({
                                "[JS] \$persistentStore cannot be saved to " +
                                    "${KLLogManager.redactedString(fileForPersist.path, 160)}: ${KLLogManager.errorSummary(error, 160)}"
                            }, level)
                        }
                    }
                }.isSuccess
            }
        }

        private fun unreadableNoLonger(file: File): Boolean =
            unreadableFile == file && !isOversize(file)

    }

    companion object {
        private const val STORE_FILE_NAME = ".klnek_js_store.json"
        private const val SCRIPT_STORE_FILE_NAME = ".klnek_js_script_store.json"

        /**
         * 1 MiB, i.e. 1024 × 1024 bytes.
         */
        private const val MAXIMUM_STORE_BYTES = 1_048_576

        /** Directory of the store files; `null` means the directory of the run
         *  marker, or else the user's home directory. */
        @Volatile
        var storageDirectory: File? = null

        /**
         * These live in the companion object, so every instance shares the same two maps and
         * files.
         */
        private val keyed = Space { storeFile() }
        private val scripted = Space { scriptStoreFile() }

        /**
         * Fallback chain: storageDirectory, then the run marker's directory, then user.home, then
         * "." when user.home is missing or empty.
         */
        private fun directory(): File = storageDirectory
            ?: KLRunManager.globalPath?.runMarkerPath()
                ?.let { File(it).parentFile }
                ?: File(System.getProperty("user.home").orEmpty().ifEmpty { "." })

        fun storeFile(): File = File(directory(), STORE_FILE_NAME)

        fun scriptStoreFile(): File =
            File(directory(), SCRIPT_STORE_FILE_NAME)

        /** Lower-case hex SHA-256 of the script path. */
        internal fun scriptEntryName(scriptPath: String): String {
            val bytes = scriptPath.toByteArray(Charsets.UTF_8)
            val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
            // 32 digest bytes become 64 lower-case hex chars, so the entry name has a fixed length
            // whatever the path length is.
            return hash.joinToString("") { "%02x".format(it) }
        }

        /** A value is storable when it is not null and every value of a map
         * and every element of a collection inside it is storable too. */
        fun canStore(o: Any?): Boolean = when (o) {
            null -> false
            is Map<*, *> -> o.values.all { canStore(it) }
            is Collection<*> -> o.all { canStore(it) }
            else -> true
        }
    }
}
