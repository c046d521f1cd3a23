package remote.dashboard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 将 GLOBAL 策略组切换为指定策略。
 */
suspend fun setGlobalPolicy(client: RemoteDashboardClient, policy: String): RemoteDashboardSnapshot = withContext(Dispatchers.IO) {
    // The PUT runs first so that the refresh reads back the new selection.
    client.request(
        path = "/api/policies/GLOBAL",
        method = "PUT",
        body = mapOf("policy" to policy),
    )
    refreshRemoteDashboard(client)
}

/**
 * 设置出站模式。
 * @param mode 出站模式标识（direct / rule / proxy）
 * @param client RemoteDashboardClient 实例
 * @throws IllegalArgumentException 模式标识无法映射
 */
suspend fun setOutboundMode(mode: String, client: RemoteDashboardClient): RemoteDashboardSnapshot {
    // 将仪表盘模式标签映射回 API 整数值（0=规则,1=直连,2=代理）
    val proxyValue = when (mode.lowercase()) {
        "rule" -> 0
        "direct" -> 1
        "global", "proxy" -> 2
        else -> throw IllegalArgumentException("Unknown outbound mode: $mode")
    }
    // For example, "proxy" or "global" sends {"mode": 2}. The dashboard is refreshed only if this
    // request does not throw.
    return withContext(Dispatchers.IO) {
        client.request(
            path = "/api/mode",
            method = "PUT",
            body = mapOf("mode" to proxyValue),
        )
        refreshRemoteDashboard(client)
    }
}

/** Reads the remote controller's status, policies, DNS records, connections and traffic. */
fun refreshRemoteDashboard(client: RemoteDashboardClient): RemoteDashboardSnapshot {
    val status = client.request("/api/status", "GET")
    // Only the status is required; a part the remote does not answer counts as empty.
    fun optional(path: String): Map<String, Any> = runCatching { client.request(path, "GET") }.getOrDefault(emptyMap())
    val dns = optional("/api/dns")
    return RemoteDashboardSnapshot(
        status = status,
        policies = optional("/api/policies"),
        dnsRecordCount = (dns["total"] as? Number)?.toInt() ?: (dns["records"] as? List<*>)?.size ?: 0,
        currentRecordCount = client.countConnections(optional("/api/connections")),
        closedRecordCount = client.countConnections(optional("/api/connections/history")),
        traffic = optional("/api/traffic"),
    )
}
