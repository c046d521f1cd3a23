package app.ui5

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import app.util2.UiComponents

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
            // activity is unchanged. The integer passed to AboutActionHandler selects which action
            // a tap runs.
            UiComponents.NavigationRow(stringResource(R.string.manual_title), showDivider = true, showBadge = true, onClick = remember(activity) { AboutActionHandler(activity, 8) })
            UiComponents.NavigationRow(stringResource(R.string.set_mail_support), showDivider = true, showBadge = true, onClick = remember(activity) { AboutActionHandler(activity, 9) })
        }
        // Group 1 — License (View / Purchase)
        1 -> {
            // Only the title depends on proxyAvailable. Both titles use the same handler code 16.
            val licenseTitle = if (activity.proxyAvailable.value)
                stringResource(R.string.lic_view_license)
            else
                stringResource(R.string.lic_purchase_license)
            UiComponents.NavigationRow(licenseTitle, showDivider = true, showBadge = false, onClick = remember(activity) { AboutActionHandler(activity, 16) })
        }
        // Group 2 — Clean local logs
        else -> {
            // Any kind other than 0 or 1 shows this row.
            UiComponents.NavigationRow(stringResource(R.string.set_clean_local_logs), onClick = remember(activity) { AboutActionHandler(activity, 23) })
        }
    }
}
