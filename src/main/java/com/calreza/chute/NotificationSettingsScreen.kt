package com.calreza.chute

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.util2.PanelScreen
import app.util2.SettingsGroup
import app.util2.toggleRow
import config.SettingsStore

/** The preference keys of the notification switches, their titles and whether they default to on. */
private val contentSwitches = listOf(
    Triple("notification_shows_traffic", R.string.notifset_traffic, true),
    Triple("notification_shows_policy", R.string.notifset_policy, true),
    Triple("notification_shows_errors", R.string.notifset_errors, true),
)
private val eventSwitches = listOf(
    Triple("notify_mass_connection_failure", R.string.notifset_mass_connection_failure, true),
    Triple("notify_service_unavailable", R.string.notifset_proxy_node_unavailable, true),
    Triple("notify_traffic_surge", R.string.notifset_traffic_surge, true),
    Triple("notify_config_update_failed", R.string.notifset_config_update_failed, true),
    Triple("notify_policy_group_switch", R.string.notifset_policy_group_switch, false),
    Triple("notify_network_changed", R.string.notifset_network_changed, false),
    Triple("notify_exit_ip_changed", R.string.notifset_exit_ip_changed, false),
    Triple("notify_tailscale_events", R.string.notifset_tailscale_events, false),
)

/**
 * Whether the app may notify (turning it on asks for POST_NOTIFICATIONS first where the system wants
 * it, else opens the system page), what the VPN notification shows and which events notify.
 */
@Composable
fun NotificationSettingsScreen(activity: NotificationSettingsActivity) {
    val settings = remember { SettingsStore(activity.applicationContext) }
    ChuteTheme {
        PanelScreen(stringResource(R.string.set_notifications)) {
            SettingsGroup(null) {
                toggleRow(
                    stringResource(R.string.notifset_allow_notification),
                    null,
                    activity.notificationEnabled.value == true,
                    { activity.setNotificationsAllowed(it) },
                )
            }
            Text(
                stringResource(R.string.notifset_footer),
                modifier = Modifier.padding(horizontal = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            SettingsGroup(stringResource(R.string.notifset_group_config)) { PreferenceSwitches(settings, contentSwitches) }
            SettingsGroup(stringResource(R.string.notifset_group_events)) { PreferenceSwitches(settings, eventSwitches) }
        }
    }
}

@Composable
private fun PreferenceSwitches(settings: SettingsStore, switches: List<Triple<String, Int, Boolean>>) {
    for ((key, title, default) in switches) {
        val state = remember(key) { mutableStateOf(settings.prefs.getBoolean(key, default)) }
        toggleRow(stringResource(title), null, state.value, {
            state.value = it
            settings.prefs.edit().putBoolean(key, it).apply()
        })
    }
}
