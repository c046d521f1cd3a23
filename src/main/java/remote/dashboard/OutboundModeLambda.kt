package remote.dashboard

import com.google.android.gms.internal.measurement.rb_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 将 GLOBAL 策略组切换为指定策略。
 */
suspend fun setGlobalPolicy(client: RemoteDashboardClient, policy: String) {
    // The PUT runs first so that the refresh reads back the new selection.
    client.request(
        path = "/api/policies/GLOBAL",
        method = "PUT",
        body = mapOf("policy" to policy),
    )
    withContext(Dispatchers.IO) {
        refreshRemoteDashboard(client)
    }
}

/**
 * 设置出站模式。
 * @param mode 出站模式标识（direct / rule / proxy）
 * @param client RemoteDashboardClient 实例
 * @throws rb_2 模式标识无法映射
 */
suspend fun setOutboundMode(mode: String, client: RemoteDashboardClient) {
    // 将仪表盘模式标签映射回 API 整数值（0=规则,1=直连,2=代理）
    val proxyValue = when (mode.lowercase()) {
        "rule" -> 0
        "direct" -> 1
        "global", "proxy" -> 2
        else -> throw rb_2("Unknown outbound mode: $mode", 5)
    }
    // For example, "proxy" or "global" sends {"mode": 2}. The dashboard is refreshed only if this
    // request does not throw.
    client.request(
        path = "/api/mode",
        method = "PUT",
        body = mapOf("mode" to proxyValue),
    )
    withContext(Dispatchers.IO) {
        refreshRemoteDashboard(client)
    }
}
