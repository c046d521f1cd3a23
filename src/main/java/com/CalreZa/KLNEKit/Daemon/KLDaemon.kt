/*
 * Runs the daemon side of the engine. start sets global logging, paths and app identity, loads
 * saved settings from KLDaemonStore and applies them once. apply holds applyLock and passes a
 * candidate through normalize and KLDaemonProfile, then starts or reloads KLRunManager; it saves
 * and swaps settings only when all of that succeeds. The volatile fields let other threads read
 * the current status. start must run first because store is lateinit. stop releases threads
 * blocked in awaitStop, and watchLog trims a log file on its own background thread.
 */
package com.CalreZa.KLNEKit.Daemon

import com.CalreZa.KLNEKit.Configurations.KLPath
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLProxyServerManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Utils.KLLocalProcessLookup

import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.CountDownLatch

object KLDaemon {

    const val VERSION = "0.1.0"


    /**
     * webToken, webHost and webPort have private setters and are assigned only by start.
     */
    @Volatile

    var webToken: String = ""

        private set

    @Volatile

    var webHost: String = "0.0.0.0"

        private set

    @Volatile

    var webPort: Int = 8080

        private set

    /**
     * Stays 0 until start reaches the first apply, and uptimeSeconds reports 0 in that case.
     */
    @Volatile

    var startedAt: Long = 0L

        private set

    /**
     * True only while applyLocked runs; the finally block clears it on every return path and on
     * any exception.
     */
    @Volatile

    var applying: Boolean = false

        private set

    /**
     * Set on a parse failure, an engine exception or an engine rejection, and by start when the
     * first apply fails; a successful apply clears it. A normalize failure or a failed errorLines
     * check does not set it.
     */
    @Volatile

    var lastError: String? = null

        private set


    /** 当前生效的配置。 */

    @Volatile

    var settings: KLDaemonSettings = KLDaemonSettings()

        private set

    /**
     * Reading store before start assigns it throws UninitializedPropertyAccessException.
     */
    @Volatile

    internal lateinit var store: KLDaemonStore

        private set

    private val applyLock = Any()


    /** 配置校验失败。 */

    class InvalidConfiguration(message: String) : Exception(message)


    fun start(dataDir: File, host: String, port: Int, token: String, socksPort: Int?) {

        store = KLDaemonStore(dataDir)

        webHost = host

        webPort = port

        webToken = token

        dataDir.mkdirs()

        // 全局日志：只保留 warning，记录所有分区。

        KLLogManager.logLevel = KLLogLevel.Warning

        KLLogManager.logSection = KLLogSection.All.mask

        // 关闭本地进程名查询。

        KLLocalProcessLookup.enabled = false

        // 先读一次引擎时钟。

        KLTimerManager.getTime()

        val path = KLPath("daemon").apply {

            configContentPath(dataDir.absolutePath)

            configTmpPath("/tmp/klne")

            configShareParentPath(dataDir.absolutePath)

        }

        KLRunManager.globalPath = path

        KLRunManager.setAppName("KLNE-Daemon")

        KLRunManager.setAppVersion(VERSION)


        val loaded = store.load()

        // 给缺少 id 的节点补上 UUID。

        for (node in loaded.nodes) {

            // Fixes ids in place on the loaded object, so settings shows them even if the first
            // apply fails.
            if (node.id.isNullOrBlank()) node.id = UUID.randomUUID().toString()

        }

        // A port outside 1-65535 is ignored and the stored value is kept.
        if (socksPort != null && socksPort in 1..65535) loaded.socksPort = socksPort

        // Assigned before the apply, so settings holds the loaded data even when the apply below
        // fails, unlike the apply contract.
        settings = loaded

        startedAt = System.currentTimeMillis()


        val result = applyLocked(loaded, persist = true)

        if (!result.ok) {

            // For example, the message "配置未通过校验" with details ["a", "", "b"] becomes
            // "配置未通过校验；a；b", because blank parts are dropped.
            lastError = (listOf(result.message) + result.details)

                .filter(String::isNotBlank)

                .joinToString("；")

        }

    }

    /**
     * 校验并套用一份配置。成功才持久化并替换 settings；失败时 settings 原样。
     */

    fun apply(candidate: KLDaemonSettings): KLDaemonResult = synchronized(applyLock) {

        applyLocked(candidate, persist = true)

    }

