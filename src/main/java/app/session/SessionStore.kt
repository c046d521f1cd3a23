/*
 * Keeps one directory per run under filesDir/sessions, each holding a metadata.properties file of
 * key=value lines. startSession marks any session still "running" as interrupted, writes the new
 * one and then prunes the oldest beyond the retention setting. finishSession rereads a session and
 * rewrites it with end time, status and error. writeSession and readSession are the only code that
 * touches the metadata file, and listSessions builds on readSession, so the line format must stay
 * in step between them.
 */
package app.session

import android.content.Context
import config.SettingsStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class SessionStore(
    context: Context,
) {
    /**
     * The sessions directory is created when the store is built, so writers can assume it exists.
     */
    private val dir = File(context.filesDir, "sessions").apply { mkdirs() }
    private val clock: () -> Long = { System.currentTimeMillis() }
    /**
     * The setting is read again on every call, with 10 as the default, so a changed value applies
     * from the next startSession.
     */
    private val maxSessions: () -> Int = { SettingsStore(context).prefs.getInt("session_retention_count", 10) }
    private val runtimeRoot = File(context.cacheDir, "android")

    fun startSession(configurationName: String): ChuteSession {
        val now = clock()
        // Runs before the new session is written, so the new session itself is never marked
        // interrupted.
        interruptStaleSessions(now)
        // The id is the start time to the second plus the first 8 hex characters of a random UUID,
        // so two runs started in the same second still get distinct ids.
        val id = "${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(now))}-${UUID.randomUUID().toString().take(8)}"
        return ChuteSession(
            runId = id,
            configurationName = configurationName,
            startedAt = now,
            endedAt = null,
            status = "running",
            error = "",
            recordBackend = "",
            recordPath = "",
            recordPersistent = false,
        ).also { writeSession(it) }.also {
            // The limit is clamped to 1..200, so a stored 0 still keeps the new session; with
            // limit 10 and 12 sessions listed newest first, the 2 oldest directories are deleted.
            val retentionLimit = maxSessions().coerceIn(1, 200)
            listSessions()
                .drop(retentionLimit)
                .forEach { old -> sessionDir(old.runId).deleteRecursively() }
        }
    }

    fun finishSession(
        id: String?,
        status: String,
        error: String?,
    ) {
        // A null or blank id, or one with no metadata file, is ignored without error.
        val sessionId = id?.takeIf { it.isNotBlank() } ?: return
        val existing = readSession(sessionId) ?: return
        writeSession(
            existing.copy(
                endedAt = clock(),
                status = status,
                error = error.orEmpty(),
            ),
        )
    }

    /**
     * A missing or unreadable directory lists as empty, and folders without metadata.properties
     * are left out.
     */
    fun listSessions(): List<ChuteSession> =
        (dir.listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .mapNotNull { readSession(it.name) }
            .sortedByDescending { it.startedAt }

    fun interruptStaleSessions(now: Long): Int {
        val staleSessions = listSessions().filter { it.status == "running" }
        staleSessions.forEach { session ->
            writeSession(
                session.copy(
                    endedAt = session.endedAt ?: now,
                    status = "interrupted",
                    error = session.error.orEmpty().ifBlank { "App process ended before the session was finalized." },
                ),
            )
        }
        return staleSessions.size
    }

    fun writeSession(info: ChuteSession) {
        val folder = sessionDir(info.runId).apply { mkdirs() }
        File(folder, "metadata.properties").writeText(
            buildString {
                appendLine("configurationName=${info.configurationName}")
                appendLine("startedAt=${info.startedAt}")
                // A null end time is written as an empty value, which readSession turns back into
                // null.
                appendLine("endedAt=${info.endedAt ?: ""}")
                appendLine("status=${info.status}")
                appendLine("error=${info.error}")
                appendLine("recordBackend=${info.recordBackend}")
                appendLine("recordPath=${info.recordPath}")
                appendLine("recordPersistent=${info.recordPersistent}")
            },
        )
    }

    fun readSession(id: String): ChuteSession? {
        val metadata = File(sessionDir(id), "metadata.properties")
        if (!metadata.exists()) return null
        val values = mutableMapOf<String, String>()
        var key = ""
        for (line in metadata.readLines()) {
            val separator = line.indexOf('=')
            // While the last key is error, any line not starting with one of the three later keys
            // is appended, so an error "a\nb=c" reads back unchanged.
            if (key == "error" && line.substringBefore('=') !in listOf("recordBackend", "recordPath", "recordPersistent")) {
                // The error is written as is, so its later lines run on up to the next key.
                values["error"] += "\n$line"
            } else if (separator > 0) {
                // Lines without '=' or with an empty key are skipped. Splitting at the first '='
                // keeps any later '=' inside the value.
                key = line.substring(0, separator)
                // A repeated key overwrites the earlier value.
                values[key] = line.substring(separator + 1)
            }
        }
        // Missing fields fall back to defaults: startedAt 0 sorts such sessions last, and a blank
        // status becomes "unknown".
        return ChuteSession(
            runId = id,
            configurationName = values["configurationName"].orEmpty(),
            startedAt = values["startedAt"]?.toLongOrNull() ?: 0L,
            endedAt = values["endedAt"]?.toLongOrNull(),
            status = values["status"].orEmpty().ifBlank { "unknown" },
            error = values["error"].orEmpty(),
            recordBackend = values["recordBackend"].orEmpty(),
            recordPath = values["recordPath"].orEmpty(),
            recordPersistent = values["recordPersistent"] == "true",
        )
    }

    /**
     * Removes the engine's scratch directory (MITM and other per-run temporary files) that a
     * previous process left in the cache folder.
     */
    fun cleanupStartupRuntimeDirs() {
        runtimeRoot.deleteRecursively()
    }

    /**
     * Slashes and backslashes become underscores, so "a/b" maps to the single folder "a_b".
     */
    fun sessionDir(id: String): File = File(dir, id.replace('/', '_').replace('\\', '_'))
}
