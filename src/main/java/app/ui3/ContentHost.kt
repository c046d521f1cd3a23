package app.ui3

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.diagnostics.AppDiagnostics
import app.ui.ProfileViewModel
import app.util2.PanelScreen
import com.calreza.chute.AppListActivity
import com.calreza.chute.ChuteTheme
import com.calreza.chute.R
import config.AppListMode
import config.SettingsStore
import notice.NoticeMessage
import app.ui2.NoticeType
import spinner.Spinner

/**
 * The per-app list under its top bar. Saving stores the checked packages under the app-list mode's
 * own key (all-apps mode stores nothing) and says so.
 */
@Composable
fun ContentHost(activity: AppListActivity) {
    val settings = remember { SettingsStore(activity.applicationContext) }
    val mode = remember { settings.appProxyMode }
    val viewModel = remember { ProfileViewModel(AppDiagnostics(activity, 0), settings.proxySelectedPackages) }
    ChuteTheme {
        Spinner(activity.contentState) {
            PanelScreen(stringResource(R.string.applist_title)) {
                showAppListScreen(viewModel, mode, Modifier.fillMaxWidth().height(680.dp)) { packages ->
                    when (mode) {
                        AppListMode.ALL_APPS -> Unit
                        AppListMode.ONLY_SELECTED -> settings.prefs.edit().putStringSet("proxy_selected_packages", packages).apply()
                        AppListMode.EXCLUDE_SELECTED -> settings.prefs.edit().putStringSet("blacklist_selected_packages", packages).apply()
                    }
                    activity.contentState.value = NoticeMessage(NoticeType.SUCCESS, activity.getString(R.string.applist_saved), 1.5f)
                }
            }
        }
    }
}
