/*
 * A callback that takes a new setting value, writes it to a MutableState for the UI and then
 * persists it to the app's SharedPreferences, with kind selecting the setting. Kinds 0 and 1 store
 * enum names, and kind 4 spreads a connection pool draft over several keys. Every other kind
 * stores a single Boolean flag. The state is always updated before anything is saved.
 */
package app.ui5

import androidx.compose.runtime.MutableState
import app.editor.ConnectionPoolDraft
import helpers.StringFormat
import settings.AppProxyMode
import settings.AppSettings
import settings.QuickActionMode

class PreferenceUpdater(
    val prefs: AppSettings,
    val state: MutableState<Any?>,
    val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        // kind is fixed per instance. Any unlisted value, including negatives or numbers above 14,
        // takes the final branch and writes notify_tailscale_events.
        when (kind) {
            0 -> {
                // The value is cast to the type the kind expects; a mismatched type throws
                // ClassCastException before any state changes.
                val mode = p1 as QuickActionMode; state.value = mode
                prefs.preferences.edit().putString("quick_action_mode", mode.name).apply()
            }
            1 -> {
                val mode = p1 as AppProxyMode; state.value = mode
                prefs.preferences.edit().putString("app_proxy_mode", mode.name).apply()
            }
            // The Boolean kinds differ only in the preference key that StringFormat.putBoolean
            // writes.
            2 -> { val b = p1 as Boolean; state.value = b; StringFormat.putBoolean(prefs.preferences, "system_proxy_enabled", b) }
            3 -> { val b = p1 as Boolean; state.value = b; StringFormat.putBoolean(prefs.preferences, "allow_bypass", b) }
            4 -> {
                // Pool settings: numeric fields are stored only when they parse as integers
                val draft = p1 as ConnectionPoolDraft
                state.value = draft
                val sp = prefs.preferences
                StringFormat.putBoolean(sp, "pool_enabled", draft.enabled)
                // Each numeric field is written by its own edit and apply, and only if it parses.
                // For example, maxTotal "64" stores 64, while "6x" leaves the previously stored
                // value in place even though state already holds the draft.
                draft.maxTotal.toIntOrNull()?.let { sp.edit().putInt("pool_max_total", it).apply() }
                draft.maxPerEndpoint.toIntOrNull()?.let { sp.edit().putInt("pool_max_per_endpoint", it).apply() }
                draft.maxStreams.toIntOrNull()?.let { sp.edit().putInt("pool_max_streams", it).apply() }
                draft.idleTimeoutSeconds.toIntOrNull()?.let { sp.edit().putInt("pool_idle_timeout_seconds", it).apply() }
            }
            5 -> { val b = p1 as Boolean; state.value = b; StringFormat.putBoolean(prefs.preferences, "notification_shows_traffic", b) }
            6 -> { val b = p1 as Boolean; state.value = b; StringFormat.putBoolean(prefs.preferences, "notification_shows_policy", b) }
            7 -> { val b = p1 as Boolean; state.value = b; StringFormat.putBoolean(prefs.preferences, "notification_shows_errors", b) }
            8 -> { val b = p1 as Boolean; state.value = b; StringFormat.putBoolean(prefs.preferences, "notify_mass_connection_failure", b) }
            9 -> { val b = p1 as Boolean; state.value = b; StringFormat.putBoolean(prefs.preferences, "notify_service_unavailable", b) }
            10 -> { val b = p1 as Boolean; state.value = b; StringFormat.putBoolean(prefs.preferences, "notify_traffic_surge", b) }
            11 -> { val b = p1 as Boolean; state.value = b; StringFormat.putBoolean(prefs.preferences, "notify_config_update_failed", b) }
            12 -> { val b = p1 as Boolean; state.value = b; StringFormat.putBoolean(prefs.preferences, "notify_policy_group_switch", b) }
            13 -> { val b = p1 as Boolean; state.value = b; StringFormat.putBoolean(prefs.preferences, "notify_network_changed", b) }
            14 -> { val b = p1 as Boolean; state.value = b; StringFormat.putBoolean(prefs.preferences, "notify_exit_ip_changed", b) }
            else -> { val b = p1 as Boolean; state.value = b; StringFormat.putBoolean(prefs.preferences, "notify_tailscale_events", b) }
        }
    }
}