    /**
     * Steps run in this order: normalize, build text, parse, engine checks, start or reload,
     * persist, then swap settings. Any early return leaves settings and the saved files unchanged.
     */
    private fun applyLocked(candidate: KLDaemonSettings, persist: Boolean): KLDaemonResult {

        applying = true

        try {

            val validated = try {

                normalize(candidate)

            } catch (invalid: InvalidConfiguration) {

                return KLDaemonResult.fail(invalid.message ?: "配置无效")

            }

            // The text is built before parsing and written only after the engine has accepted the
            // configuration.
            val text = KLDaemonProfile.build(validated)

            val configuration = try {

                KLDaemonProfile.configuration(validated)

            } catch (exception: Exception) {

                val message = "配置解析失败：${exception.message ?: exception.javaClass.simpleName}"

                lastError = message

                return KLDaemonResult.fail(message)

            }

            // Advisory lines are ignored, lines with no error text are dropped and duplicate
            // messages are collapsed.
            val errors = configuration.errorLines.filterNot { it.errorIsAdvisory }.mapNotNull { it.error }.distinct()

            if (errors.isNotEmpty()) {

                return KLDaemonResult.fail("配置未通过校验", errors)

            }

            // 有启用节点时，当前出口必须存在并被引擎接受为策略。

            if (validated.nodes.any { it.enabled }) {

                val activeNode = validated.activeNode()

                    ?: return KLDaemonResult.fail("没有可用的节点：请选择一个启用的节点作为当前出口")

                // Matching is by name, and normalize has already made node names unique.
                if (configuration.policies.none { it.name == activeNode.name }) {

                    return KLDaemonResult.fail("节点 ${activeNode.name} 没有被引擎接受")

                }

            }

            var accepted = true

            // Chooses reload or start, and also picks the success message.
            val wasRunning = KLRunManager.running

            try {

                // startWithConfiguration returns no acceptance flag, so a start fails only when it
                // throws.
                if (wasRunning) accepted = KLRunManager.reloadWithConfigurationAccepting(configuration)

                else KLRunManager.startWithConfiguration(configuration)

            } catch (exception: Exception) {

                // 引擎端抛异常：作为当次应用的失败返回。

                val message = "引擎启动失败：${exception.message ?: exception.javaClass.simpleName}"

                lastError = message

                return KLDaemonResult.fail(message)

            }

            if (!accepted) {

                // 引擎拒绝了这份配置。

                val message = "引擎拒绝了这份配置，旧配置仍在运行；详情见日志"

                lastError = message

                return KLDaemonResult.fail(message)

            }

            // If save throws, the exception propagates, settings stays unchanged and applying is
            // still cleared.
            if (persist) {

                store.save(validated)

                store.saveProfile(text)

            }

            settings = validated

            lastError = null

            return KLDaemonResult.ok(if (wasRunning) "已重新加载" else "已启动")

        } finally {

            applying = false

        }

    }


    /**
     * 校验并整理一份配置：修剪字段、补默认值、检查重复并确定当前出口。
     */

