/*
 * Listens for engine notifications and builds a page snapshot from the engine's key/value runtime
 * info. receiveNotification increments a counter, exposed as a read-only StateFlow, whenever the
 * server-state-change key arrives, so collectors can call fetchPresentation again.
 * fetchPresentation queries the engine on every call instead of caching. It parses the bind
 * address, port and "1"-valued flags, then picks the local and LAN URLs from them.
 */
package app.mcp

import app.diagnostics.NetworkUtils
import app.util2.McpUtils
import com.CalreZa.KLNEKit.Control.MCP.KLMCPServer
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Version counter that is bumped whenever the MCP server reports a state change.
 */
internal object McpStateMonitor : KLNotificationDelegate {

    val started = AtomicBoolean(false)
    private val version = MutableStateFlow(0L)
    val versionFlow = version.asStateFlow()

    /** Engine snapshot read off the engine directly, with the connect URLs derived from the
     *  reported bind address and port. Null when the runtime info is unavailable or empty. */
    fun fetchPresentation(): McpPresentation? {
        // Any exception from the engine call, like an empty map, yields null rather than a partial
        // snapshot.
        val info = runCatching { KLMCPServer.presentationForRunningConfiguration() }.getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        val bind = McpUtils.getNonBlankValue("bind", info)
        // Non-numeric ports or ports outside 1..65535 become null, which disables URL building
        // below.
        val port = McpUtils.getNonBlankValue("port", info)?.toIntOrNull()?.takeIf { it in 1..65535 }
        val loopback = McpUtils.getNonBlankValue("loopback", info) == "1"
        // Brackets are stripped, so "[::]" counts as a wildcard just like "::".
        val wildcard = bind != null && bind.removePrefix("[").removeSuffix("]").let {
            it == "0.0.0.0" || it == "::" || it == "*"
        }
        // On a wildcard bind, build the local URL from a loopback address.
        val url = when {
            // A colon in bind marks IPv6, so "[::]" with port 8080 gets the ::1 loopback host.
            wildcard && port != null -> McpUtils.buildMcpUrl(
                if (bind!!.contains(':')) "::1" else "127.0.0.1", port)
            else -> McpUtils.getNonBlankValue("url", info)
        }
        // Order matters: loopback gives no LAN URL, a missing bind or port falls back to the
        // engine's lan_url, and a specific bind is used directly. A wildcard bind uses the
        // device's local address, or null if there is none.
        val lanUrl = when {
            loopback -> null
            bind == null || port == null -> McpUtils.getNonBlankValue("lan_url", info)
            !wildcard -> McpUtils.buildMcpUrl(bind, port)
            else -> NetworkUtils.getLocalIpAddress()
                ?.let { McpUtils.buildMcpUrl(it, port) }
        }
        return McpPresentation(
            running = McpUtils.getNonBlankValue("running", info) == "1",
            configured = McpUtils.getNonBlankValue("configured", info) == "1",
            bind = bind,
            port = port,
            loopback = loopback,
            url = url,
            lanUrl = lanUrl,
            token = McpUtils.getNonBlankValue("token", info),
            anonymous = McpUtils.getNonBlankValue("anonymous", info) == "1",
            maskSecrets = McpUtils.getNonBlankValue("mask_secrets", info)?.let { it == "1" },
            error = McpUtils.getNonBlankValue("error", info),
        )
    }

    override fun receiveNotification(key: String, info: Map<String, Any?>) {
        if (key != "KLMCPServerStateDidChangeNotification") return
        // Retries compare-and-set until it wins, so concurrent notifications each add exactly one.
        while (true) {
            val current = version.value
            if (version.compareAndSet(current, current + 1)) break
        }
    }
}
