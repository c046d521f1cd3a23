/*
 * Bundles two About-screen actions into one no-argument function object, and kind picks which one
 * runs. Kind 0 makes the app language follow the system. Any other kind stops the VPN and resets
 * the stored settings. Both branches write the passed MutableState before calling the locale or
 * VPN helpers, and both return Unit.
 */
package app.ui

import androidx.compose.runtime.MutableState
import app.chute.core.OutboundMode
import app.language.LocaleSettings
import app.callbacks2.VpnController
import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import config.SettingsStore
import app.ui2.NoticeType

class AboutAction(
    @JvmField val activity: AboutActivity,
    @JvmField val proxyState: MutableState<Any?>,
    @JvmField val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // The state is cast as a language tag here. When it already holds "system",
                // nothing is written and the locale is not reapplied, so a repeated tap does
                // nothing.
                if (proxyState.value as String? != "system") {
                    proxyState.value = "system"
                    LocaleSettings.setAppLanguage(activity, "system")
                }
                return Unit
            }
            else -> {
                proxyState.value = false
                VpnController.stopVpn(activity)
                val store = SettingsStore(activity)
                store.reset()
                // Outbound mode is written after reset(), so it ends as RULE whatever reset()
                // leaves behind.
                store.outboundMode = OutboundMode.RULE
                val message = activity.getString(R.string.set_vpn_configuration_reset)
                activity.showMessage(message, NoticeType.SUCCESS)
                return Unit
            }
        }
    }
}
