/*
 * Keeps a JSON marker file on disk while the process runs, so the next launch can tell whether the
 * previous run ended without endRunCleanly. beginRun reads any leftover marker once per process
 * state, or again after resetForTesting. It classifies that marker as Unclean or SuspectedMemory
 * by comparing its recorded peak heap use with this process's heap limit. It then writes a fresh
 * snapshot and schedules a daemon heartbeat that rewrites the snapshot every 120 seconds.
 * endRunCleanly stops the heartbeat and deletes the file, and a missing file is what the next
 * launch reports as Clean. Mutable state is guarded by lock, while the two exit fields are
 * volatile for lock-free readers.
 */
package com.CalreZa.KLNEKit.Manager

import com.google.gson.Gson
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

// ============================================================================
// KLCrashMarker —— 进程存活标记（marker）：在日志无法记下的硬终结里留下本次运行画像
// ============================================================================
internal object KLCrashMarker {

    // ---- 配置锁（状态，mutable）----
    private val lock = Any()
    private var runId: String = ""
    private var appVersion: String = ""
    private var startedAt: Double = 0.0
    private var markerPath: String? = null
    /**
     * Makes the leftover marker get adopted only once, since a second beginRun would otherwise
     * read the file this run just wrote and report its own run as unclean.
     */
    private var readPreviousRun = false
    /**
     * Gates updateMarker, so a heartbeat tick that fires after endRunCleanly cannot recreate the
     * deleted file.
     */
    private var marking = false
    /**
     * Highest heap use sampled in this run, in MB; beginRun resets it to 0 so each run's peak
     * starts fresh.
     */
    private var peakFootprintMB = 0.0
    /**
     * Created lazily and kept across runs, because stopHeartbeatLocked cancels only the scheduled
     * task and not the executor.
     */
    private var executor: ScheduledExecutorService? = null
    private var heartbeat: ScheduledFuture<*>? = null
    private const val HEARTBEAT_SECONDS: Long = 120L
    /**
     * A dead run counts as memory-suspect when its peak reached 85% of the heap limit, e.g. 218 MB
     * against a 256 MB limit, whose threshold is 217.6 MB.
     */
    private const val MEMORY_SUSPICION_RATIO: Double = 0.85

    @Volatile
    var lastExitKind: KLLastExitKind = KLLastExitKind.Clean
        private set

    @Volatile
    var lastExitInfo: Map<String, Any?>? = null
        private set
    private val gson: Gson = Gson()

    /** 心跳线程：守护线程，名为 KL.CrashMarker */
    private fun createMarkerThread(runnable: Runnable): Thread {
        // A daemon thread never keeps the JVM alive on its own account.
        return Thread(runnable, "KL.CrashMarker").apply { isDaemon = true }
    }

