package app.session

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.theme.AppTheme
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
    // Mode 0 loads and shows the data. Any other mode renders a mode-0 loader inside AppTheme.
    when (mode) {
      0 -> {
        // Load records from recordPath
        var records: List<app.dashboard.Connection> = emptyList<app.dashboard.Connection>()
        // With a null session, or a blank or missing recordPath, records stay empty.
        session?.let { s ->
            val parser = app.configuration.ConfigRecordParser()
            val recordFile = s.recordPath?.takeIf { it.isNotBlank() }?.let { java.io.File(it) }
            if (recordFile != null && recordFile.exists() && recordFile.isFile) {
                // Any failure while opening or reading the file yields an empty list instead of
                // throwing.
                records = runCatching {
                    // The backend name is compared case-insensitively using Locale.ROOT, so the
                    // result does not depend on the device locale.
                    if (s.recordBackend.orEmpty().lowercase(Locale.ROOT) == "sqlite") {
                        // Opens the database read-only and takes the newest 300 rows by id.
                        android.database.sqlite.SQLiteDatabase.openDatabase(recordFile.absolutePath, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY).use { db ->
                            db.query("records", arrayOf("json"), null, null, null, null, "id DESC", 300.coerceIn(1, 1000).toString()).use { cursor ->
                                val list = mutableListOf<app.dashboard.Connection>()
                                while (cursor.moveToNext()) {
                                    val json = cursor.getString(0) ?: ""
                                    // Rows that fail to decode to a map or a connection are
                                    // skipped.
                                    runCatching { parser.decode(json) as Map<String, Any?> }.getOrNull()?.let { map ->
                                        runCatching { app.dashboard.DashboardCore.connectionFromRecord("Closed", map, true) }.getOrNull()?.let { list.add(it) }
                                    }
                                }
                                list
                            }
                        }
                    } else {
                        // Reads lines newest first and skips blank ones. The 300-line limit
                        // applies before parsing, so lines that fail to decode still count toward
                        // it.
                        recordFile.readLines().asReversed().asSequence().filter { it.isNotBlank() }.take(300.coerceIn(1, 1000)).mapNotNull { line ->
                            runCatching {
                                val parsed = parser.decode(line) as Map<String, Any?>
                                app.dashboard.DashboardCore.connectionFromRecord("Closed", parsed, true)
                            }.getOrNull()
                        }.toList()
                    }
                }.getOrDefault(emptyList())
            }
        }

        // Load logs from file
        val logFile = java.io.File(storage.sessionDir(sessionDir), "runtime.log")
        // Keeps only the last 500 log lines.
        val logLines = if (logFile.exists()) logFile.readLines().takeLast(500) else emptyList()

        // Remembered per activity, so onBack keeps the same instance across recompositions.
        val onBack = remember(activity) { { activity.finish() } }
        showSessionTabs(session, records, logLines, onBack = onBack)
      }
      else -> AppTheme { SessionRecordsLoader(session, storage, sessionDir, activity, 0)() }
    }
  }

}
