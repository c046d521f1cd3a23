/*
 * Keeps an in-memory log of tunnel and UDP flow records and, when a log file is set, writes closed
 * ones to a JSON-lines file or through KLDBManager to SQLite. start resets all state and prepares
 * storage, and updateTunnel and updateUDPRecord feed live records. Live records move into the
 * closed list when a tunnel closes or a UDP flow idles out or is evicted. Every closed record gets
 * an endId from one shared counter, and the query methods page over closed records by that id,
 * reading SQLite when it is the active backend and the in-memory list otherwise. One lock guards
 * all mutable state; database creation and cleanup and notification posting happen after it is
 * released.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Record.KLTunnelRecord
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.google.gson.Gson
import java.io.File
import java.util.Locale

object KLRecordManager {
    enum class Backend { JSONL, SQLite }
    /**
     * Holds a UDP flow's merged field map and the KLTimerManager.time of its last update, which
     * expiry compares against the 30 second idle limit.
     */
    class UdpRecord(val map: MutableMap<String, Any>, var lastSeen: Float)

    /**
     * Caps both the live tunnel map and the closed list; extra entries are dropped oldest first.
     */
    private const val MAX_LIVE_RECORDS = 2048
    /**
     * When a new UDP flow pushes the count past this, the first-inserted flow is closed as a
     * timeout rather than simply dropped.
     */
    private const val MAX_LIVE_UDP_RECORDS = 512
    private const val UDP_RECORD_IDLE_SECONDS = 30f
    /**
     * Added to each entry's UTF-8 byte size when filling a page against the 4 MiB budget, so many
     * small entries still count toward the cap.
     */
    private const val RECORD_MATERIALIZATION_OVERHEAD_BYTES = 128L

    private val lock = Any()
    private val gson = Gson()

    private var started = false
    private var recordTraffic = false
    private var dbEnabled = false
    private var backend = Backend.JSONL
    private var recordFile: File? = null

    /**
     * Live tunnels keyed by tunnel id in insertion order; re-putting an existing id keeps its
     * place, so trimming removes the earliest-inserted tunnel.
     */
    private val records = LinkedHashMap<Int, KLTunnelRecord>()
    /**
     * Closed record maps in the order they closed, oldest at index 0, which both trims remove
     * from.
     */
    private val closedRecords: MutableList<Map<String, Any>> = ArrayList()
    private val udpRecords = LinkedHashMap<String, UdpRecord>()
    /**
     * Next endId to hand out; tunnel and UDP closes share it, so ids rise across both kinds.
     */
    private var nextClosedEndId = 1

    fun start(
        recordTraffic: Boolean,
        recordDnsLog: Boolean,
        recordBackend: String,
        logFile: String?,
        recordLogEnable: Boolean,
        recordInfoEnable: Boolean,
        ignoreKeywordEnable: Boolean,
        respKeywordEnable: Boolean,
        keywords: List<String>,
        liveRecordFlowEnable: Boolean = false,
    ) {
        // The path is captured under the lock, but the database is created after the lock is
        // released.
        var sqlitePathToCreate: String? = null
        synchronized(lock) {
            started = true
            this.recordTraffic = recordTraffic
            // The string sqlite in any letter case selects SQLite; any other value selects JSONL.
            backend = if (recordBackend.equals("sqlite", ignoreCase = true)) Backend.SQLite else Backend.JSONL
            // Persistence needs a non-blank log file and DNS-log recording off; for example,
            // recordDnsLog true with any file keeps records in memory only.
            dbEnabled = !recordDnsLog && !logFile.isNullOrBlank()
            records.clear()
            closedRecords.clear()
            udpRecords.clear()
            nextClosedEndId = 1
            recordFile = logFile?.let { File(it) }
            if (dbEnabled) {
                if (backend == Backend.SQLite) {
                    // recordFile is non-null here because dbEnabled requires a non-blank logFile.
                    sqlitePathToCreate = recordFile!!.absolutePath
                } else {
                    recordFile?.parentFile?.mkdirs()
                    // Truncates an existing JSONL file so each start begins with an empty log.
                    recordFile?.let { it.writeText("") }
                }
            }
        }
        sqlitePathToCreate?.let { path -> KLDBManager.createDBWithPath(path) }
    }

    /**
     * Resets to the same empty state start builds, with persistence off and the JSONL backend,
     * then cleans up the database outside the lock.
     */
    fun stop() {
        synchronized(lock) {
            started = false
            recordTraffic = false
            dbEnabled = false
            backend = Backend.JSONL
            records.clear()
            closedRecords.clear()
            udpRecords.clear()
            nextClosedEndId = 1
            recordFile = null
        }
        KLDBManager.cleanAll()
    }

    /**
     * Merges a UDP packet's fields into its flow record, creating one when the flow is new. Calls
     * before start or after stop are ignored, and records without a full endpoint key are dropped
     * before the lock is taken.
     */
    fun updateUDPRecord(record: Map<String, Any>) {
        val key = udpFlowKey(record) ?: return
        val now = KLTimerManager.time
        synchronized(lock) {
            if (!started) return
            val existing = udpRecords[key]
            if (existing == null) {
                // The map is copied so later changes to the caller's map do not reach the stored
                // record; t_start is set only if the caller supplied none.
                val stored = LinkedHashMap(record)
                stored.putIfAbsent("t_start", now)
                udpRecords[key] = UdpRecord(stored, now)
                // LinkedHashMap keeps insertion order and updates do not reorder it, so the
                // evicted flow is the one first seen, even if it was updated recently.
                while (udpRecords.size > MAX_LIVE_UDP_RECORDS) {
                    val oldestKey = udpRecords.keys.firstOrNull() ?: break
                    val evicted = udpRecords.remove(oldestKey) ?: break
                    closeUDPRecordLocked(evicted)
                }
            } else {
                // Later updates of the same flow keep the id it was first stored with
                val preservedId = existing.map["id"]
                existing.map.putAll(record)
                if (preservedId != null) existing.map["id"] = preservedId
                // Refreshing lastSeen pushes back this flow's idle expiry.
                existing.lastSeen = now
            }
        }
    }

    /**
     * Empties memory and, when persisting, truncates the log file; for SQLite it also recreates
     * the database at the same path while still holding the lock.
     */
    fun clear() {
        synchronized(lock) {
            records.clear()
            closedRecords.clear()
            udpRecords.clear()
            nextClosedEndId = 1
            if (dbEnabled) recordFile?.let { it.writeText("") }
            if (backend == Backend.SQLite && dbEnabled) {
                recordFile?.let { KLDBManager.createDBWithPath(it.absolutePath) }
            }
        }
        KLDumpManager.cleanAll()
    }

    /**
     * Gives a tunnel its close id ahead of updateTunnel; repeated calls with the same record
     * return the same id.
     */
    fun assignClosedTunnelEndId(record: KLTunnelRecord): Int {
        return synchronized(lock) {
            assignClosedTunnelEndIdLocked(record)
        }
    }

    /**
     * Stores a live tunnel or, with closed set, moves it to the closed list and persists it, then
     * posts klTunnelRecordUpdate outside the lock, but only when observers exist.
     */
    fun updateTunnel(record: KLTunnelRecord, closed: Boolean = false) {
        val notificationMap: Map<String, Any>
        synchronized(lock) {
            if (!started) return
            if (closed) {
                assignClosedTunnelEndIdLocked(record)
            }
            val hasObservers = KLNotificationCenter.hasObservers("klTunnelRecordUpdate")
            // A closed record always needs its map for storage; a live one builds it only for
            // observers, and otherwise emptyMap skips the toMap cost.
            notificationMap = if (closed || hasObservers) nonNullMap(record.toMap()) else emptyMap()
            if (closed) {
                records.remove(record.id)
                val map = notificationMap
                closedRecords.add(map)
                trimClosedLocked()
                appendRecordLocked(map)
            } else {
                // Live records are stored by reference, so the map holds the caller's object along
                // with this change time.
                record.recordChangeTime = KLTimerManager.preciseTime
                records[record.id] = record
                trimLiveLocked()
            }
            // Returning inside synchronized releases the lock and skips the post.
            if (!hasObservers) return
        }
        KLNotificationCenter.post("klTunnelRecordUpdate", mapOf("record" to notificationMap))
    }

    /**
     * Live tunnels, then live UDP flows, then closed records oldest first; expired UDP flows are
     * closed first, so each appears only once.
     */
    fun allRecords(): List<Map<String, Any>> {
        synchronized(lock) {
            return currentRecordsLocked() + closedRecords
        }
    }

    fun currentRecords(): List<Map<String, Any>> = synchronized(lock) { currentRecordsLocked() }

    fun currentRecordObjects(): List<KLTunnelRecord> = synchronized(lock) { records.values.toList() }

    /**
     * Uses the toSummaryMap form for tunnels, plus full copies of UDP flows.
     */
    fun currentRecordSummaries(): List<Map<String, Any>> {
        synchronized(lock) {
            expireUDPRecordsLocked()
            return records.values.map { nonNullMap(it.toSummaryMap()) } + udpRecordMapsLocked()
        }
    }

    /**
     * Pairs each summary with a change time: lastChangeTime for tunnels, and lastSeen as a Double
     * for UDP flows.
     */
    internal fun currentRecordSummariesWithChangeTime(): List<Pair<Map<String, Any>, Double?>> {
        synchronized(lock) {
            expireUDPRecordsLocked()
            return records.values.map { Pair(nonNullMap(it.toSummaryMap()), it.lastChangeTime() as Double?) } +
                udpRecords.values.map { Pair(LinkedHashMap(it.map), it.lastSeen.toDouble() as Double?) }
        }
    }

    fun recordStoreInfo(): Map<String, Any> {
        synchronized(lock) {
            return mapOf(
                "enabled" to started,
                "recordTraffic" to recordTraffic,
                "persistent" to dbEnabled,
                "backend" to backend.name.lowercase(Locale.ROOT),
                "path" to (recordFile?.absolutePath ?: ""),
                "currentCount" to records.size,
                "closedCount" to closedRecords.size,
            )
        }
    }

    fun processList(): List<String> = processListResult().processes

    /**
     * Asks for one page of up to 1000 names and passes !hasMore and hasMore into the result; when
     * no page could be built, the result is empty with both flags false.
     */
    internal fun processListResult(): KLProcessListResult {
        val page = processPageAfter(after = null, limit = 1000) ?: return KLProcessListResult(emptyList(), false, false)
        return KLProcessListResult(page.processes, !page.hasMore, page.hasMore)
    }

    /**
     * Returns process names after the cursor, sorted and distinct; limit is clamped to 0..1000,
     * and 0 yields null.
     */
    internal fun processPageAfter(after: String?, limit: Int): KLProcessPageResult? {
        val boundedLimit = limit.coerceIn(0, 1000)
        if (boundedLimit == 0) return null
        synchronized(lock) {
            if (dbEnabled && backend == Backend.SQLite) {
                val page = KLDBManager.fetchProcessPageAfter(after, boundedLimit) ?: return null
                val raw = page.objects.map { it.json }
                return KLProcessPageResult(raw, page.hasMore, page.nextCursor)
            }

            // Blank names are skipped and after is exclusive, so passing the last name of a page
            // continues right after it.
            val names = closedRecords.asSequence()
                .mapNotNull { it["processName"] as? String }
                .filter { name -> !name.isBlank() && (after == null || name > after) }
                .toSortedSet(Comparator.naturalOrder())
            val page = ArrayList<String>()
            var bytes = 0L
            var hasMore = false
            for (name in names) {
                if (page.size >= boundedLimit) {
                    hasMore = true
                    break
                }
                // A page holds at most 4 MiB, counting a fixed overhead per entry
                val nextBytes = name.toByteArray().size + RECORD_MATERIALIZATION_OVERHEAD_BYTES
                // Compares against the remaining room instead of adding, so the sum cannot
                // overflow; for example, "chrome" costs 6 + 128 = 134 bytes. A single name too big
                // for an empty page returns null.
                if (nextBytes > 4_194_304L || bytes > 4_194_304L - nextBytes) {
                    if (page.isEmpty()) return null
                    hasMore = true
                    break
                }
                page.add(name)
                bytes += nextBytes
            }
            // The last name on the page is the cursor for the next call; there is no cursor when
            // nothing is left.
            return KLProcessPageResult(page, hasMore, if (hasMore) page.lastOrNull() else null)
        }
    }

    /**
     * Returns closed records as JSON strings by command: last_count newest first up to limit,
     * from_count ids above startId ascending, from_to_last ids above startId newest first, and
     * from_to ids in the inclusive range ascending. Unknown commands give an empty list.
     */
    fun closedRecordJSON(
        cmd: String,
        startId: Int? = null,
        endId: Int? = null,
        limit: Int? = null,
        processName: String? = null,
    ): List<String> {
        synchronized(lock) {
            // SQLite queries run under the lock; the in-memory branch below runs after release,
            // and closedRecords takes the lock again.
            if (dbEnabled && backend == Backend.SQLite) {
                return querySQLiteLocked(cmd, startId, endId, limit, processName)
                    .map { it.json }
                    .filter { !it.isBlank() }
            }
        }
        val records = when (cmd) {
            "last_count" -> closedRecords(limit = limit, processName = processName)
            "from_count" -> closedRecords(startId = startId, processName = processName)
                .sortedBy { (it["endId"] as? Number)?.toInt() ?: -1 }
                .let { if (limit == null || limit < 0) it else it.take(limit) }
            "from_to_last" -> closedRecords(startId = startId, processName = processName)
            "from_to" -> closedRecords(processName = processName)
                .filter {
                    // Records without a numeric endId count as -1, so they fall in range only if
                    // startId is absent or at most -1.
                    val id = (it["endId"] as? Number)?.toInt() ?: -1
                    id >= (startId ?: Int.MIN_VALUE) && id <= (endId ?: Int.MAX_VALUE)
                }
                .sortedBy { (it["endId"] as? Number)?.toInt() ?: -1 }
            else -> emptyList<Map<String, Any>>()
        }
        return records.map { gson.toJson(it) }
    }

    /**
     * Paged variant that clamps count to 0..1000 (0 gives null) and returns null for unknown
     * commands or a missing required boundary.
     */
    fun closedRecordJSONPage(
        command: String,
        boundary1: Long? = null,
        boundary2: Long? = null,
        count: Int,
        before: Long? = null,
        process: String? = null,
    ): KLRecordPageResult? {
        val cmd = command
        val startId = boundary1
        val endId = boundary2
        val limit = count
        val beforeId = before
        val processName = process
        val boundedLimit = limit.coerceIn(0, 1000)
        if (boundedLimit == 0) return null

        synchronized(lock) {
            if (dbEnabled && backend == Backend.SQLite) {
                val page = when (cmd) {
                    "last_count" -> KLDBManager.fetchLastInfoPageBefore(beforeId, boundedLimit, processName)
                    "from_count" -> KLDBManager.fetchInfoPageAfter(startId ?: return null, boundedLimit, processName)
                    "from_to_last" -> KLDBManager.fetchInfoPageAfter(startId ?: return null, beforeId, boundedLimit, processName)
                    "from_to" -> KLDBManager.fetchInfoPageFrom(
                        startId ?: return null,
                        endId ?: return null,
                        boundedLimit,
                        processName,
                    )
                    else -> null
                } ?: return null
                return KLRecordPageResult(page.objects, page.hasMore, page.nextCursor)
            }

            // In memory, each record's cursor id is its endId, or -1 when absent; only a null
            // process turns off the name filter here.
            val allRecords = closedRecords.asSequence()
                .filter { processName == null || ((it["processName"] as? String) ?: "") == processName }
                .map { record -> KLDBObject((record["endId"] as? Number)?.toLong() ?: -1L, gson.toJson(record)) }
            // last_count and from_to_last run newest first with before exclusive; from_count and
            // from_to run ascending, and from_to includes both bounds.
            val source = when (cmd) {
                "last_count" -> allRecords
                    .filter { beforeId == null || it.id < beforeId }
                    .sortedByDescending { it.id }
                    .toList()
                "from_count" -> {
                    val from = startId ?: return null
                    allRecords
                        .filter { it.id > from }
                        .sortedBy { it.id }
                        .toList()
                }
                "from_to_last" -> {
                    val from = startId ?: return null
                    allRecords
                        .filter { it.id > from && (beforeId == null || it.id < beforeId) }
                        .sortedByDescending { it.id }
                        .toList()
                }
                "from_to" -> {
                    val from = startId ?: return null
                    val to = endId ?: return null
                    allRecords
                        .filter { it.id >= from && it.id <= to }
                        .sortedBy { it.id }
                        .toList()
                }
                else -> return null
            }
            // Only from_to is marked ascending, because its inclusive lower bound needs the first
            // unreturned id as the next cursor; from_count's exclusive start can resume from the
            // last returned id.
            return materializeRecordPage(source, boundedLimit, isAscending = cmd == "from_to")
        }
    }

    /**
     * Returns closed records with endId above startId, newest first, cut to limit; a null or
     * negative limit keeps all, and a blank processName means no filter.
     */
    fun closedRecords(
        startId: Int? = null,
        limit: Int? = null,
        processName: String? = null,
    ): List<Map<String, Any>> {
        synchronized(lock) {
            // Expiring first moves idle UDP flows into the closed list so they are included.
            expireUDPRecordsLocked()
            val filtered = closedRecords.asSequence()
                .filter { startId == null || ((it["endId"] as? Number)?.toInt() ?: -1) > startId }
                .filter { processName.isNullOrBlank() || ((it["processName"] as? String) ?: "") == processName }
                .toList()
                .sortedByDescending { (it["endId"] as? Number)?.toInt() ?: -1 }
            return if (limit == null || limit < 0) filtered else filtered.take(limit)
        }
    }

    val enabled: Boolean
        get() = synchronized(lock) { started }

    val persistentEnabled: Boolean
        get() = synchronized(lock) { dbEnabled }

    fun setRecordTrafficEnabled(recordTraffic: Boolean) {
        synchronized(lock) {
            this.recordTraffic = recordTraffic
        }
    }

    /** Keeps at most [maxRecords] closed records in memory, dropping the oldest first. */
    fun trimClosed(maxRecords: Int) {
        synchronized(lock) {
            // A negative maxRecords behaves like 0 and empties the list.
            while (closedRecords.size > maxRecords.coerceAtLeast(0)) closedRecords.removeAt(0)
        }
    }

    /**
     * Runs expiry at a chosen time and returns how many flows closed; returns 0 when not started.
     */
    internal fun expireUDPRecordsForTesting(now: Float = KLTimerManager.time): Int {
        synchronized(lock) {
            return if (started) expireUDPRecordsLocked(now) else 0
        }
    }

    private fun currentRecordsLocked(): List<Map<String, Any>> {
        expireUDPRecordsLocked()
        return records.values.map { nonNullMap(it.toMap()) } + udpRecordMapsLocked()
    }

    // Record maps hold no null values (KLTunnelRecord writes defaults in their place).
    @Suppress("UNCHECKED_CAST")
    private fun nonNullMap(map: Map<String, Any?>): Map<String, Any> = map as Map<String, Any>

    /**
     * Drops from the front of insertion order until 2048 remain; for example, 2049 live tunnels
     * lose the earliest inserted.
     */
    private fun trimLiveLocked() {
        while (records.size > MAX_LIVE_RECORDS) {
            val first = records.keys.firstOrNull() ?: break
            records.remove(first)
        }
    }

    private fun trimClosedLocked() {
        while (closedRecords.size > MAX_LIVE_RECORDS) {
            closedRecords.removeAt(0)
        }
    }

    /**
     * Persists one closed record if storage is on. SQLite gets the JSON with its endId (falling
     * back to an Int id, then 0) and the process name; JSONL gets one appended line.
     */
    private fun appendRecordLocked(record: Map<String, Any>) {
        if (!dbEnabled) return
        val target = recordFile ?: return
        val line = gson.toJson(record)
        if (backend == Backend.SQLite) {
            val id = (record["endId"] as? Number)?.toInt() ?: (record["id"] as? Int) ?: 0
            KLDBManager.writeCloseTunnelInfo(line, id, record["processName"] as? String)
        } else {
            target.appendText(line + "\n")
        }
    }

    /**
     * Maps a command to a KLDBManager query, adding the process filter only when processName is
     * non-null; a missing required argument gives an empty list.
     */
    private fun querySQLiteLocked(
        cmd: String,
        startId: Int?,
        endId: Int?,
        limit: Int?,
        processName: String?,
    ): List<KLDBObject> {
        return when (cmd) {
            "last_count" -> {
                val count = limit ?: return emptyList()
                if (processName != null) KLDBManager.fetchLastInfosCount(count, processName)
                else KLDBManager.fetchLastInfosCount(count)
            }
            "from_count" -> {
                val from = startId ?: return emptyList()
                val count = limit ?: return emptyList()
                if (processName != null) KLDBManager.fetchInfosFromCount(from, count, processName)
                else KLDBManager.fetchInfosFromCount(from, count)
            }
            "from_to_last" -> {
                val from = startId ?: return emptyList()
                if (processName != null) KLDBManager.fetchInfosFrom(from, processName)
                else KLDBManager.fetchInfosFrom(from)
            }
            "from_to" -> {
                val from = startId ?: return emptyList()
                val to = endId ?: return emptyList()
                if (processName != null) KLDBManager.fetchInfosFromTo(from, to, processName)
                else KLDBManager.fetchInfosFromTo(from, to)
            }
            else -> emptyList()
        }
    }

    // A UDP flow is identified by its source and destination endpoints
    private fun udpFlowKey(record: Map<String, Any>): String? {
        // Ports may be any Number and are truncated to Int; fromHost may be empty but host may
        // not, giving keys like a|5353|b|53.
        val fromHost = record["fromHost"] as? String ?: return null
        val host = (record["host"] as? String)?.takeIf { it.isNotEmpty() } ?: return null
        val fromPort = (record["fromPort"] as? Number)?.toInt() ?: return null
        val port = (record["port"] as? Number)?.toInt() ?: return null
        return "$fromHost|$fromPort|$host|$port"
    }

    private fun udpRecordMapsLocked(): List<Map<String, Any>> {
        return udpRecords.values.map { LinkedHashMap(it.map) }
    }

    /**
     * Closes every flow idle for more than 30 seconds and returns how many; for example, a flow
     * with lastSeen 10 stays at now 40 and closes at now 40.5.
     */
    private fun expireUDPRecordsLocked(now: Float = KLTimerManager.time): Int {
        if (udpRecords.isEmpty()) return 0
        var expired = 0
        val iterator = udpRecords.values.iterator()
        while (iterator.hasNext()) {
            val record = iterator.next()
            // Written as a negation so a NaN difference also counts as expired.
            if (!(now - record.lastSeen <= UDP_RECORD_IDLE_SECONDS)) {
                iterator.remove()
                closeUDPRecordLocked(record)
                expired++
            }
        }
        return expired
    }

    /**
     * Closes a copy marked Closed and Timeout with the current time as t_end, draws the next
     * endId, then trims and persists it like a closed tunnel.
     */
    private fun closeUDPRecordLocked(record: UdpRecord) {
        val map = LinkedHashMap(record.map)
        map["statusString"] = "Closed"
        map["closeReasonString"] = "Timeout"
        map["t_end"] = KLTimerManager.time
        map["endId"] = nextClosedEndId++
        closedRecords.add(map)
        trimClosedLocked()
        appendRecordLocked(map)
    }

    /**
     * Keeps a positive endId already on the record and moves the counter past it; for example,
     * endId 7 with counter 3 leaves the counter at 8. Otherwise it hands out the counter's value
     * and stores it on the record.
     */
    private fun assignClosedTunnelEndIdLocked(record: KLTunnelRecord): Int {
        record.endId?.takeIf { it > 0 }?.let { endId ->
            if (endId >= nextClosedEndId) nextClosedEndId = endId + 1
            return endId
        }
        return nextClosedEndId.also {
            nextClosedEndId += 1
            record.endId = it
        }
    }

    /**
     * Fills a page up to limit records and the 4 MiB budget; an oversized first record yields
     * null.
     */
    private fun materializeRecordPage(
        records: List<KLDBObject>,
        limit: Int,
        isAscending: Boolean,
    ): KLRecordPageResult? {
        val page = ArrayList<KLDBObject>()
        var bytes = 0L
        var remainder: KLDBObject? = null
        for (record in records) {
            if (page.size >= limit) {
                remainder = record
                break
            }
            // A page holds at most 4 MiB, counting a fixed overhead per record
            val itemBytes = record.json.toByteArray().size + RECORD_MATERIALIZATION_OVERHEAD_BYTES
            if (itemBytes > 4_194_304L || bytes > 4_194_304L - itemBytes) {
                if (page.isEmpty()) return null
                remainder = record
                break
            }
            page.add(record)
            bytes += itemBytes
        }
        val hasMore = remainder != null
        // The cursor is 0 when nothing is left. Ascending pages return the first record left out,
        // and descending ones the last one included, which suits an exclusive before bound; for
        // example, ids 5,4,3 with limit 2 give page 5,4 and cursor 4.
        val nextCursor = when {
            !hasMore -> 0L
            isAscending -> remainder!!.id
            else -> page.last().id
        }
        return KLRecordPageResult(page, hasMore, nextCursor)
    }
}
