/*
 * Handles several setting switches through one callback, with kind choosing the setting: proxy
 * mode, restrict to Wi-Fi, start on boot or biometric verification. Each branch casts the incoming
 * value, updates the shared state holder, persists the value under its preference key and shows a
 * confirmation. The biometric branch differs: it leaves state and preferences untouched and hands
 * them, with the chosen value, to the task passed to the authenticator.
 */
package app.ui

import app.biometric.BiometricAuthenticator
import app.vpn2.ChuteVpnController
import app.vpn2.ChuteVpnSnapshot
import app.vpn2.RunState
import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import config.ProxyMode
import config.SettingsStore
import spinner.MessageType

class SettingToggleHandler : (Any?) -> Any? {
    val kind: Int
    val prefs: SettingsStore
    val activity: AboutActivity
    val state: u0.v0_2

    constructor(prefs: SettingsStore, activity: AboutActivity, state: u0.v0_2, kind: Int) {
        this.kind = kind
        this.prefs = prefs
        this.activity = activity
        this.state = state
    }

    /**
     * Fixes kind 3, so invoke always takes the else branch for biometric verification.
     */
    constructor(activity: AboutActivity, prefs: SettingsStore, state: u0.v0_2) {
        this.kind = 3
        this.activity = activity
        this.prefs = prefs
        this.state = state
    }

    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val mode = value as ProxyMode
                // Reselecting the current mode does nothing, so no preference is written and no
                // restart is started; a new mode is stored by its enum name.
                if ((state.value as ProxyMode) != mode) {
                    state.value = mode
                    prefs.preferences.edit().putString("proxy_service_mode", mode.name).apply()
                    val snapshot = ChuteVpnController.monitor.state.value as ChuteVpnSnapshot
                    val runState = snapshot.runState
                    // A running or starting service picks up the new mode only after a restart
                    if (runState == RunState.RUNNING || runState == RunState.STARTING || snapshot.restarting) {
                        ni.w_2.w(androidx.lifecycle.q0_2.g(activity), null, null, ServiceRestartTask(activity, null, 0), 3)
                    }
                }
                return Unit
            }

            1 -> {
                val enabled = value as Boolean
                // The in-memory state changes before the preference write, then a success message
                // confirms the new value; kind 2 repeats this for start on boot.
                state.value = enabled
                a6.m_2.u(prefs.preferences, "restrict_to_wifi", enabled)
                val message = activity.getString(
                    if (enabled) R.string.set_restrict_to_wifi_enabled else R.string.set_restrict_to_wifi_disabled
                )
                activity.showMessage(message, MessageType.SUCCESS)
                return Unit
            }

            2 -> {
                val enabled = value as Boolean
                state.value = enabled
                a6.m_2.u(prefs.preferences, "start_on_boot", enabled)
                val message = activity.getString(
                    if (enabled) R.string.set_start_on_boot_enabled else R.string.set_start_on_boot_disabled
                )
                activity.showMessage(message, MessageType.SUCCESS)
                return Unit
            }

            else -> {
                // Only the chosen message depends on the value here; LocalQueryTask receives the
                // value, prefs, activity and state and is handed to the authenticator.
                val enabled = value as Boolean
                val message = activity.getString(
                    if (enabled) R.string.set_bio_pass_verify_enable else R.string.set_bio_pass_verify_disable
                )
                BiometricAuthenticator.authenticate(activity, message, null, LocalQueryTask(enabled, prefs, activity, state))
                return Unit
            }
        }
    }
}
