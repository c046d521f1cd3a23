package app.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import app.chute.core.ChuteCoreManager
import app.chute.core.ChuteState
import app.ui3.ConnectionInfoUi
import com.CalreZa.KLNEKit.Controller.KLControllerServer
import com.CalreZa.KLNEKit.Manager.KLProxyServerManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Network.KLSystemNetwork

/** How a report row's value reads: plain, good, a warning or an error. */
enum class RowStatus { NORMAL, GOOD, WARNING, ERROR }

/** One "label: value" line of a diagnostics report. */
data class LabeledRow(val label: String, val value: String, val status: RowStatus = RowStatus.NORMAL) {
    override fun toString(): String = "$label: $value"
}

/** A titled group of rows. */
data class Section(val title: String, val rows: List<LabeledRow>)

/** What the diagnostics screen shows for one category, and what the text report embeds. */
data class ConnectionReport(val sections: List<Section>) {
    /** The report as text: a blank line between sections, one "label: value" line per row. */
    fun asText(): String = sections.joinToString("\n\n") { section ->
        section.title + "\n" + section.rows.joinToString("\n")
    }
}

/** Reads the device's networks and the engine's state for each [DiagnosticCategory]. */
object DiagnosticsCollector {

    fun collect(context: Context, category: DiagnosticCategory): ConnectionReport = when (category) {
        DiagnosticCategory.NETWORK -> ConnectionReport(networkSections(context))
        DiagnosticCategory.PROXY -> ConnectionReport(proxySections())
        DiagnosticCategory.ROUTE -> ConnectionReport(routeSections(context))
    }

    private fun connectivity(context: Context): ConnectivityManager? =
        context.getSystemService(ConnectivityManager::class.java)

    private fun networkSections(context: Context): List<Section> {
        val manager = connectivity(context)
        val network = manager?.activeNetwork
        val capabilities = network?.let { manager.getNetworkCapabilities(it) }
        val link = network?.let { manager.getLinkProperties(it) }
        val active = if (network == null || capabilities == null) {
            listOf(LabeledRow("Network", "--", RowStatus.ERROR))
        } else {
            val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            listOfNotNull(
                LabeledRow("Transports", ConnectionInfoUi.describeTransports(capabilities)),
                LabeledRow("Validated", validated.toString(), if (validated) RowStatus.GOOD else RowStatus.WARNING),
                LabeledRow("Metered", (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)).toString()),
                link?.let { LabeledRow("Interface", it.interfaceName ?: "--") },
                link?.let { LabeledRow("Addresses", it.linkAddresses.joinToString("\n").ifBlank { "--" }) },
                link?.let { LabeledRow("DNS servers", it.dnsServers.joinToString("\n") { dns -> dns.hostAddress.orEmpty() }.ifBlank { "--" }) },
                link?.let { LabeledRow("Private DNS", it.privateDnsServerName ?: it.isPrivateDnsActive.toString()) },
            )
        }
        val local = runCatching { KLSystemNetwork.localIPs() }.getOrDefault(emptyList())
        return listOf(
            Section("Active network", active),
            Section("Device", listOf(LabeledRow("Local addresses", local.joinToString("\n").ifBlank { "--" }))),
        )
    }

    private fun proxySections(): List<Section> {
        val vpn = VpnController.stateStore.value
        val core = ChuteCoreManager.state.value
        val vpnStatus = when (vpn.status) {
            VpnStatus.RUNNING -> RowStatus.GOOD
            VpnStatus.FAILED -> RowStatus.ERROR
            else -> RowStatus.NORMAL
        }
        val tunnel = listOf(
            LabeledRow("Status", vpn.status.name, vpnStatus),
            LabeledRow("Service mode", vpn.serviceMode.name),
            LabeledRow("Runtime stack", vpn.runtimeStack.ifBlank { "--" }),
            LabeledRow("Error", vpn.error ?: "--", if (vpn.error == null) RowStatus.NORMAL else RowStatus.ERROR),
        )
        val running = core.state == ChuteState.RUNNING
        val engine = listOf(
            LabeledRow("Core", core.state.name, if (running) RowStatus.GOOD else RowStatus.NORMAL),
            LabeledRow("Outbound mode", core.outboundMode.name),
            LabeledRow("Selected policy", core.selectedPolicyName),
            LabeledRow("HTTP proxy", listenerText(KLProxyServerManager.isHTTPProxyServerRunning(), KLProxyServerManager.httpInterface(), KLProxyServerManager.httpPort())),
            LabeledRow("SOCKS5 proxy", listenerText(KLProxyServerManager.isSOCKS5ProxyServerRunning(), KLProxyServerManager.socksInterface(), KLProxyServerManager.socksPort())),
            LabeledRow("HTTP API", if (KLControllerServer.running) KLControllerServer.address else "--"),
            LabeledRow("LAN access", runCatching { KLRunManager.lanAccessServing() }.getOrDefault(false).toString()),
        )
        return listOf(Section("Tunnel", tunnel), Section("Engine", engine))
    }

    private fun listenerText(running: Boolean, host: String?, port: Int): String =
        if (running) "${host?.ifBlank { null } ?: "127.0.0.1"}:$port" else "--"

    private fun routeSections(context: Context): List<Section> {
        val manager = connectivity(context) ?: return emptyList()
        @Suppress("DEPRECATION")
        val networks: Array<Network> = manager.allNetworks
        return networks.mapNotNull { network ->
            val link: LinkProperties = manager.getLinkProperties(network) ?: return@mapNotNull null
            val capabilities = manager.getNetworkCapabilities(network)
            val title = (link.interfaceName ?: "--") +
                (capabilities?.let { " (" + ConnectionInfoUi.describeTransports(it) + ")" } ?: "")
            val rows = link.routes.map { route ->
                LabeledRow(route.destination.toString(), route.gateway?.hostAddress ?: "--")
            }
            Section(title, rows.ifEmpty { listOf(LabeledRow("Routes", "--")) })
        }
    }
}
