/*
 * Keeps Tailscale key pairs, a previous node key and a pinned server key as files in one
 * directory, one file per key kind and control server. Every path lookup first checks that the
 * directory exists and, on POSIX file systems, limits it to its owner. If that fails, the public
 * methods return false or null instead of throwing. Writes go to a temp file in the same
 * directory, get owner-only permissions and are then moved over the target. Loads reapply
 * owner-only permissions and reject content that does not decode, and key pair loads also migrate
 * files stored under per-host legacy names.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class KLTailscaleFileCredentialStore(
    private val directory: File,
) : KLTailscaleCredentialStore {
    /**
     * A failure to create the directory is not reported here; ensureOwnerOnlyDirectory tries again
     * on every lookup and fails that lookup if it still cannot.
     */
    init {
        if (!directory.exists()) {
            directory.mkdirs()
        }
    }

    /**
     * When false, setOwnerOnly changes nothing and reports success.
     */
    private val posixPermissionViews: Boolean = FileSystems.getDefault()
        .supportedFileAttributeViews()
        .contains("posix")

    /**
     * When set, it is called with the temp file and the target before the move; returning false
     * aborts the write and removes the temp file.
     */
    internal var replaceFileForTesting: ((File, File) -> Boolean)? = null

    /**
     * Fails if the directory cannot be created, is not a directory, or cannot be made
     * owner-writable. Execute is granted so the owner can still open files inside it.
     */
    private fun ensureOwnerOnlyDirectory(): Boolean {
        if (!directory.exists() && !directory.mkdirs()) {
            return false
        }
        if (!directory.isDirectory) {
            return false
        }
        return setOwnerOnly(directory, executable = true)
    }

    override fun save(
        pair: KLTailscaleKeyPair,
        type: KLTailscaleKeyType,
        controlServer: String,
    ): Boolean {
        val file = fileFor(type, controlServer) ?: return false
        val payload =
            pair.privateBase64 + '\n' + pair.publicBase64
        return writeAtomically(file, payload)
    }

    override fun load(
        type: KLTailscaleKeyType,
        controlServer: String,
    ): KLTailscaleKeyPair? {
        val file = fileFor(type, controlServer) ?: return null
        if (!file.exists()) {
            // Migrate a pair stored under the older per-host file name.
            for (legacySuffix in legacyHostNames(controlServer)) {
                val legacyFile = File(directory, "KLTailscale.$legacySuffix.${type.name}")
                if (legacyFile.exists()) {
                    // A legacy file that does not parse is skipped, and the next candidate name is
                    // tried.
                    val legacyPair = legacyFile.readPair(type) ?: continue
                    // The legacy file is deleted only after the new file is written, so a failed
                    // save keeps the old copy. The pair is returned either way.
                    if (save(legacyPair, type, controlServer)) {
                        legacyFile.delete()
                    }
                    return legacyPair
                }
            }
            return null
        }
        setOwnerOnly(file)
        return file.readPair(type)
    }

    override fun delete(
        type: KLTailscaleKeyType,
        controlServer: String,
    ) {
        fileFor(type, controlServer)?.delete()
        for (legacySuffix in legacyHostNames(controlServer)) {
            File(directory, "KLTailscale.$legacySuffix.${type.name}").delete()
        }
    }

    private fun legacyHostNames(controlServer: String): List<String> {
        val afterScheme = controlServer.substringAfter("://", controlServer)
        val stripped = afterScheme.substringBefore("/", afterScheme)
        val noPort = stripped.substringBefore(":", stripped)
        return listOf(stripped, noPort).filter { it.isNotEmpty() }.distinct()
    }

    override fun saveOldNodeKeyHex(
        hex: String,
        controlServer: String,
    ): Boolean {
        // Rejects hex that does not decode or that decodes to anything other than exactly 32
        // bytes.
        if (KLTailscaleKey.decodeHex(hex)?.size != 32) {
            return false
        }

        val file = fileForOldNodeKey(controlServer) ?: return false
        return writeAtomically(file, hex)
    }

    override fun loadOldNodeKeyHex(controlServer: String): String? {
        val file = fileForOldNodeKey(controlServer) ?: return null
        if (!file.exists()) return null
        setOwnerOnly(file)
        // A read error, or content that is not 32 bytes of hex after trimming, gives null, the
        // same as a missing file.
        return runCatching {
            file.readText().trim()
        }.getOrNull()?.takeIf { hex ->
            KLTailscaleKey.decodeHex(hex)?.size == 32
        }
    }

    override fun deleteOldNodeKeyHex(controlServer: String) {
        fileForOldNodeKey(controlServer)?.delete()
    }

    override fun savePinnedServerKeyHex(
        hex: String,
        controlServer: String,
    ): Boolean {
        if (KLTailscaleKey.decodeHex(hex)?.size != 32) {
            return false
        }
        val file = fileForPinnedServerKey(controlServer) ?: return false
        // Stored in lowercase; the load lowercases again, so mixed-case files still compare alike.
        return writeAtomically(file, hex.lowercase())
    }

    override fun loadPinnedServerKeyHex(controlServer: String): String? {
        val file = fileForPinnedServerKey(controlServer) ?: return null
        if (!file.exists()) return null
        setOwnerOnly(file)
        return runCatching {
            file.readText().trim().lowercase()
        }.getOrNull()?.takeIf { KLTailscaleKey.decodeHex(it)?.size == 32 }
    }

    override fun deletePinnedServerKeyHex(controlServer: String) {
        fileForPinnedServerKey(controlServer)?.delete()
    }

    /**
     * Returns false if any current path cannot be resolved because the directory is unusable, or
     * if any file is still present after its delete.
     */
    override fun wipeCredentials(controlServer: String): Boolean {
        var ok = true
        val files = mutableListOf<File>()
        fun include(file: File?) {
            if (file == null) {
                ok = false
                return
            }
            files += file
        }
        for (type in KLTailscaleKeyType.entries) {
            include(fileFor(type, controlServer))
        }
        include(fileForOldNodeKey(controlServer))
        include(fileForPinnedServerKey(controlServer))
        for (legacySuffix in legacyHostNames(controlServer)) {
            for (type in KLTailscaleKeyType.entries) {
                files += File(directory, "KLTailscale.$legacySuffix.${type.name}")
            }
        }
        // Deduplicating by absolute path stops a legacy name that matches a current one from being
        // handled twice.
        for (file in files.distinctBy(File::getAbsolutePath)) {
            // The second exists check counts a file that disappears despite a failed delete as
            // removed.
            if (file.exists() && !file.delete() && file.exists()) {
                ok = false
            }
        }
        return ok
    }

    private fun fileFor(
        type: KLTailscaleKeyType,
        controlServer: String,
    ): File? {
        if (!ensureOwnerOnlyDirectory()) return null
        val account = KLTailscaleKey.accountForType(
            type = type,
            controlServer = controlServer,
        )
        // Any character other than letters, digits, dot, underscore or hyphen becomes an
        // underscore, so "a:b/c" turns into "a_b_c".
        val filename = account.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return File(directory, filename)
    }

    private fun fileForOldNodeKey(controlServer: String): File? {
        if (!ensureOwnerOnlyDirectory()) return null
        val account = KLTailscaleKey.accountForType(
            type = KLTailscaleKeyType.Node,
            controlServer = controlServer,
        ) + ".old"
        val filename = account.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        // The ".old" suffix and ".tsc" extension keep this file apart from the Node key pair file
        // for the same server.
        return File(directory, "$filename.tsc")
    }

    private fun fileForPinnedServerKey(controlServer: String): File? {
        if (!ensureOwnerOnlyDirectory()) return null
        val account = KLTailscaleKey.accountForType(
            type = KLTailscaleKeyType.Machine,
            controlServer = controlServer,
        ) + ".srvkey"
        val filename = account.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return File(directory, "$filename.tsc")
    }

    private fun File.readPair(type: KLTailscaleKeyType): KLTailscaleKeyPair? {
        val lines = readLines()
        // Needs at least two lines, and extra lines are ignored. A line that is not valid base64
        // gives null.
        if (lines.size < 2) return null

        val privateBytes = KLTailscaleKey.decodeBase64(lines[0]) ?: return null
        val publicBytes = KLTailscaleKey.decodeBase64(lines[1]) ?: return null

        return KLTailscaleKeyPair(
            type,
            privateBytes,
            publicBytes,
        )
    }

    /**
     * Clears read, write and execute for everyone, then grants them to the owner only. The result
     * reflects only whether the owner-write step succeeded.
     */
    private fun setOwnerOnly(file: File, executable: Boolean = false): Boolean {
        if (!posixPermissionViews) return true
        file.setReadable(false, false)
        file.setWritable(false, false)
        file.setExecutable(false, false)
        file.setReadable(true, true)
        val writable = file.setWritable(true, true)
        if (executable) {
            file.setExecutable(true, true)
        }
        return writable
    }

    private fun writeAtomically(
        file: File,
        payload: String,
    ): Boolean {
        if (!ensureOwnerOnlyDirectory()) return false
        var temp: File? = null
        return try {
            // Creating the temp file in the target's own directory keeps the move on one file
            // system, so an atomic rename is possible.
            temp = Files.createTempFile(directory.toPath(), ".${file.name}.", ".tmp").toFile()
            Files.writeString(
                temp.toPath(),
                payload,
                StandardCharsets.UTF_8,
            )
            // If the permissions cannot be restricted, the temp file is discarded and the target
            // is left untouched.
            if (!setOwnerOnly(temp)) {
                temp.delete()
                return false
            }

            val replacer = replaceFileForTesting
            if (replacer != null && !replacer(temp, file)) {
                temp.delete()
                return false
            }

            try {
                Files.move(
                    temp.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // The fallback move still replaces the target but is not guaranteed to be atomic.
                Files.move(
                    temp.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
            true
        } catch (e: Exception) {
            temp?.delete()
            false
        } catch (e: Throwable) {
            temp?.delete()
            throw e
        }
    }
}
