/*
 * Runs on boot completion. It first copies the legacy preference file into the current settings,
 * once, and then starts the VPN, but only when start-on-boot is enabled and VPN consent already
 * exists.
 */
package com.calreza.chute

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.callbacks2.VpnController
import app.callbacks2.VpnReady

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, or a null intent, does nothing, not even the migration.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        val appContext = context.applicationContext
        val settings = appContext.getSharedPreferences("Chute_App_Settings", Context.MODE_PRIVATE)
        // The migrated flag makes the copy a one-time step; once it is true, the legacy file is
        // never read again.
        if (!settings.getBoolean("migrated_from_legacy_settings", false)) {
            // Copy the legacy settings once, keeping any value that is already set.
            val legacy = appContext.getSharedPreferences("MN_App_Settings", Context.MODE_PRIVATE)
            val legacyValues = legacy.all
            // With nothing to copy, only the flag is written.
            if (legacyValues.isEmpty()) {
                settings.edit().putBoolean("migrated_from_legacy_settings", true).apply()
            } else {
                val editor = settings.edit()
                for ((key, value) in legacyValues) {
                    if (settings.contains(key)) continue
                    // Values of any type not listed here are skipped without error.
                    when (value) {
                        is String -> {
                            editor.putString(key, value)
                        }
                        is Set<*> -> {
                            // Only String elements survive, so a set holding other types is stored
                            // with those elements dropped.
                            val strings = value.filterIsInstance<String>().toSet()
                            editor.putStringSet(key, strings)
                        }
                        is Int -> {
                            editor.putInt(key, value)
                        }
                        is Long -> {
                            editor.putLong(key, value)
                        }
                        is Float -> {
                            editor.putFloat(key, value)
                        }
                        is Boolean -> {
                            editor.putBoolean(key, value)
                        }
                    }
                }
                // The flag goes into the same editor as the copied values, so they are applied
                // together.
                editor.putBoolean("migrated_from_legacy_settings", true).apply()
            }
        }
        // The setting defaults to false, so a missing key means the VPN is not started.
        if (!settings.getBoolean("start_on_boot", false)) return
        val consent = VpnController.prepareConnection(context)
        // Any result other than VpnReady, such as consent still being needed, ends the receiver
        // without starting anything.
        if (consent != VpnReady) return
        VpnController.startVpn(context, false)
    }
}
