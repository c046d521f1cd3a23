package com.CalreZa.KLNEKit.Manager

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement

/**
 * The SQLite store behind KLRecordManager's "sqlite" backend (closed tunnel records) and
 * KLReportManager's event log. It runs over JDBC (sqlite-jdbc), so the daemon on a plain JVM and
 * the app share it. Every statement binds its values as parameters.
 */
object KLDBManager {

    private val lock = Any()
    private var connection: Connection? = null

    fun createDBWithPath(path: String) {
        synchronized(lock) {
            closeLocked()
            val file = File(path)
            file.parentFile?.mkdirs()
            // A stale file from an earlier run is replaced, as the JSONL backend truncates its file.
            file.delete()
            val db = DriverManager.getConnection("jdbc:sqlite:" + file.absolutePath)
            db.createStatement().use { statement ->
                statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS tunnel (id INTEGER PRIMARY KEY, json TEXT NOT NULL, process TEXT)"
                )
                statement.executeUpdate("CREATE INDEX IF NOT EXISTS tunnel_process ON tunnel (process)")
                statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS report_event (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "json TEXT NOT NULL, time REAL, type INTEGER, scenario TEXT)"
                )
            }
            connection = db
        }
    }

    fun cleanAll() {
        synchronized(lock) { closeLocked() }
    }

    private fun closeLocked() {
        runCatching { connection?.close() }
        connection = null
    }

    fun writeCloseTunnelInfo(json: String, id: Int, processName: String?) {
        update("INSERT OR REPLACE INTO tunnel (id, json, process) VALUES (?, ?, ?)", id, json, processName)
    }

    fun writeReportEvent(json: String, time: Double, type: Int, scenario: String?) {
        update("INSERT INTO report_event (json, time, type, scenario) VALUES (?, ?, ?, ?)", json, time, type, scenario)
    }

    // MARK: - Lists (newest first unless said)

    fun fetchLastInfosCount(count: Int, processName: String? = null): List<KLDBObject> =
        tunnels(null, null, processName, descending = true, limit = count.coerceAtMost(KLDBManagerKt.KLDBMaximumFetchCount)).orEmpty()

    /** Records after [from], oldest first. */
    fun fetchInfosFromCount(from: Int, count: Int, processName: String? = null): List<KLDBObject> =
        tunnels("id > ?", listOf(from), processName, descending = false, limit = count.coerceAtMost(KLDBManagerKt.KLDBMaximumFetchCount)).orEmpty()

    fun fetchInfosFrom(from: Int, processName: String? = null): List<KLDBObject> =
        tunnels("id > ?", listOf(from), processName, descending = true, limit = KLDBManagerKt.KLDBMaximumFetchCount).orEmpty()

    /** Records from [from] to [to], both included, oldest first. */
    fun fetchInfosFromTo(from: Int, to: Int, processName: String? = null): List<KLDBObject> =
        tunnels("id >= ? AND id <= ?", listOf(from, to), processName, descending = false, limit = KLDBManagerKt.KLDBMaximumFetchCount).orEmpty()

    // MARK: - Pages (same bounds and cursors as KLRecordManager's in-memory pages)

    fun fetchLastInfoPageBefore(beforeId: Long?, limit: Int, processName: String?): KLDBPageResult? =
        if (beforeId == null) page(null, emptyList(), processName, false, limit)
        else page("id < ?", listOf(beforeId), processName, false, limit)

    fun fetchInfoPageAfter(startId: Long, limit: Int, processName: String?): KLDBPageResult? =
        page("id > ?", listOf(startId), processName, true, limit)

    fun fetchInfoPageAfter(startId: Long, beforeId: Long?, limit: Int, processName: String?): KLDBPageResult? =
        if (beforeId == null) page("id > ?", listOf(startId), processName, false, limit)
        else page("id > ? AND id < ?", listOf(startId, beforeId), processName, false, limit)

    fun fetchInfoPageFrom(startId: Long, endId: Long, limit: Int, processName: String?): KLDBPageResult? =
        page("id >= ? AND id <= ?", listOf(startId, endId), processName, true, limit, inclusiveCursor = true)

    /** Distinct process names after [after] in name order; each object's json is the name. */
    fun fetchProcessPageAfter(after: String?, limit: Int): KLDBProcessPageResult? {
        val where = if (after == null) "process IS NOT NULL AND process <> ''" else "process IS NOT NULL AND process <> '' AND process > ?"
        val names = query(
            "SELECT DISTINCT process FROM tunnel WHERE $where ORDER BY process LIMIT ?",
            listOfNotNull(after) + (limit + 1),
        ) { KLDBObject(json = it.getString(1)) } ?: return null
        val shown = names.take(limit)
        val hasMore = names.size > limit
        return KLDBProcessPageResult(shown, hasMore, if (hasMore) shown.lastOrNull()?.json else null)
    }

    private fun page(
        where: String?,
        args: List<Any>,
        processName: String?,
        ascending: Boolean,
        limit: Int,
        inclusiveCursor: Boolean = false,
    ): KLDBPageResult? {
        val rows = tunnels(where, args, processName, !ascending, limit + 1) ?: return null
        val page = ArrayList<KLDBObject>()
        var bytes = 0L
        var remainder: KLDBObject? = null
        for (row in rows) {
            if (page.size >= limit) {
                remainder = row
                break
            }
            val itemBytes = row.json.toByteArray().size + 128L
            if (itemBytes > KLDBManagerKt.KLDBMaximumPageRecordBytes || bytes > KLDBManagerKt.KLDBMaximumPageRecordBytes - itemBytes) {
                if (page.isEmpty()) return null
                remainder = row
                break
            }
            page.add(row)
            bytes += itemBytes
        }
        val nextCursor = when {
            remainder == null -> 0L
            inclusiveCursor -> remainder.id
            else -> page.last().id
        }
        return KLDBPageResult(page, remainder != null, nextCursor)
    }

    private fun tunnels(
        where: String?,
        args: List<Any>?,
        processName: String?,
        descending: Boolean,
        limit: Int,
    ): List<KLDBObject>? {
        val clauses = listOfNotNull(where, if (processName.isNullOrBlank()) null else "process = ?")
        val sql = "SELECT id, json FROM tunnel" +
            (if (clauses.isEmpty()) "" else " WHERE " + clauses.joinToString(" AND ")) +
            " ORDER BY id " + (if (descending) "DESC" else "ASC") + " LIMIT ?"
        val values = args.orEmpty() + listOfNotNull(processName?.takeIf { it.isNotBlank() }) + limit.coerceAtLeast(0)
        return query(sql, values) { KLDBObject(it.getLong(1), it.getString(2), complete = true, success = true) }
    }

    private fun <T> query(sql: String, values: List<Any?>, row: (java.sql.ResultSet) -> T): List<T>? =
        synchronized(lock) {
            val db = connection ?: return null
            runCatching {
                db.prepareStatement(sql).use { statement ->
                    bind(statement, values)
                    statement.executeQuery().use { result ->
                        val rows = ArrayList<T>()
                        while (result.next()) rows.add(row(result))
                        rows
                    }
                }
            }.getOrNull()
        }

    private fun update(sql: String, vararg values: Any?) {
        synchronized(lock) {
            val db = connection ?: return
            runCatching {
                db.prepareStatement(sql).use { statement ->
                    bind(statement, values.toList())
                    statement.executeUpdate()
                }
            }
        }
    }

    private fun bind(statement: PreparedStatement, values: List<Any?>) {
        values.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
    }
}