    private fun normalize(source: KLDaemonSettings): KLDaemonSettings {

        if (source.socksPort !in 1..65535) {

            fail("SOCKS 端口必须在 1-65535")

        }

        val level = source.logLevel

        // The comparison is exact, so "Warning" or " info" is rejected.
        if (level !in arrayOf("warning", "notify", "info", "verbose")) {

            fail("日志级别只能是 warning、notify、info 或 verbose")

        }

        val seenNames = HashSet<String>()

        val seenIds = HashSet<String>()

        val normalized = KLDaemonSettings(

            socksPort = source.socksPort,

            logLevel = level,

            activeNodeId = source.activeNodeId,

            nodes = ArrayList(),

        )

        for (raw in source.nodes) {

            // Blank ids get a fresh UUID before the duplicate checks. An empty path or download
            // mode becomes "/assets" or "stream" after trimming.
            val node = raw.copy(

                id = raw.id.ifBlank { java.util.UUID.randomUUID().toString() },

                name = raw.name.trim(),

                host = raw.host.trim(),

                serverPSK = raw.serverPSK.trim(),

                userPSK = raw.userPSK.trim(),

                method = raw.method.trim(),

                sni = raw.sni.trim(),

                path = raw.path.trim().ifEmpty { "/assets" },

                downloadMode = raw.downloadMode.trim().ifEmpty { "stream" },

                opPaths = raw.opPaths.trim(),

                udpPort = raw.udpPort.trim(),

                udpHopPorts = raw.udpHopPorts.trim(),

                udpHopInterval = raw.udpHopInterval.trim(),

                identityContext = raw.identityContext,

                sessionContext = raw.sessionContext,

            )

            KLDaemonProfile.problem(node)?.let { problem ->

                fail("节点 ${node.name.ifBlank { node.host }}：$problem")

            }

            // Names are compared after trimming, so " a" and "a" count as duplicates.
            if (!seenNames.add(node.name)) fail("节点名称重复：${node.name}")

            if (!seenIds.add(node.id)) fail("节点 id 重复：${node.id}")

            normalized.nodes.add(node)

        }

        // 没有启用节点时，指向的出口不是启用节点就清空。

        val enabled = normalized.nodes.count { it.enabled }

        // When no node is enabled, the none check always holds, so any non-blank activeNodeId is
        // cleared. This means the dangling-id check below cannot fail in that case.
        if (enabled == 0 && normalized.activeNodeId.isNotBlank() &&

            normalized.nodes.none { it.id == normalized.activeNodeId && it.enabled }) {

            normalized.activeNodeId = ""

        }

        if (normalized.activeNodeId.isNotBlank() &&

            normalized.nodes.none { it.id == normalized.activeNodeId }) {

            fail("当前出口指向的节点已不存在")

        }

        // 没有指定出口时，取第一个启用的节点。

        if (normalized.activeNodeId.isBlank()) {

            // Falls back to "" when no node is enabled.
            normalized.activeNodeId = normalized.nodes.firstOrNull(KLDaemonNode::enabled)?.id ?: ""

        }

        return normalized

    }

    /**
     * The Nothing return type lets fail end a branch without a separate return.
     */
    private fun fail(message: String): Nothing = throw InvalidConfiguration(message)

    /**
     * Blocks until stop counts the latch down; the count is 1, so later stop calls do not block
     * anyone.
     */
    fun awaitStop() = stopLatch.await()

    fun stop() {

        // Each stop step is wrapped, so a throwing engine stop still lets the proxy server stop
        // and the latch release.
        runCatching { KLRunManager.stop() }

        runCatching { KLProxyServerManager.stop() }

        stopLatch.countDown()

    }

    private val stopLatch = CountDownLatch(1)

    /**
     * Integer division, so 125999 ms elapsed reports 125 seconds.
     */
    fun uptimeSeconds(): Long = if (startedAt == 0L) 0 else (System.currentTimeMillis() - startedAt) / 1000

    fun boundSocksPort(): Int = KLProxyServerManager.socksPort()

    /** 最近的日志文本，条数限制在 1-500。 */

    fun logLines(count: Int): List<String> =

        KLLogManager.recentLogEntries()

            .takeLast(count.coerceIn(1, 500))

            .mapNotNull { it["text"] as? String }

    /**
     * 后台巡检日志文件：每分钟检查一次，超过上限就原地截断。
     */

    fun watchLog(path: File, maxBytes: Long = 4194304L) {

        val thread = Thread({

            while (true) {

                try {

                    // Sleeps first, so the first size check happens after a minute; an interrupt
                    // ends the thread.
                    Thread.sleep(60000L)

                } catch (exception: InterruptedException) {

                    return@Thread

                }

                try {

                    // A missing file, or one at or under maxBytes, just waits for the next round.
                    if (!path.isFile || path.length() <= maxBytes) continue

                    // The whole file is cut to zero length. The printed limit for the default
                    // 4194304 bytes is 4194304 / 1048576 = 4 MB.
                    RandomAccessFile(path, "rw").use { it.setLength(0L) }

                    println("[klne-daemon] log trimmed at ${maxBytes / 1048576} MB")

                } catch (exception: Exception) {

                    // 截断失败时等下一轮再试。

                }

            }

        }, "klne-log-watch")

        // As a daemon thread, the watcher does not keep the JVM running after the other threads
        // finish.
        thread.isDaemon = true

        thread.start()

    }


}
