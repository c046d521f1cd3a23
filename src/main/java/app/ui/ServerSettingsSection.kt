/*
 * Draws the proxy and server settings as a column of switch and action rows, each fed from
 * constructor values and reporting user input through the supplied callbacks. The section holds no
 * state of its own: every row reflects the booleans passed in, so the caller must rebuild it with
 * new values for a toggle to show. lanReachable picks one reachability text that the HTTP, SOCKS
 * and LAN rows reuse. lanAccessLocked disables the LAN, MITM and dump-data rows. The web UI,
 * console address and token rows appear only while the HTTP API is enabled.
 */
package app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.chute.core.WebConsoleInfo
import app.ui3.ProxyComponents
import com.calreza.chute.R

class ServerSettingsSection(
    private val lanReachable: Boolean,
    private val httpServerEnabled: Boolean,
    private val httpServerToggle: (Boolean) -> Unit,
    private val socksEnabled: Boolean,
    private val socksToggle: (Boolean) -> Unit,
    private val lanAccessEnabled: Boolean,
    private val lanAccessLocked: Boolean,
    private val lanAccessToggle: (Boolean) -> Unit,
    private val lanAccessSwitchEnabled: Boolean,
    private val externalAccessAddress: String,
    private val externalAccessEnabled: Boolean,
    private val externalAccessToggle: (Boolean) -> Unit,
    private val httpApiEnabled: Boolean,
    private val httpApiAddress: String,
    private val httpApiToggle: (Boolean) -> Unit,
    private val webUiEnabled: Boolean,
    private val webUiToggle: (Boolean) -> Unit,
    private val webConsoleInfo: WebConsoleInfo?,
    private val webConsoleCopy: () -> Unit,
    private val httpApiToken: String,
    private val httpApiTokenCopy: () -> Unit,
    private val diagnosticBundleEnabled: Boolean,
    private val diagnosticBundleAction: () -> Unit,
    private val mitmEnabled: Boolean,
    private val mitmToggle: (Boolean) -> Unit,
    private val dumpDataEnabled: Boolean,
    private val dumpDataToggle: (Boolean) -> Unit,
    private val sniffingEnabled: Boolean,
    private val sniffingToggle: (Boolean) -> Unit,
    private val optimusDnsEnabled: Boolean,
    private val optimusDnsToggle: (Boolean) -> Unit,
    private val purgeDnsAction: () -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Resolved once and shared: with lanReachable true, an enabled HTTP or SOCKS server shows
        // cp_lan_reachable, otherwise cp_lan_this_device_only.
        val reachableDesc = stringResource(if (lanReachable) R.string.cp_lan_reachable else R.string.cp_lan_this_device_only)

        // The reachability text shows only while the server is on; when it is off, the row falls
        // back to its static description.
        ProxyComponents.SwitchRow(
            checked = httpServerEnabled,
            onCheckedChange = httpServerToggle,
            title = stringResource(R.string.cp_http_server),
            description = if (httpServerEnabled) reachableDesc else stringResource(R.string.cp_http_server_desc)
        )

        ProxyComponents.SwitchRow(
            checked = socksEnabled,
            onCheckedChange = socksToggle,
            title = stringResource(R.string.cp_socks5_server),
            description = if (socksEnabled) reachableDesc else stringResource(R.string.cp_socks5_server_desc)
        )

        ProxyComponents.SwitchRow(
            checked = lanAccessEnabled,
            onCheckedChange = lanAccessToggle,
            title = stringResource(R.string.cp_lan_access),
            description = when {
                lanAccessEnabled && !lanReachable && !lanAccessLocked -> stringResource(R.string.lic_note_lan)
                lanAccessEnabled && lanReachable -> stringResource(R.string.cp_lan_reachable)
                else -> stringResource(R.string.cp_lan_access_desc)
            },
            enabled = !lanAccessLocked,
            switchEnabled = lanAccessSwitchEnabled
        )

        ProxyComponents.SwitchRow(
            checked = externalAccessEnabled,
            onCheckedChange = externalAccessToggle,
            title = stringResource(R.string.cp_external_access),
            description = if (externalAccessAddress.isBlank()) {
                stringResource(R.string.cp_external_access_desc)
            } else {
                externalAccessAddress
            }
        )

        ProxyComponents.SwitchRow(
            checked = httpApiEnabled,
            onCheckedChange = httpApiToggle,
            title = stringResource(R.string.cp_http_api),
            description = if (httpApiEnabled && !httpApiAddress.isBlank()) {
                stringResource(R.string.cp_serving_on, httpApiAddress)
            } else {
                stringResource(R.string.cp_http_api_desc)
            }
        )

        // The nested rows exist only while httpApiEnabled is true; turning the API off hides the
        // web UI, console address and token together, even if webUiEnabled stays true.
        if (httpApiEnabled) {
            ProxyComponents.SwitchRow(
                checked = webUiEnabled,
                onCheckedChange = webUiToggle,
                title = stringResource(R.string.cp_web_ui),
                description = stringResource(R.string.cp_web_ui_desc)
            )
            // The console row needs both the web UI switch on and non-null info; its description
            // is displayUrl, and tapping it calls webConsoleCopy.
            if (webUiEnabled && webConsoleInfo != null) {
                ProxyComponents.ActionRow(
                    title = stringResource(R.string.cp_web_console_address),
                    description = webConsoleInfo.displayUrl,
                    onClick = webConsoleCopy
                )
            }
            // A blank token hides this row; otherwise the raw token is displayed and tapping the
            // row calls httpApiTokenCopy.
            if (!httpApiToken.isBlank()) {
                ProxyComponents.ActionRow(
                    title = stringResource(R.string.cp_http_api_token),
                    description = httpApiToken,
                    onClick = httpApiTokenCopy
                )
            }
        }

        // Always shown; when diagnosticBundleEnabled is false, the row is disabled and shows the
        // hint text instead of the description.
        ProxyComponents.ActionRow(
            title = stringResource(R.string.cp_runtime_diagnostic_bundle),
            description = if (diagnosticBundleEnabled) {
                stringResource(R.string.cp_runtime_diagnostic_bundle_desc)
            } else {
                stringResource(R.string.cp_runtime_diagnostic_bundle_hint)
            },
            onClick = diagnosticBundleAction,
            enabled = diagnosticBundleEnabled
        )

        // The MITM row's enabled flag comes from lanAccessLocked rather than its own flag, so a
        // locked LAN setting also disables it; the dump-data row below follows the same rule.
        ProxyComponents.SwitchRow(
            checked = mitmEnabled,
            onCheckedChange = mitmToggle,
            title = stringResource(R.string.cp_mitm),
            description = if (mitmEnabled) {
                stringResource(R.string.cp_mitm_enabled)
            } else {
                stringResource(R.string.cp_disabled)
            },
            enabled = !lanAccessLocked
        )

        ProxyComponents.SwitchRow(
            checked = dumpDataEnabled,
            onCheckedChange = dumpDataToggle,
            title = stringResource(R.string.cp_dump_data),
            description = stringResource(R.string.cp_dump_data_desc),
            enabled = !lanAccessLocked
        )

        // The sniffing, DNS and purge rows do not read lanAccessLocked, so locking LAN access
        // leaves them as they are.
        ProxyComponents.SwitchRow(
            checked = sniffingEnabled,
            onCheckedChange = sniffingToggle,
            title = stringResource(R.string.cp_protocol_sniffing),
            description = stringResource(R.string.cp_protocol_sniffing_desc)
        )

        ProxyComponents.SwitchRow(
            checked = optimusDnsEnabled,
            onCheckedChange = optimusDnsToggle,
            title = stringResource(R.string.cp_optimus_dns),
            description = stringResource(R.string.cp_optimus_dns_desc)
        )

        // Purge is a one-shot action with no state of its own; each tap calls purgeDnsAction.
        ProxyComponents.ActionRow(
            title = stringResource(R.string.cp_purge_dns_cache),
            description = stringResource(R.string.cp_purge_dns_desc),
            onClick = purgeDnsAction
        )
    }
}
