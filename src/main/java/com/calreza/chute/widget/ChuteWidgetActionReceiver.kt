/*
 * Handles the widget's button broadcasts. A toggle action starts or stops the VPN, depending on
 * the current status. A mode action checks the requested outbound mode, copies any legacy settings
 * once, stores the mode and passes it to the core engine. A group action cycles the policy group.
 * After any action, including an unknown one, all widgets are redrawn so they show the new state.
 */
package com.calreza.chute.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import app.callbacks2.VpnController
import app.callbacks2.VpnReady
import app.chute.core.ChuteCoreManager
import app.chute.core.OutboundMode

import app.widget.WidgetRenderer

class ChuteWidgetActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.calreza.chute.widget.TOGGLE" -> {
                val snapshot = VpnController.stateStore.value
                // Status ordinals 1 and 3 leave the service alone, 2 stops it, any other one starts it.
                when (snapshot.status.ordinal) {
                    1, 3 -> Unit
                    2 -> VpnController.stopVpn(context)
                    else -> {
                        // The service starts only when prepareConnection returns VpnReady;
                        // any other result leaves it stopped.
                        if (VpnController.prepareConnection(context) == VpnReady) {
                            VpnController.startVpn(context, false)
                        }
                    }
                }
            }
            "com.calreza.chute.widget.MODE" -> {
                // A missing extra, or a name that is not an OutboundMode constant, yields null
                // because valueOf throws and runCatching turns that into null. In that case
                // nothing is written.
                val mode = intent.getStringExtra("mode")?.let { raw ->
                    runCatching { OutboundMode.valueOf(raw) }.getOrNull()
                }
                if (mode != null) {
                    // Migrate any legacy settings, then write the new mode directly.
                    val appContext = context.applicationContext
                    val chutePrefs = appContext.getSharedPreferences(
                        "Chute_App_Settings",
                        Context.MODE_PRIVATE
                    )
                    // This flag makes the legacy copy run at most once. Every later mode change
                    // skips straight to storing the mode.
                    val migrated = chutePrefs.getBoolean("migrated_from_legacy_settings", false)
                    if (!migrated) {
                        val legacyPrefs = appContext.getSharedPreferences(
                            "MN_App_Settings",
                            Context.MODE_PRIVATE
                        )
                        // When there is nothing to copy, only the flag is set, so the legacy store
                        // is not checked again.
                        if (legacyPrefs.all.isEmpty()) {
                            chutePrefs.edit().putBoolean("migrated_from_legacy_settings", true).apply()
                        } else {
                            val editor = chutePrefs.edit()
                            for ((key, value) in legacyPrefs.all) {
                                // Keys already present in the new store keep their values; legacy
                                // entries never overwrite them.
                                if (chutePrefs.contains(key)) continue
                                // Only the standard preference types are copied. Values of any
                                // other type are dropped, and sets keep only their String
                                // elements.
                                when (value) {
                                    is String -> editor.putString(key, value)
                                    is Set<*> -> editor.putStringSet(
                                        key,
                                        value.filterIsInstance<String>().toSet()
                                    )
                                    is Int -> editor.putInt(key, value)
                                    is Long -> editor.putLong(key, value)
                                    is Float -> editor.putFloat(key, value)
                                    is Boolean -> editor.putBoolean(key, value)
                                    else -> Unit
                                }
                            }
                            // The flag goes into the same editor as the copied values, so all of
                            // them are applied in one commit.
                            editor.putBoolean("migrated_from_legacy_settings", true).apply()
                        }
                    }

                    // The mode is stored before the engine is told about it.
                    chutePrefs.edit().putString("outbound_mode", mode.name).apply()
                    ChuteCoreManager.applyOutboundMode(mode)
                }
            }
            "com.calreza.chute.widget.CYCLE_GROUP" -> {
                WidgetRenderer.cyclePolicyGroup(context)
            }
        }
        // This runs for every action, even when the mode was invalid or the service was left
        // alone, so every widget is refreshed.
        WidgetRenderer.updateAllWidgets(context)
    }
}
