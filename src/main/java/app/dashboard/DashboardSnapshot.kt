package app.dashboard

import android.content.Context
import app.callbacks2.VpnController
import app.transport.ConfigurationRepository
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.Manager.KLRecordManager
import com.CalreZa.KLNEKit.Manager.KLTrafficManager
import com.calreza.chute.R

/**
 * What the runtime dashboard shows at one moment, read off the running engine: the run state, the
 * selected configuration, the DNS records, the traffic and the tunnels.
 */
data class DashboardSnapshot(
    val vpnStatus: String,
    val selectedConfiguration: String,
    val systemHosts: List<RuntimeDnsRecord>,
    /** Bytes per second, both directions. */
    val totalTraffic: Long,
    val policyTraffic: String,
    val currentTunnelRecords: List<RuntimeConnection>,
    val recentTunnelRecords: List<RuntimeConnection>,
) {
    companion object {
        fun capture(context: Context): DashboardSnapshot {
            val active = context.getString(R.string.dash_tunnel_status_active)
            val closed = context.getString(R.string.dash_tunnel_status_closed)
            // The runtime DNS cache (deletable) and the fake-IP table; records without a domain are skipped.
            val cache = KLDNSManager.recordsSnapshot().values.mapNotNull { record ->
                val domain = record["domain"]?.toString().orEmpty()
                if (domain.isBlank()) return@mapNotNull null
                val addresses = (record["ips"] as? List<*>)?.joinToString(", ").orEmpty()
                    .ifBlank { record["last_ip"]?.toString().orEmpty() }
                RuntimeDnsRecord(
                    domain = domain,
                    type = if (record["is_doh"] == true) "DoH" else "DNS",
                    value = addresses,
                    source = "Runtime DNS cache",
                    sourceRes = R.string.dash_dns_source_runtime_cache,
                    dnsServer = record["dns_server"]?.toString()?.ifBlank { null } ?: "--",
                    ttl = record["ttl"]?.toString()?.ifBlank { null } ?: "--",
                    updatedAt = record["update_date"]?.toString()?.ifBlank { null } ?: "--",
                )
            }.take(300)
            val fake = KLFakeDNSManager.recordsSnapshot().values.mapNotNull { record ->
                val domain = record["domain"]?.toString().orEmpty()
                val fakeIp = record["fake_ip"]?.toString().orEmpty()
                if (domain.isBlank() || fakeIp.isBlank()) return@mapNotNull null
                RuntimeDnsRecord(
                    domain = domain,
                    type = "Fake IP",
                    value = fakeIp,
                    source = "Runtime Fake IP",
                    sourceRes = R.string.dash_dns_source_runtime_fake_ip,
                    typeRes = R.string.dash_dns_type_fake_ip,
                    deletable = false,
                )
            }.take(300)
            val traffic = KLTrafficManager.INSTANCE.comDictionary()
            val policyRx = traffic["pr"] as? Map<*, *> ?: emptyMap<Any, Any>()
            val policyTx = traffic["pt"] as? Map<*, *> ?: emptyMap<Any, Any>()
            val policyTraffic = (policyRx.keys + policyTx.keys).joinToString("\n") { policy ->
                "$policy  ↑ ${formatBytes((policyTx[policy] as? Number)?.toLong() ?: 0L)}  ↓ ${formatBytes((policyRx[policy] as? Number)?.toLong() ?: 0L)}"
            }
            return DashboardSnapshot(
                vpnStatus = VpnController.stateStore.value.status.name,
                selectedConfiguration = ConfigurationRepository(context).getSelectedFileName() ?: "--",
                systemHosts = cache + fake,
                totalTraffic = KLTrafficManager.INSTANCE.globalRxSpeed + KLTrafficManager.INSTANCE.globalTxSpeed,
                policyTraffic = policyTraffic,
                currentTunnelRecords = KLRecordManager.currentRecords().map { toConnection(active, it, false) },
                // Only the last 100 closed records are shown.
                recentTunnelRecords = KLRecordManager.closedRecords(limit = 100).map { toConnection(closed, it, true) },
            )
        }
    }
}
