package app.ui5

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import app.ui.GeoipDownloadCallback
import app.ui3.SettingsComponents

/**
 * Settings group contents for [com.calreza.chute.AboutActivity], selected by [kind].
 */
fun aboutSettingsContent(
    activity: AboutActivity,
    kind: Int,
): @Composable ColumnScope.() -> Unit = {
    when (kind) {
        // Group 0 — Help (User Manual + Support)
        0 -> {
            // remember(activity) keeps one handler instance across recompositions while the
            // activity is unchanged. The integer passed to GeoipDownloadCallback selects which action
            // a tap runs.
            SettingsComponents.NavigationItem(stringResource(R.string.manual_title), showArrow = true, showDivider = true, onClick = remember(activity) { GeoipDownloadCallback(activity, 8) })
            SettingsComponents.NavigationItem(stringResource(R.string.set_mail_support), showArrow = true, showDivider = true, onClick = remember(activity) { GeoipDownloadCallback(activity, 9) })
        }
        // Group 1 — License (View / Purchase)
        1 -> {
            // Only the title depends on licenseActive. Both titles use the same handler code 16.
            val licenseTitle = if (activity.licenseActive.value)
                stringResource(R.string.lic_view_license)
            else
                stringResource(R.string.lic_purchase_license)
            SettingsComponents.NavigationItem(licenseTitle, showArrow = true, showDivider = false, onClick = remember(activity) { GeoipDownloadCallback(activity, 16) })
        }
        // Group 2 — Clean local logs
        else -> {
            // Any kind other than 0 or 1 shows this row.
            SettingsComponents.NavigationItem(stringResource(R.string.set_clean_local_logs), onClick = remember(activity) { GeoipDownloadCallback(activity, 23) })
        }
    }
}
