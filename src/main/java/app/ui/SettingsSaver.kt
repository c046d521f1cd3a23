/*
 * Applies one changed setting to a shared state and writes it to the SharedPreferences held by
 * SettingsStore, with the key chosen by kind. Enum modes are stored by name, booleans through
 * FormatUtils.putBoolean, and pool settings as one boolean plus up to four integers parsed from
 * strings. Each branch sets the state before writing, so the state changes even when a pool number
 * is not stored.
 */
package app.ui

import android.content.SharedPreferences
import pool.PoolSettings
import settings.AppProxyMode
import settings.QuickActionMode
import config.SettingsStore
import app.background.FormatUtils

/**
 * Puts a changed setting into its state and stores it in the preferences; [kind] selects the setting.
 */
class SettingsSaver(val prefs: SettingsStore, val state: u0.v0_2, val kind: Int) : (Any?) -> Any? {

    constructor(prefs: SettingsStore, state: u0.v0_2, kind: Int, unused: Nothing? = null) : this(prefs, state, kind)

    /**
     * Kinds 0 to 14 map to the keys below; any other kind, negative ones included, saves the
     * tailscale events flag.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val mode = p1 as QuickActionMode
                state.value = mode
                // apply() commits the change to memory at once and writes to disk asynchronously,
                // so this returns before the value is on disk.
                prefs.preferences.edit().putString("quick_action_mode", mode.name).apply()
            }
            1 -> {
                val mode = p1 as AppProxyMode
                state.value = mode
                prefs.preferences.edit().putString("app_proxy_mode", mode.name).apply()
            }
            2 -> saveBoolean(p1, "system_proxy_enabled")
            3 -> saveBoolean(p1, "allow_bypass")
            4 -> {
                val updated = p1 as PoolSettings
                state.value = updated
                val preferences: SharedPreferences = prefs.preferences
                FormatUtils.putBoolean(preferences, "pool_enabled", updated.enabled)
                // Each number field is stored only when it parses as an Int, each with its own
                // edit. Example: maxTotal "20" stores 20, while "12a" or a value beyond Int range
                // gives null and leaves the old stored value.
                val maxTotal = updated.maxTotal.toIntOrNull()
                if (maxTotal != null) {
                    preferences.edit().putInt("pool_max_total", maxTotal).apply()
                }
                val maxPerEndpoint = updated.maxPerEndpoint.toIntOrNull()
                if (maxPerEndpoint != null) {
                    preferences.edit().putInt("pool_max_per_endpoint", maxPerEndpoint).apply()
                }
                val maxStreams = updated.maxStreams.toIntOrNull()
                if (maxStreams != null) {
                    preferences.edit().putInt("pool_max_streams", maxStreams).apply()
                }
                val idleTimeout = updated.idleTimeoutSeconds.toIntOrNull()
                if (idleTimeout != null) {
                    preferences.edit().putInt("pool_idle_timeout_seconds", idleTimeout).apply()
                }
            }
            5 -> saveBoolean(p1, "notification_shows_traffic")
            6 -> saveBoolean(p1, "notification_shows_policy")
            7 -> saveBoolean(p1, "notification_shows_errors")
            8 -> saveBoolean(p1, "notify_mass_connection_failure")
            9 -> saveBoolean(p1, "notify_service_unavailable")
            10 -> saveBoolean(p1, "notify_traffic_surge")
            11 -> saveBoolean(p1, "notify_config_update_failed")
            12 -> saveBoolean(p1, "notify_policy_group_switch")
            13 -> saveBoolean(p1, "notify_network_changed")
            14 -> saveBoolean(p1, "notify_exit_ip_changed")
            else -> saveBoolean(p1, "notify_tailscale_events")
        }
        return Unit
    }

    /**
     * The cast throws if the argument is not a Boolean; the state is set before the preference
     * write.
     */
    private fun saveBoolean(value: Any?, key: String) {
        val enabled = value as Boolean
        state.value = enabled
        FormatUtils.putBoolean(prefs.preferences, key, enabled)
    }
}
