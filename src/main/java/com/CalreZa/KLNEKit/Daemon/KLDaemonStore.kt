/*
 * Persists daemon settings as pretty-printed JSON, a profile text file and a web token under one
 * data directory, with every public operation serialized on a single lock. Each write goes through
 * writeAtomically, which writes a sibling ".tmp" file and moves it over the target, so a reader
 * sees either the old or the new file. After a write, owner-only POSIX permissions are applied.
 * Any failure to apply them is ignored, except in setWebToken, which hands that outcome back to
 * the caller.
 */
package com.CalreZa.KLNEKit.Daemon

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID

internal class KLDaemonStore(val dataDir: File) {
    // JSON serializer built with two builder flags set directly.
    private val gson: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    private val settingsFile = File(dataDir, "nodes.json")
    private val profileFile = File(dataDir, "profile.conf")
    private val tokenFile = File(dataDir, "web-token")
    private val lock = Any()

    /**
     * Returns default settings when the file is missing, unreadable or not valid JSON, so callers
     * never get an exception or null from a bad file.
     */
    private fun readSettings(): KLDaemonSettings {
        if (!settingsFile.isFile) return KLDaemonSettings()
        return try {
            // Gson yields null for empty input; the nullable cast lets the elvis operator replace
            // that with defaults.
            gson.fromJson(settingsFile.readText(StandardCharsets.UTF_8), KLDaemonSettings::class.java) as KLDaemonSettings?
                ?: KLDaemonSettings()
        } catch (_: JsonSyntaxException) {
            KLDaemonSettings()
        } catch (_: Exception) {
            KLDaemonSettings()
        }
    }

    /**
     * Failures are swallowed, for example on file systems without POSIX attributes, so saving
     * still succeeds there.
     */
    private fun restrictToOwner(file: File) {
        runCatching {
            val permissions = PosixFilePermissions.fromString("rw-------")
            Files.setPosixFilePermissions(file.toPath(), permissions)
        }
    }

    private fun writeAtomically(file: File, text: String) {
        // The temp name is fixed per target; concurrent writes to the same target are kept apart
        // only by the class lock.
        val temporaryFile = File(file.parentFile, file.name + ".tmp")
        temporaryFile.writeText(text, StandardCharsets.UTF_8)
        try {
            Files.move(
                temporaryFile.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } catch (_: Exception) {
            // Fallback when the atomic move throws: a plain replacing move, which still overwrites
            // the target.
            Files.move(
                temporaryFile.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }
    }

    fun load(): KLDaemonSettings = synchronized(lock) {
        readSettings()
    }

    fun profileText(): String? = synchronized(lock) {
        if (profileFile.isFile) {
            profileFile.readText(StandardCharsets.UTF_8)
        } else {
            null
        }
    }

    fun save(settings: KLDaemonSettings) {
        synchronized(lock) {
            dataDir.mkdirs()
            val text = gson.toJson(settings)
            writeAtomically(settingsFile, text)
            restrictToOwner(settingsFile)
        }
    }

    fun saveProfile(text: String) {
        synchronized(lock) {
            dataDir.mkdirs()
            writeAtomically(profileFile, text)
            restrictToOwner(profileFile)
        }
    }

    /**
     * A write failure throws, but a permission failure is captured in the returned Result instead
     * of being ignored.
     */
    fun setWebToken(token: String): Result<Path> {
        synchronized(lock) {
            dataDir.mkdirs()
            writeAtomically(tokenFile, token)
            return runCatching {
                val permissions = PosixFilePermissions.fromString("rw-------")
                Files.setPosixFilePermissions(tokenFile.toPath(), permissions)
            }
        }
    }

    /**
     * Returns the stored token trimmed; a missing, empty or whitespace-only file causes a new one
     * to be generated and persisted.
     */
    fun webToken(): String {
        synchronized(lock) {
            dataDir.mkdirs()
            if (tokenFile.isFile) {
                val value = tokenFile.readText(StandardCharsets.UTF_8).trim()
                if (value.isNotEmpty()) return value
            }
            // A UUID's 32 hex digits with dashes removed, cut to the first 16, give a 16-character
            // lowercase hex token.
            val value = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
            writeAtomically(tokenFile, value)
            runCatching {
                val permissions = PosixFilePermissions.fromString("rw-------")
                Files.setPosixFilePermissions(tokenFile.toPath(), permissions)
            }
            return value
        }
    }
}
