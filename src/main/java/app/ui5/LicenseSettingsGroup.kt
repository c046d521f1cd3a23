/*
 * Lays out the license action buttons, each drawn by the activity's renderActionButton and
 * disabled whenever licensed is true. The revoke button always appears, while refresh, revoke-all
 * and reset appear only under their own flags, so hasLicense and hasAllRevoke together decide
 * which buttons show.
 */
package app.ui5

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R

/**
 * ライセンス操作ボタンを並べる設定グループの内容。
 */
@Composable
fun app.ui5.LicenseSettingsGroup(
    showRefresh: Boolean,
    activity: LicenseActivity,
    licensed: Boolean,
    onRefresh: () -> Unit,
    hasLicense: Boolean,
    hasAllRevoke: Boolean,
    onRevoke: () -> Unit,
    onRevokeAll: () -> Unit,
    onReset: () -> Unit
) {
    // Makes activity the receiver so that renderActionButton resolves against it.
    with(activity) {
        if (showRefresh) {
            renderActionButton(
                label = stringResource(R.string.lic_refresh_license),
                enabled = !licensed,
                onClick = onRefresh
            )
        }
        renderActionButton(
            label = stringResource(R.string.lic_revoke_license),
            enabled = !licensed,
            dangerous = true,
            revokeVisible = hasLicense || hasAllRevoke,
            onClick = onRevoke
        )
        // With hasLicense true and hasAllRevoke false, revoke gets revokeVisible true, this button
        // shows with false, and reset stays hidden.
        if (hasLicense) {
            renderActionButton(
                label = stringResource(R.string.lic_revoke_all),
                enabled = !licensed,
                dangerous = true,
                revokeVisible = hasAllRevoke,
                onClick = onRevokeAll
            )
        }
        if (hasAllRevoke) {
            renderActionButton(
                label = stringResource(R.string.lic_reset_license),
                enabled = !licensed,
                dangerous = true,
                revokeVisible = false,
                onClick = onReset
            )
        }
    }
}
