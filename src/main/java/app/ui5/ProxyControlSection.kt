/*
 * Renders the proxy control rows into a column as switches bound to the caller's state and
 * callbacks, followed by a single DNS cache purge action. The MITM and dump-data switches are
 * disabled while editable is true, but the sniffing and DNS switches take no enabled argument.
 */
package app.ui5

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.util2.SettingsPanel
import com.calreza.chute.R

/**
 * Proxy control section with MITM, dump-data, protocol sniffing and DNS toggles and a DNS cache purge action.
 */
@Composable
internal fun ColumnScope.ProxyControlSection(
    mitmEnabled: Boolean,
    mitmToggle: (Boolean) -> Unit,
    editable: Boolean,
    dumpEnabled: Boolean,
    dumpDataToggle: (Boolean) -> Unit,
    sniffingEnabled: Boolean,
    sniffingToggle: (Boolean) -> Unit,
    dnsEnabled: Boolean,
    dnsToggle: (Boolean) -> Unit,
    purgeDnsCallback: () -> Unit
) {
    // The subtitle follows the switch state, showing the enabled text when MITM is on and the
    // shared disabled text when it is off.
    SettingsPanel.row(
        stringResource(R.string.cp_mitm),
        if (mitmEnabled) stringResource(R.string.cp_mitm_enabled) else stringResource(R.string.cp_disabled),
        onCheckedChange = mitmToggle,
        checked = mitmEnabled,
        enabled = !editable
    )
    SettingsPanel.row(
        stringResource(R.string.cp_dump_data),
        stringResource(R.string.cp_dump_data_desc),
        onCheckedChange = dumpDataToggle,
        checked = dumpEnabled,
        enabled = !editable
    )
    SettingsPanel.row(
        stringResource(R.string.cp_protocol_sniffing),
        stringResource(R.string.cp_protocol_sniffing_desc),
        onCheckedChange = sniffingToggle,
        checked = sniffingEnabled
    )
    SettingsPanel.row(
        stringResource(R.string.cp_optimus_dns),
        stringResource(R.string.cp_optimus_dns_desc),
        onCheckedChange = dnsToggle,
        checked = dnsEnabled
    )
    // The purge row has no checked state and just invokes the supplied callback when clicked.
    SettingsPanel.action(
        stringResource(R.string.cp_purge_dns_cache),
        stringResource(R.string.cp_purge_dns_desc),
        onClick = purgeDnsCallback
    )
}
