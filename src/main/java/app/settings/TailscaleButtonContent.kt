/*
 * Supplies button labels for use inside a row; each composable picks one of two string resources
 * from a single flag and shows it as Text. Most labels are semi-bold, the license-code label is
 * coloured by the theme instead, and the config-load, license-notice and main-load labels keep
 * default styling.
 */
package app.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.calreza.chute.R

/**
 * While loading, shows the diagnostics-loading text; otherwise it shows the refresh prompt.
 */
@Composable
fun RowScope.TailscaleDiagnosticsButtonText(loading: Boolean) {
    Text(
        text = stringResource(
            if (loading) R.string.ef_tailscale_diagnostics_loading else R.string.ef_tailscale_refresh_diagnostics,
        ),
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun RowScope.TailscaleVerifyButtonText(loading: Boolean) {
    Text(
        text = stringResource(
            if (loading) R.string.ef_tailscale_verifying else R.string.ef_tailscale_verify_fetch_nodes,
        ),
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * While loading, shows the logging-out text; otherwise it shows the logout-and-remove prompt.
 */
@Composable
fun RowScope.physics(loading: Boolean) {
    Text(
        text = stringResource(
            if (loading) R.string.ef_tailscale_logging_out else R.string.ef_tailscale_logout_remove,
        ),
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun RowScope.RemoteConnectButtonText(loading: Boolean) {
    Text(
        text = stringResource(
            if (loading) R.string.remote_connecting else R.string.remote_connect,
        ),
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The one resetMode flag drives both the text and the colour, so the two always match.
 */
@Composable
fun RowScope.LicenseCodeButtonText(resetMode: Boolean) {
    val label = stringResource(
        if (resetMode) R.string.lic_reset_license else R.string.lic_code_verify,
    )
    // Reset mode takes the error colour; verify mode the primary one.
    val color = if (resetMode) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.primary
    }
    Text(
        text = label,
        color = color,
    )
}

@Composable
fun RowScope.ConfigLoadButtonText(loading: Boolean) {
    Text(
        text = stringResource(
            if (loading) R.string.cfg_loading else R.string.cfg_load,
        ),
    )
}

/**
 * This label and the bind label share lic_working while busy, so only their idle text tells them
 * apart.
 */
@Composable
fun RowScope.LicenseRegisterButtonText(working: Boolean) {
    Text(
        text = if (working) {
            stringResource(R.string.lic_working)
        } else {
            stringResource(R.string.lic_register)
        },
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun RowScope.LicenseBindButtonText(working: Boolean) {
    Text(
        text = if (working) {
            stringResource(R.string.lic_working)
        } else {
            stringResource(R.string.lic_bind)
        },
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Only the text changes with purchase; the styling is the same in both cases.
 */
@Composable
fun RowScope.LicenseNoticeButtonText(purchase: Boolean) {
    Text(
        text = stringResource(
            if (purchase) R.string.lic_purchase_license else R.string.lic_notice_open_license,
        ),
    )
}

/**
 * This branch chooses between two stringResource calls rather than two ids; the text shown is the
 * same either way.
 */
@Composable
fun RowScope.MainLoadButtonText(loading: Boolean) {
    Text(
        text = if (loading) {
            stringResource(R.string.main_loading)
        } else {
            stringResource(R.string.main_load)
        },
    )
}