    // ============================================================================
    // 启动期：读取上一次运行的末日 + 判断「终结疑似内存」
    // ============================================================================
    /** 读取上一次运行遗留的 marker；若上一次没有干净收尾，判定末日并写一条日志。必须在 beginRun() 于同一把锁内覆写 marker 之前调用 */
    private fun adoptPreviousMarkerLocked() {
        val path = this.markerPath ?: return
        val file = File(path)
        // A read failure is treated like a missing file, and both lead to Clean below.
        val raw = runCatching { if (file.isFile) file.readText() else null }.getOrNull()
        if (raw.isNullOrBlank() == true) {
            this.lastExitKind = KLLastExitKind.Clean
            this.lastExitInfo = null
            return
        }
        // Unparseable JSON yields an empty map, so the run is still reported Unclean, with peak 0
        // and default id and uptime.
        val run = parseMarker(raw = raw)
        this.lastExitInfo = run
        val peak = peakFootprintOf(run = run)
        val budget = memoryBudgetMB()
        // Uses the current process's heap limit rather than the dead run's, so the verdict assumes
        // the limit did not change between launches.
        val suspectedMemory = suspectsMemory(peakFootprintMB = peak)
        this.lastExitKind = if (suspectedMemory) KLLastExitKind.SuspectedMemory else KLLastExitKind.Unclean
        val id = KLLogManager.boundedString(run["run_id"] as? String, 64)
        val uptime = (run["uptime"] as? Number)?.toDouble() ?: 0.0
        if (suspectedMemory) {
            val level = KLLogLevel.Warning
            // Level and section are checked before the call, so the message lambda is only handed
            // over when file logging accepts warnings.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    {
                        "Previous run ended without a clean stop while holding %.1f MB (budget %.0f MB) \u2014 most likely terminated for memory; run %s, up %.0fs".format(
                            peak,
                            budget,
                            id,
                            uptime
                        )
                    },
                    level
                )
            }
        }
        else {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    {
                        "Previous run ended without a clean stop (peak %.1f MB); run %s, up %.0fs".format(
                            peak,
                            id,
                            uptime
                        )
                    },
                    level
                )
            }
        }
    }

    /** 当前进程号；读不到时返回 0 —— 顺带写进 marker */
    private fun currentPid(): Int {
        // /proc/self resolves to /proc/<pid>, so the last path element is the pid; any failure,
        // such as a missing /proc, yields 0.
        return runCatching { File("/proc/self").canonicalFile.name.toInt() }.getOrNull() ?: 0
    }

    /** 内存预算（MB）= maxMemory（受 VM 堆上限约束）；0 表示未知（此时不判定内存怀疑） */
    private fun memoryBudgetMB(): Double {
        // e.g. a maxMemory of 268435456 bytes gives 256.0 MB.
        return Runtime.getRuntime().maxMemory().toDouble() / (1024.0 * 1024.0)
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseMarker(raw: String): Map<String, Any?> {
        // Gson reads a raw Map with JSON numbers as Double, which is why readers cast fields to
        // Number; a non-object JSON fails the cast and gives an empty map.
        val parsed = runCatching { gson.fromJson(raw, Map::class.java) }.getOrNull() as? Map<String, Any?>
        return parsed ?: emptyMap()
    }

    private fun peakFootprintOf(run: Map<String, Any?>): Double {
        // A missing or non-numeric peak yields 0.0, which never triggers memory suspicion.
        return (run["peak_footprint_mb"] as? Number)?.toDouble() ?: 0.0
    }

    // ============================================================================
    // 定时心跳：每 HEARTBEAT_SECONDS 秒刷新一次 marker
    // ============================================================================
    private fun startHeartbeatLocked() {
        // Repeated beginRun calls keep the existing schedule instead of stacking a second one.
        if (this.heartbeat != null) {
            return
        }
        val exec = this.executor ?: Executors.newSingleThreadScheduledExecutor { runnable -> createMarkerThread(runnable) }.also {
            this.executor = it
        }
        // The first tick comes 120 s after start because beginRun has already written the initial
        // snapshot.
        this.heartbeat = exec.scheduleAtFixedRate(
            { updateMarker() },
            HEARTBEAT_SECONDS,
            HEARTBEAT_SECONDS,
            TimeUnit.SECONDS
        )
    }

    private fun stopHeartbeatLocked() {
        // cancel(false) lets an in-flight tick finish; that tick then waits on lock and skips
        // writing once marking is false.
        this.heartbeat?.cancel(false)
        this.heartbeat = null
    }

    private fun suspectsMemory(peakFootprintMB: Double): Boolean {
        val budget = memoryBudgetMB()
        // A zero budget disables the check; e.g. a peak of 200 MB against 256 MB is below 217.6,
        // so the result is false.
        return budget > 0.0 && peakFootprintMB >= budget * MEMORY_SUSPICION_RATIO
    }

    // ============================================================================
    // 内部 helper：状态采样 + 同步落盘（调用方须持有 `lock`）
    // ============================================================================
    private fun writeMarkerLocked() {
        val path = this.markerPath ?: return
        val runtime = Runtime.getRuntime()
        // In-use heap is allocated minus free, so the marker tracks Java heap only.
        val footprint = (runtime.totalMemory() - runtime.freeMemory()).toDouble() / (1024.0 * 1024.0)
        if (footprint > this.peakFootprintMB) {
            this.peakFootprintMB = footprint
        }
        val record = mapOf(
            "run_id" to this.runId,
            "pid" to currentPid(),
            "app_version" to this.appVersion,
            "started_at" to this.startedAt,
            "updated_at" to System.currentTimeMillis().toDouble() / 1000.0,
            "uptime" to KLTimerManager.time.toDouble(),
            "footprint_mb" to footprint,
            "peak_footprint_mb" to this.peakFootprintMB,
            "log_path" to KLLogManager.logPath
        )
        // Write errors are swallowed, so a heartbeat tick never throws, which would stop
        // scheduleAtFixedRate from running later ticks.
        runCatching { File(path).writeText(gson.toJson(record)) }
    }

    // ============================================================================
    // 生命周期
    // ============================================================================
    /** 本次运行开始：采集身份字段、注册 marker 路径、立即写一份首快照、启动定时心跳；首次调用时先读上一次的末日 */
    fun beginRun(markerPath: String?, runId: String?, appVersion: String?) {
        synchronized(lock) {
            // A blank path leaves earlier state untouched and skips adoption, marking and the
            // heartbeat.
            if (markerPath.isNullOrBlank()) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        {
                            "Crash marker disabled: no marker path available; an unexpected termination will not be detectable next launch"
                        },
                        level
                    )
                }
                return
            }
            this.markerPath = markerPath
            this.runId = runId ?: ""
            this.appVersion = appVersion ?: ""
            this.startedAt = System.currentTimeMillis().toDouble() / 1000.0
            this.peakFootprintMB = 0.0
            if (!this.readPreviousRun) {
                this.readPreviousRun = true
                adoptPreviousMarkerLocked()
            }
            this.marking = true
            writeMarkerLocked()
            startHeartbeatLocked()
        }
    }

    /** 干净收尾：停心跳 + 删 marker */
    fun endRunCleanly() {
        synchronized(lock) {
            stopHeartbeatLocked()
            this.marking = false
            // A failed delete is ignored, leaving a stale marker that the next launch will report
            // as Unclean.
            this.markerPath?.let { runCatching { File(it).delete() } }
        }
    }

    /** 上一次退出的摘要（附带上一次运行的 marker 内容） */
    fun lastExitSummary(): MutableMap<String, Any?> {
        val fields: MutableMap<String, Any?> = mutableMapOf()
        // Read outside the lock, relying on the volatile fields.
        fields["kind"] = this.lastExitKind.wireName
        this.lastExitInfo?.let { fields["previous_run"] = it }
        return fields
    }

    /** 测试专用：清空全部内部状态 */
    fun resetForTesting() {
        synchronized(lock) {
            // The executor, run id, app version and start time survive a reset; clearing
            // markerPath stops any later writes.
            stopHeartbeatLocked()
            this.marking = false
            this.readPreviousRun = false
            this.markerPath = null
            this.peakFootprintMB = 0.0
            this.lastExitKind = KLLastExitKind.Clean
            this.lastExitInfo = null
        }
    }

    // ============================================================================
    // 仪表盘：读任意 marker 文件的状态摘要
    // ============================================================================
    /** 把任意 marker 文件的状态映射为仪表盘可读的摘要。路径为 null / 文件不存在 → { kind: Clean } */
    fun summaryOfMarker(path: String?): Map<String, Any?> {
        // Unlike startup adoption, a whitespace-only file is parsed here instead of counting as
        // Clean.
        val raw = if (path.isNullOrBlank()) null else {
            runCatching {
                val file = File(path)
                if (file.isFile) file.readText() else null
            }.getOrNull()
        }
        if (raw.isNullOrEmpty()) {
            return mapOf("kind" to KLLastExitKind.Clean.wireName)
        }
        val run = this.parseMarker(raw = raw)
        val updatedAt = (run["updated_at"] as? Number)?.toDouble() ?: 0.0
        // Age is in seconds since the last write; e.g. a write 100 s ago gives 100 < 360, so the
        // marker reads as running.
        val age = System.currentTimeMillis().toDouble() / 1000.0 - updatedAt
        // marker 在最近 3 个心跳周期内持续刷新 → 运行中
        if (updatedAt > 0 && age >= 0 && age < (HEARTBEAT_SECONDS * 3).toDouble()) {
            return mapOf("kind" to "running", "run" to run, "marker_age" to age)
        }
        // A stale marker is judged against the heap limit of the process doing the reading.
        val peak = peakFootprintOf(run = run)
        val kind = if (suspectsMemory(peakFootprintMB = peak)) KLLastExitKind.SuspectedMemory else KLLastExitKind.Unclean
        return mapOf("kind" to kind.wireName, "run" to run, "marker_age" to age)
    }

    // ============================================================================
    // 采样 + 同步落盘
    // ============================================================================
    /** 刷新一次最新采样（仅在标记进行中时写盘） */
    fun updateMarker() {
        synchronized(lock) {
            // This is a no-op before beginRun or after endRunCleanly, so callers may invoke it at
            // any time.
            if (!marking) {
                return
            }
            writeMarkerLocked()
        }
    }
}
