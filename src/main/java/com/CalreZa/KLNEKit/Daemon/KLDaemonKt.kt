/*
 * Parses command-line options for the headless daemon, resolves the data directory, web token and
 * listen address, starts the optional web page and then the engine, and blocks until stopped. The
 * token comes from --token, then KLNE_WEB_TOKEN, then the store. Web or engine start failures are
 * only reported, so control still reaches KLDaemon.awaitStop.
 */
@file:JvmName("KLDaemonKt")

package com.CalreZa.KLNEKit.Daemon

import com.CalreZa.KLNEKit.Manager.KLRunManager
import java.io.File

/**
 * KLNEKit 无界面守护进程入口。
 */
fun main(args: Array<String>) {
    var dataDir = File("/opt/klne/data")
    var webAddress = "0.0.0.0:8080"
    var tokenArg: String? = null
    var socksPort: Int? = null
    var i = 0
    // Value-taking options pre-increment i to consume their argument, and a missing value prints
    // usage and returns. An unparsable --socks-port just leaves socksPort null.
    while (i < args.size) {
        when (val arg = args[i]) {
            "--data" -> dataDir = File(args.getOrNull(++i) ?: run {
                System.err.println(usage()); return
            })
            "--web" -> webAddress = args.getOrNull(++i) ?: run {
                System.err.println(usage()); return
            }
            "--token" -> tokenArg = args.getOrNull(++i) ?: run {
                System.err.println(usage()); return
            }
            "--socks-port" -> socksPort = args.getOrNull(++i)?.toIntOrNull()
            "-h", "--help" -> { println(usage()); return }
            else -> {
                System.err.println("未知参数：$arg")
                System.err.println(usage()); return
            }
        }
        i++
    }

    if (!dataDir.exists() && !dataDir.mkdirs()) {
        // Fall back to a local directory when the default can't be created
        dataDir = File(System.getProperty("user.dir"), "klne-data").apply { mkdirs() }
    }
    val store = KLDaemonStore(dataDir)
    // Blank values fall through each step, so --token "" defers to the environment.
    val token = tokenArg?.takeIf { it.isNotBlank() }
        ?: (System.getenv("KLNE_WEB_TOKEN")?.takeIf { it.isNotBlank() })
        ?: store.webToken()
    // Only a non-blank command-line token is persisted.
    if (tokenArg != null && tokenArg.isNotBlank()) store.setWebToken(tokenArg)

    val (host, port) = parseWebAddress(webAddress)

    // The hook stops the daemon on JVM exit.
    Runtime.getRuntime().addShutdownHook(Thread({ shutdown() }, "klne-shutdown"))

    // Optionally follow an external log file
    System.getenv("KLNE_LOG_FILE")?.takeIf { it.isNotBlank() }?.let {
        KLDaemon.watchLog(File(it))
    }

    println("[klne-daemon] version 0.1.0, data $dataDir")
    println("[klne-daemon] web ${if (host.isNotEmpty()) "http://$host:$port/" else "disabled"}  user admin  token $token")

    // An empty host means the web page is disabled.
    if (host.isNotEmpty()) {
        try {
            KLDaemonWeb.start(host, port, token)
        } catch (e: Exception) {
            System.err.println("[klne-daemon] web listen failed: ${e.message}")
        }
    }
    try {
        KLDaemon.start(
            dataDir,
            host,
            port,
            token,
            socksPort,
        )
        println("[klne-daemon] engine running=${KLRunManager.running} socks=${KLDaemon.boundSocksPort()}")
    } catch (e: Exception) {
        System.err.println("[klne-daemon] engine start failed: ${e.message ?: e.javaClass.simpleName}")
        e.printStackTrace()
    }
    // Blocks main even after a failed start.
    KLDaemon.awaitStop()
}

private fun parseWebAddress(s: String): Pair<String, Int> {
    val trimmed = s.trim()
    // The empty host and port 0 signal "disabled".
    if (trimmed.equals("none", true) || trimmed.equals("off", true) || trimmed.isEmpty()) {
        return "" to 0
    }
    val colon = trimmed.lastIndexOf(':')
    if (colon < 0) return trimmed to 8080
    val host = trimmed.substring(0, colon).ifEmpty { "0.0.0.0" }
    val port = trimmed.substring(colon + 1).toIntOrNull() ?: 8080
    return host to port
}

private fun shutdown() {
    println("[klne-daemon] shutting down")
    // runCatching swallows stop failures so the hook ends normally.
    runCatching { KLDaemon.stop() }
}

private fun usage(): String = """
用法: klne-daemon [选项]
  --data <目录>       数据目录（默认 /opt/klne/data）
  --web <host:port>   配置页监听（默认 0.0.0.0:8080，none 关闭）
  --token <口令>      配置页登录口令（默认读取 数据目录/web-token）
  --socks-port <端口> 覆盖 SOCKS 监听端口
  --help              显示本帮助
""".trimIndent()
