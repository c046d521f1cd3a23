/*
 * Wraps one private SharedPreferences file holding app, proxy and routing settings. Building a
 * store copies a legacy settings file once, and getters parse stored strings into enums with fixed
 * fallbacks. Local proxy credentials are created on first read, and the clear and reset methods
 * only remove keys so that the getters' defaults apply again.
 */
package config

import android.content.Context
import android.content.SharedPreferences
import app.chute.core.OutboundMode
import java.security.SecureRandom
import java.util.Random

class SettingsStore(context: Context) {
    val prefs: SharedPreferences

    // Returns the stored local proxy credentials, generating and saving them on first use
    val localProxyCredentials: Pair<String, String>
        get() {
            val existingUsername = prefs.getString("local_proxy_username", null)
            val existingPassword = prefs.getString("local_proxy_password", null)
            // Both values must be present; if either is missing, both are rewritten, with the
            // fixed username and a new password.
            if (existingUsername != null && existingPassword != null) {
                return Pair(existingUsername, existingPassword)
            }
            // Has 24 letters, lacking l and o, plus the 8 digits 2 to 9, for 32 symbols; 12 draws
            // give 32^12 = 2^60 possible passwords.
            val chars = "abcdefghijkmnpqrstuvwxyz23456789"
            val random: Random = SecureRandom()
            val password = (1..12).map { chars[random.nextInt(chars.length)] }.joinToString("")
            // apply writes to disk asynchronously, but later reads on this prefs object already
            // see the new values.
            prefs.edit()
                .putString("local_proxy_username", "chute")
                .putString("local_proxy_password", password)
                .apply()
            return Pair("chute", password)
        }

    val localProxyUsername: String
        get() = prefs.getString("local_proxy_username", null) ?: localProxyCredentials.first

    val localProxyPassword: String
        get() = prefs.getString("local_proxy_password", null) ?: localProxyCredentials.second

    val appProxyMode: AppListMode
        get() {
            val value = prefs.getString("app_proxy_mode", AppListMode.ALL_APPS.name)
            // With no stored key, the mode defaults to ALL_APPS.
            return AppListMode.valueOf(value ?: AppListMode.ALL_APPS.name)
        }

    val proxySelectedPackages: Set<String>
        get() = when (appProxyMode.ordinal) {
            0 -> emptySet()
            // Reads proxy_selected_packages first; when it is absent, the older selected_packages
            // set is used, and when that is absent too, the result is an empty set.
            1 -> prefs.getStringSet(
                "proxy_selected_packages",
                prefs.getStringSet("selected_packages", emptySet())
                    ?: emptySet()
            ) ?: prefs.getStringSet(
                "selected_packages",
                emptySet()
            ) ?: emptySet()

            2 -> prefs.getStringSet(
                "blacklist_selected_packages",
                emptySet()
            ) ?: emptySet()

            else -> throw NoWhenBranchMatchedException()
        }

    var outboundMode: OutboundMode
        get() {
            // Any missing or unrecognised name falls back to RULE instead of throwing.
            return runCatching {
                val mode = prefs.getString("outbound_mode", OutboundMode.RULE.name)
                OutboundMode.valueOf(mode ?: OutboundMode.RULE.name)
            }.getOrDefault(OutboundMode.RULE)
        }
        set(value) {
            prefs.edit().putString("outbound_mode", value.name).apply()
        }

    val selectedGlobalPolicyName: String
        get() = prefs.getString("selected_global_policy_name", "") ?: ""

    val selectedGlobalPolicyShownName: String
        get() = prefs.getString("selected_global_policy_shown_name", "") ?: ""

    /** The colour scheme the app's screens use. Unknown names fall back to SYSTEM. */
    var themeMode: ThemeMode
        get() = runCatching {
            ThemeMode.valueOf(prefs.getString("theme_mode", ThemeMode.SYSTEM.name) ?: ThemeMode.SYSTEM.name)
        }.getOrDefault(ThemeMode.SYSTEM)
        set(value) {
            prefs.edit().putString("theme_mode", value.name).apply()
        }

    val quickActionMode: QuickActionMode
        get() {
            return runCatching {
                // Uses the same fallback pattern as outboundMode, with VPN_TOGGLE as the default.
                val mode = prefs.getString("quick_action_mode", QuickActionMode.VPN_TOGGLE.name)
                QuickActionMode.valueOf(mode ?: QuickActionMode.VPN_TOGGLE.name)
            }.getOrDefault(QuickActionMode.VPN_TOGGLE)
        }

    init {
        val appContext = context.applicationContext
        // Built from the application context, so the store keeps no reference to the caller's
        // activity.
        prefs = appContext.getSharedPreferences("Chute_App_Settings", Context.MODE_PRIVATE)
        migrateLegacySettings(appContext)
    }

    private fun migrateLegacySettings(appContext: Context) {
        // The flag makes the copy happen at most once per install, even though every new
        // SettingsStore calls this method.
        if (prefs.getBoolean("migrated_from_legacy_settings", false)) {
            return
        }
        val legacyPrefs = appContext.getSharedPreferences("MN_App_Settings", Context.MODE_PRIVATE)
        // With nothing to copy, only the flag is written.
        if (legacyPrefs.all.isEmpty()) {
            prefs.edit().putBoolean("migrated_from_legacy_settings", true).apply()
            return
        }
        prefs.edit().apply {
            legacyPrefs.all.entries.forEach { entry ->
                val value = entry.value
                // Keys already in the new file win; legacy values only fill gaps, and value types
                // not listed below are skipped.
                if (!prefs.contains(entry.key)) {
                    when (value) {
                        is String -> putString(entry.key, value)
                        is Set<*> -> putStringSet(
                            entry.key,
                            value.filterIsInstance<String>().toSet()
                        )

                        is Int -> putInt(entry.key, value)
                        is Long -> putLong(
                            entry.key,
                            value
                        )

                        is Float -> putFloat(entry.key, value)
                        is Boolean -> putBoolean(entry.key, value)
                    }
                }
            }
            // The flag goes into the same editor as the copied values, so they are applied
            // together; the legacy file itself is not cleared.
            putBoolean("migrated_from_legacy_settings", true).apply()
        }
    }

    fun clearPolicySelections() {
        prefs.edit().apply {
            remove("selected_global_policy_name")
            remove("selected_global_policy_shown_name")
            // The prefix match is case-sensitive, so every key such as
            // selected_policy_group_index_0 or selected_policy_group_index_3 is removed.
            prefs.all.keys
                .filter { it.startsWith("selected_policy_group_index_", false) }
                .forEach { remove(it) }
            apply()
        }
    }

    /** The VPN and routing settings back to their defaults (service mode, app list, Wi-Fi and proxy switches, policies). */
    fun reset() {
        // For example, after a reset appProxyMode reads ALL_APPS again, while theme, outbound
        // mode, quick action and the proxy credentials keep their stored values.
        prefs.edit().apply {
            for (key in listOf(
                "proxy_service_mode", "app_proxy_mode", "proxy_selected_packages", "blacklist_selected_packages",
                "restrict_to_wifi", "system_proxy_enabled", "allow_bypass", "tunnel_left_on", "local_proxy_left_on",
            )) {
                remove(key)
            }
            apply()
        }
        // Runs as a second, separate edit after the listed keys have been removed.
        clearPolicySelections()
    }
}
