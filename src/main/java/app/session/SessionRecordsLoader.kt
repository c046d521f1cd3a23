/*
 * Loads a session's saved connection records and the tail of its runtime log, then shows them in
 * the session tabs, with back and share routed to the activity. Records come from a SQLite table
 * or a JSON-lines file, newest first, and each is converted by toConnection as a closed
 * connection. Mode 0 does the loading, and any other mode wraps a mode-0 loader in ChuteTheme.
 */
package app.session

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.dashboard.RuntimeConnection
import app.dashboard.toConnection
import com.calreza.chute.ChuteTheme
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

class SessionRecordsLoader(
  private val session: app.session.ChuteSession?,
  private val storage: app.session.SessionStore,
  private val sessionDir: String,
  private val activity: com.calreza.chute.session.SessionDetailActivity,
  private val mode: Int,
) {
  @Composable
  operator fun invoke() {
    when (mode) {
      0 -> {
        // Load records from recordPath
        var records: List<RuntimeConnection> = emptyList<RuntimeConnection>()
        session?.let { s ->
            val gson = Gson()
            val mapType = object : TypeToken<Map<String, Any?>>() {}.type
            // A blank path, a missing file or a non-regular file leaves records empty.
            val recordFile = s.recordPath?.takeIf { it.isNotBlank() }?.let { java.io.File(it) }
            if (recordFile != null && recordFile.exists() && recordFile.isFile) {
                // Any failure opening or reading the store yields an empty list. A row that fails
                // to parse is only dropped.
                records = runCatching {
                    // Lowercased with Locale.ROOT so any casing of sqlite matches. A null backend
                    // takes the text path.
                    if (s.recordBackend.orEmpty().lowercase(Locale.ROOT) == "sqlite") {
                        android.database.sqlite.SQLiteDatabase.openDatabase(recordFile.absolutePath, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY).use { db ->
                            db.query("tunnel", arrayOf("json"), null, null, null, null, "id DESC", 300.coerceIn(1, 1000).toString()).use { cursor ->
                                val list = mutableListOf<RuntimeConnection>()
                                while (cursor.moveToNext()) {
                                    val json = cursor.getString(0) ?: ""
                                    runCatching { gson.fromJson<Map<String, Any?>>(json, mapType) }.getOrNull()?.let { map ->
                                        runCatching { toConnection("Closed", map, true) }.getOrNull()?.let { list.add(it) }
                                    }
                                }
                                list
                            }
                        }
                    } else {
                        // Walks lines from last to first and skips blanks, keeping the 300 newest
                        // in newest-first order like the id DESC query.
                        recordFile.readLines().asReversed().asSequence().filter { it.isNotBlank() }.take(300.coerceIn(1, 1000)).mapNotNull { line ->
                            runCatching {
                                val parsed = gson.fromJson<Map<String, Any?>>(line, mapType)
                                toConnection("Closed", parsed, true)
                            }.getOrNull()
                        }.toList()
                    }
                }.getOrDefault(emptyList())
            }
        }

        // Load logs from file
        val logFile = java.io.File(storage.sessionDir(sessionDir), "runtime.log")
        // Keeps only the last 500 lines. A missing log gives none.
        val logLines = if (logFile.exists()) logFile.readLines().takeLast(500) else emptyList()

        // Remembered per activity so recompositions pass the same callback.
        val onBack = remember(activity) { { activity.finish() } }
        showSessionTabs(session, records, logLines, onBack = onBack, onShare = { activity.share(it) })
      }
      else -> ChuteTheme { SessionRecordsLoader(session, storage, sessionDir, activity, 0)() }
    }
  }

}
