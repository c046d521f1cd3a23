/*
 * Builds the control panel's rows from top to bottom using only the values and callbacks passed
 * in, and keeps no state of its own. Each switch reports through its callback, and the caller
 * supplies the new flags on the next composition. The HTTP and SOCKS5 rows share one LAN suffix.
 * The web UI row appears only while the API is on, and the external access row only while that
 * feature is enabled.
 */
package app.ui5

import androidx.compose.runtime.Composable
import app.mcp.McpStatus
import app.ui6.DetailSectionScope
import app.util2.addressList
import app.util2.infoRow
import app.util2.portLabel
import app.util2.stringRes
import app.util2.toggleRow
import app.util2.webUiRow
import com.calreza.chute.R

/**
 * The control server panel's body: HTTP and SOCKS5 ports, LAN access,
 * addresses, HTTP API and web UI, MCP status, external access and the
 * runtime diagnostic bundle.
 */
@Composable
internal fun DetailSectionScope.ControlSectionContent(
    lanEnabled: Boolean,
    httpEnabled: Boolean,
    httpPort: Int,
    httpToggle: (Boolean) -> Unit,
    socks5Enabled: Boolean,
    socks5Port: Int,
    socks5Toggle: (Boolean) -> Unit,
    lanAccessEnabled: Boolean,
    lanAccessLocked: Boolean,
    lanAccessToggle: (Boolean) -> Unit,
    lanAccessFlag: Boolean,
    addresses: List<String>,
    apiEnabled: Boolean,
    apiPort: Int,
    apiAddress: String,
    apiToggle: (Boolean) -> Unit,
    webUi: WebConsoleInfo?,
    webUiEnabled: Boolean,
    webUiToggle: (Boolean) -> Unit,
    webUiAction: () -> Unit,
    mcpStatus: McpStatus?,
    mcpAction: () -> Unit,
    externalAccessEnabled: Boolean,
    externalPortEnabled: Boolean,
    externalPort: Int,
    externalAddress: String,
    externalToggle: (Boolean) -> Unit,
    diagnosticsEnabled: Boolean,
    diagnosticsAction: () -> Unit,
) {
    // Computed once and used as the description of both the HTTP and SOCKS5 rows while each is
    // enabled. A disabled server shows its own description instead.
    val lanSuffix = stringRes(
        if (lanEnabled) R.string.cp_lan_reachable
        else R.string.cp_lan_this_device_only,
    )
    toggleRow(
        title = portLabel(R.string.cp_http_port_fmt, httpPort, httpEnabled),
        description = if (httpEnabled) lanSuffix
                      else stringRes(R.string.cp_http_server_desc),
        checked = httpEnabled,
        onCheckedChange = httpToggle,
    )
    toggleRow(
        title = portLabel(R.string.cp_socks5_port_fmt, socks5Port, socks5Enabled),
        description = if (socks5Enabled) lanSuffix
                      else stringRes(R.string.cp_socks5_server_desc),
        checked = socks5Enabled,
        onCheckedChange = socks5Toggle,
    )
    // A locked row cannot be switched but still shows its checked state. The flagged marker is
    // passed separately from the lock.
    toggleRow(
        title = stringRes(R.string.cp_lan_access),
        description = when {
            // Checked first: LAN access is on, the LAN is not reachable and the row is not locked,
            // so the lic_note_lan text replaces the reachable text.
            lanAccessEnabled && !lanEnabled && !lanAccessLocked ->
                stringRes(R.string.lic_note_lan)
            // Reached when LAN access and the LAN are both on, whether locked or not. The locked,
            // unreachable case and every case with access off fall through to the generic
            // description.
            lanAccessEnabled && lanEnabled ->
                stringRes(R.string.cp_lan_reachable)
            else ->
                stringRes(R.string.cp_lan_access_desc)
        },
        checked = lanAccessEnabled,
        onCheckedChange = lanAccessToggle,
        enabled = !lanAccessLocked,
        flagged = lanAccessFlag,
    )

    // Placed between the LAN toggle and the API row and called whatever the switch states are.
    addressList(addresses)

    // The serving address appears only when the API is on and the address is not blank. For
    // example, an enabled API with an empty address still shows the generic API description.
    toggleRow(
        title = portLabel(R.string.cp_http_api_port_fmt, apiPort, apiEnabled),
        description = if (apiEnabled && apiAddress.isNotBlank())
            stringRes(R.string.cp_serving_on, apiAddress)
        else
            stringRes(R.string.cp_http_api_desc),
        checked = apiEnabled,
        onCheckedChange = apiToggle,
    )

    // The web UI row is shown only while the API is enabled.
    if (apiEnabled) {
        // The switch is disabled while webUi is null, and the description then falls back to the
        // generic text. With console info present, its url is shown instead.
        webUiRow(
            title = stringRes(R.string.cp_web_ui),
            checked = webUiEnabled,
            onCheckedChange = webUiToggle,
            enabled = webUi != null,
            description = webUi?.url ?: stringRes(R.string.cp_web_ui_desc),
            onAction = webUiAction,
        )
    }

    // A null status, or one without a row text of its own, shows the footer text.
    infoRow(
        title = stringRes(R.string.mcp_title),
        description = when (mcpStatus) {
            McpStatus.Running -> stringRes(R.string.mcp_status_running)
            McpStatus.NotListening -> stringRes(R.string.mcp_status_not_listening)
            McpStatus.NotConfigured -> stringRes(R.string.mcp_status_not_configured)
            else -> stringRes(R.string.mcp_server_footer)
        },
        onClick = mcpAction,
    )

    // Feature availability and the port switch are separate flags: externalAccessEnabled decides
    // whether the row exists, and externalPortEnabled drives its switch and title.
    if (externalAccessEnabled) {
        // A blank external address shows the generic description in its place.
        toggleRow(
            title = portLabel(R.string.cp_external_access_port_fmt, externalPort, externalPortEnabled),
            description = externalAddress.ifBlank { stringRes(R.string.cp_external_access_desc) },
            checked = externalPortEnabled,
            onCheckedChange = externalToggle,
        )
    }

    // The diagnostics row stays visible when diagnostics are off. It then shows the hint text, and
    // enabled blocks the click.
    infoRow(
        title = stringRes(R.string.cp_runtime_diagnostic_bundle),
        description = if (diagnosticsEnabled) stringRes(R.string.cp_runtime_diagnostic_bundle_desc)
                      else stringRes(R.string.cp_runtime_diagnostic_bundle_hint),
        enabled = diagnosticsEnabled,
        onClick = diagnosticsAction,
    )
}
