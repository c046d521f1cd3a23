/*
 * Applies one settings change, where kind picks which setting the incoming value updates. A proxy
 * mode change acts only when the mode differs from the state: it stores the mode under
 * proxy_service_mode and may launch a ModeChangeTask depending on the VPN status. Wi-Fi
 * restriction and start-on-boot update the state, save the flag and show a success notice. Any
 * other kind only opens a confirmation dialog whose BiometricSettingAction receives the choice and
 * the state.
 */
package app.ui5

import app.actions.BiometricSettingAction
import app.callbacks2.McpRunState
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import app.ui2.NoticeType
import app.dialogs.ConfirmDialog
import app.jobs.ModeChangeTask
import app.settings.AppSettings
import app.settings.ProxyMode
import com.calreza.chute.AboutActivity
import com.calreza.chute.R

class SettingsChangeHandler : ci.c_2 {
    // 0: proxy mode, 1: restrict to Wi-Fi, 2: start on boot, otherwise biometric verification.
    @JvmField val kind: Int
    @JvmField val activity: AboutActivity
    @JvmField val preferences: AppSettings
    @JvmField val state: u0.v0_2

    constructor(activity: AboutActivity, preferences: AppSettings, state: u0.v0_2) {
        // This constructor fixes kind at 3, which takes the else branch, so it always builds the
        // biometric confirmation handler.
        kind = 3
        this.activity = activity
        this.preferences = preferences
        this.state = state
    }

    constructor(preferences: AppSettings, activity: AboutActivity, state: u0.v0_2, kind: Int) {
        this.kind = kind
        this.preferences = preferences
        this.activity = activity
        this.state = state
    }

    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val mode = value as ProxyMode
                // The state is cast as nullable, so an unset state counts as a change and the mode
                // is saved.
                if ((state.value as ProxyMode?) != mode) {
                    state.value = mode
                    preferences.prefs.edit().putString("proxy_service_mode", mode.name).apply()
                    val status = VpnController.stateStore.state.value as VpnStatus
                    val runState = status.status
                    // A ModeChangeTask is launched only while the VPN is running, starting or
                    // paused by network. A stopped service only gets the saved preference.
                    if (runState == McpRunState.RUNNING ||
                        runState == McpRunState.STARTING ||
                        status.pausedByNetwork
                    ) {
                        mi.w_2.w(androidx.lifecycle.t0_2.g(activity), null, null, ModeChangeTask(activity, null, 18), 3)
                    }
                }
            }

            1 -> {
                val enabledValue = value as Boolean
                val enabled: Boolean = enabledValue
                // The state is set before the preference is written and before the notice appears,
                // and the notice text follows the new value.
                state.value = enabledValue
                vj.d.q(preferences.prefs, "restrict_to_wifi", enabled)
                val message: String = activity.getString(
                    if (enabled) R.string.set_restrict_to_wifi_enabled
                    else R.string.set_restrict_to_wifi_disabled
                )
                activity.showNotice(message, NoticeType.SUCCESS)
            }

            2 -> {
                val enabledValue = value as Boolean
                val enabled: Boolean = enabledValue
                state.value = enabledValue
                vj.d.q(preferences.prefs, "start_on_boot", enabled)
                val message: String = activity.getString(
                    if (enabled) R.string.set_start_on_boot_enabled
                    else R.string.set_start_on_boot_disabled
                )
                activity.showNotice(message, NoticeType.SUCCESS)
            }

            else -> {
                val enabled = value as Boolean
                val message: String = activity.getString(
                    if (enabled) R.string.set_bio_pass_verify_enable
                    else R.string.set_bio_pass_verify_disable
                )
                // Neither the state nor the preference is changed in this branch. Both are passed
                // to BiometricSettingAction.
                ConfirmDialog.show(
                    activity,
                    message,
                    null,
                    BiometricSettingAction(enabled, preferences, activity, state),
                )
            }
        }
        return nh.x_2.a
    }
}
