/*
 * Draws the body of the VPN settings card as a composable lambda. It reads the captured
 * MutableStates during composition, so a change to any of them recomposes the card. It renders the
 * VPN mode and app proxy mode selectors, an app-list link unless all apps are proxied, a Wi-Fi
 * restriction switch and, only in SYSTEM_VPN mode, system-proxy and allow-bypass switches. Each
 * row's change callback lives in its own keyed replace group and is rebuilt only when the objects
 * it captures change.
 */
package app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import app.compose.MessageEvent
import app.configuration.SectionCardScope
import app.resources.AppSetting
import app.ui3.SettingsComponents
import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import config.AppProxyMode
import config.SettingsStore
import config.VpnMode

class SettingsGroupContent3(
    @JvmField val activity: AboutActivity,
    @JvmField val sheet: SettingsStore,
    @JvmField val vpnModeState: MutableState<VpnMode>,
    @JvmField val proxyAppsState: MutableState<AppProxyMode>,
    @JvmField val wifiOnlyState: MutableState<Boolean>,
    @JvmField val systemProxyState: MutableState<Boolean>,
    @JvmField val bypassState: MutableState<Boolean>,
) : (SectionCardScope, Composer, Int) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: SectionCardScope, composer: Composer, changed: Int) {
        // When the changed flags equal 16 under mask 0x11 and the composer allows skipping, the
        // body is skipped and the previous output is kept.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val vpnMode = vpnModeState.value
            // Caches the VPN-mode callback. The same remember pattern repeats for each row below.
            composer.startReplaceGroup(1029109260)
            // Non-short-circuit "or" makes both changedInstance calls run every time. Each call
            // records an instance in the composer, so skipping one would shift what later calls
            // compare against.
            val vpnModeChanged = composer.changedInstance(sheet) or composer.changedInstance(activity)
            var onVpnModeChange = composer.rememberedValue()
            // The callback is rebuilt on first composition (Composer.Empty) or when a captured
            // object changed.
            if (vpnModeChanged || onVpnModeChange === Composer.Empty) {
                onVpnModeChange = RuleFormRowAction(sheet, activity, vpnModeState, 0)
                composer.updateRememberedValue(onVpnModeChange)
            }
            composer.endReplaceGroup()
            activity.vpnModeSetting(vpnMode, onVpnModeChange as (Any?) -> Any?, composer, 0)

            val proxyMode = proxyAppsState.value
            composer.startReplaceGroup(1029126892)
            // This callback captures the settings store and a state but not the activity, so only
            // the store is checked.
            val proxyModeChanged = composer.changedInstance(sheet)
            var onProxyModeChange = composer.rememberedValue()
            if (proxyModeChanged || onProxyModeChange === Composer.Empty) {
                onProxyModeChange = CallbackAndroidClient(sheet, proxyAppsState, 1)
                composer.updateRememberedValue(onProxyModeChange)
            }
            composer.endReplaceGroup()
            activity.appProxyModeSetting(proxyMode, onProxyModeChange as (Any?) -> Any?, composer, 0)

            // This group is started and ended even when the row is hidden, which keeps the groups
            // that follow at stable positions.
            composer.startReplaceGroup(1029134670)
            // ALL_APPS hides the row. ONLY_SELECTED shows the proxied-applications title. Any
            // other mode shows the blacklisted-applications title.
            if (proxyAppsState.value != AppProxyMode.ALL_APPS) {
                val groupKey: Int
                val titleRes: Int
                if (proxyAppsState.value == AppProxyMode.ONLY_SELECTED) {
                    // Each title branch has its own group key, so switching between the two modes
                    // gives a distinct group.
                    groupKey = 1029139759
                    titleRes = R.string.set_proxied_applications
                } else {
                    groupKey = 1029141523
                    titleRes = R.string.set_blacklisted_applications
                }
                val title = MessageEvent.groupedString(composer, groupKey, titleRes, composer, false)
                composer.startReplaceGroup(1029147409)
                // This callback captures only the activity, so only a new activity instance
                // rebuilds it.
                val activityChanged = composer.changedInstance(activity)
                var onOpenApps = composer.rememberedValue()
                if (activityChanged || onOpenApps === Composer.Empty) {
                    onOpenApps = ConfigurationImportViewModel(activity, 18)
                    composer.updateRememberedValue(onOpenApps)
                }
                composer.endReplaceGroup()
                SettingsComponents.navigationItem(title, true, true, null, onOpenApps as () -> Any?, composer, 432, 8)
            }
            composer.endReplaceGroup()

            val wifiTitle = AppSetting.string(R.string.set_restrict_to_wifi, composer)
            val restrictToWifi = wifiOnlyState.value
            val wifiSubtitle = AppSetting.string(R.string.set_restrict_to_wifi_subtitle, composer)
            val currentMode = vpnModeState.value
            // Recomputed on every composition and passed as the Wi-Fi switch's last argument.
            val isSystemVpn = currentMode == VpnMode.SYSTEM_VPN
            composer.startReplaceGroup(1029161442)
            val wifiChanged = composer.changedInstance(sheet) or composer.changedInstance(activity)
            var onWifiChange = composer.rememberedValue()
            if (wifiChanged || onWifiChange === Composer.Empty) {
                onWifiChange = RuleFormRowAction(sheet, activity, wifiOnlyState, 1)
                composer.updateRememberedValue(onWifiChange)
            }
            composer.endReplaceGroup()
            SettingsComponents.switchItem(
                0, 8, onWifiChange as (Any?) -> Any?, wifiTitle, wifiSubtitle, composer, restrictToWifi, false, isSystemVpn,
            )

            // Outside SYSTEM_VPN these two switches are not composed at all, and their remembered
            // callbacks are not read.
            if (vpnModeState.value == VpnMode.SYSTEM_VPN) {
                val systemProxyTitle = AppSetting.string(R.string.set_system_proxy, composer)
                val systemProxy = systemProxyState.value
                val systemProxySubtitle = AppSetting.string(R.string.set_system_proxy_subtitle, composer)
                composer.startReplaceGroup(1029200426)
                val systemProxyChanged = composer.changedInstance(sheet)
                var onSystemProxyChange = composer.rememberedValue()
                if (systemProxyChanged || onSystemProxyChange === Composer.Empty) {
                    onSystemProxyChange = CallbackAndroidClient(sheet, systemProxyState, 2)
                    composer.updateRememberedValue(onSystemProxyChange)
                }
                composer.endReplaceGroup()
                // Apart from their state, callback and texts, the two switches differ only in the
                // last argument: true here, false for the bypass switch.
                SettingsComponents.switchItem(
                    196608, 8, onSystemProxyChange as (Any?) -> Any?, systemProxyTitle, systemProxySubtitle,
                    composer, systemProxy, false, true,
                )

                val bypassTitle = AppSetting.string(R.string.set_allow_bypass, composer)
                val allowBypass = bypassState.value
                val bypassSubtitle = AppSetting.string(R.string.set_allow_bypass_subtitle, composer)
                composer.startReplaceGroup(1029221084)
                val bypassChanged = composer.changedInstance(sheet)
                var onBypassChange = composer.rememberedValue()
                if (bypassChanged || onBypassChange === Composer.Empty) {
                    onBypassChange = CallbackAndroidClient(sheet, bypassState, 3)
                    composer.updateRememberedValue(onBypassChange)
                }
                composer.endReplaceGroup()
                SettingsComponents.switchItem(
                    196608, 8, onBypassChange as (Any?) -> Any?, bypassTitle, bypassSubtitle,
                    composer, allowBypass, false, false,
                )
            }
        }
    }
}
