/*
 * Draws one of two settings groups, chosen by classId. Group 0 has the language selector, the
 * settings-snapshot binding and the onboarding entry; any other value gives battery optimization,
 * always-on VPN and the start-on-boot switch. Every handler block follows the same pattern:
 * composer.N() is read, and if it equals the sentinel u0.l_2.a or the key check through composer.f
 * or composer.h reports a change, a new handler is built and passed to composer.k0. composer.Z and
 * composer.p(false) bracket each block. classId also fixes what pendingState must hold: a
 * SettingsSnapshot for 0 and a Boolean otherwise.
 */
package app.ui

import app.language.LocaleSettings
import app.ui3.SettingsComponents
import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import config.SettingsSnapshot
import config.SettingsStore

/**
 * Content of the settings groups: language, onboarding, battery optimization, VPN and boot.
 */
class SettingsGroupContent2(
    val classId: Int,
    val viewModel: SettingsStore,
    val activity: AboutActivity,
    val startOnBootState: u0.v0_2,
    val pendingState: u0.v0_2
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(
        groupScope: Any?,
        composerArg: Any?,
        changedArg: Any?
    ): Any? {
        val empty = u0.l_2.a
        val composer = composerArg as u0.p_2
        val changedInt = (changedArg as Number).toInt()
        // Only 0 is matched explicitly; every other classId, not just 1, falls into the second
        // group.
        when (this.classId) {
            0 -> {
                // composer.T() replaces the body only when bit 0x10 of changed is set, bit 0x01 is
                // clear and composer.C() returns true. For example, changed 16 passes the mask and
                // changed 17 does not.
                if ((changedInt and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    // App language selector
                    val languageTitle = dg.g_2.c(R.string.locale_language, composer)
                    val currentLang = LocaleSettings.getAppLanguage(activity)
                    // The tag "system" shows the system-default string, and a tag missing from
                    // supportedLanguages is shown as the raw tag.
                    val langDisplayName = if (currentLang == "system") {
                        activity.getString(R.string.locale_system_default)
                    } else {
                        LocaleSettings.supportedLanguages
                            .find { it.tag == currentLang }?.nativeName ?: currentLang
                    }
                    composer.Z(1029075673)
                    // The language handler is keyed on startOnBootState and built from it, so it
                    // is rebuilt only when composer.f reports a change to that state.
                    val languageStateChanged = composer.f(startOnBootState)
                    var onLanguageClick = composer.N()
                    if (languageStateChanged || onLanguageClick === empty) {
                        onLanguageClick = StateAction(startOnBootState, 7)
                        composer.k0(onLanguageClick)
                    }
                    composer.p(false)
                    SettingsComponents.NavigationItem(
                        languageTitle,
                        true,
                        true,
                        langDisplayName,
                        onLanguageClick as () -> Unit,
                        composer,
                        432,
                        0
                    )

                    // The snapshot is read on every run of this group. The handler below receives
                    // viewModel and pendingState but is rebuilt only when composer.h reports a
                    // change to viewModel.
                    val settings = pendingState.value as SettingsSnapshot
                    composer.Z(1029082994)
                    val storeChanged = composer.h(viewModel)
                    var onSettingsChange = composer.N()
                    if (storeChanged || onSettingsChange === empty) {
                        onSettingsChange = SettingsChangeHandler(viewModel, pendingState, 0)
                        composer.k0(onSettingsChange)
                    }
                    composer.p(false)
                    activity.bindSettings(settings, onSettingsChange as (SettingsSnapshot) -> Unit, composer, 0)

                    val onboardingTitle = dg.g_2.c(R.string.set_show_onboarding, composer)
                    composer.Z(1029092955)
                    val activityChanged = composer.h(activity)
                    var onOnboardingClick = composer.N()
                    if (activityChanged || onOnboardingClick === empty) {
                        // Each ActivityAction is built with the activity and a different integer
                        // per entry: 17 here, and 19 and 20 in the other group.
                        onOnboardingClick = ActivityAction(activity, 17)
                        composer.k0(onOnboardingClick)
                    }
                    composer.p(false)
                    SettingsComponents.NavigationItem(
                        onboardingTitle,
                        true,
                        false,
                        null,
                        onOnboardingClick as () -> Unit,
                        composer,
                        48,
                        12
                    )
                }
            }
            else -> {
                if ((changedInt and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    // Battery optimization settings
                    val batteryTitle = dg.g_2.c(R.string.set_battery_optimization, composer)
                    composer.Z(1029240407)
                    val batteryActivityChanged = composer.h(activity)
                    var onBatteryClick = composer.N()
                    if (batteryActivityChanged || onBatteryClick === empty) {
                        onBatteryClick = ActivityAction(activity, 19)
                        composer.k0(onBatteryClick)
                    }
                    composer.p(false)
                    SettingsComponents.NavigationItem(
                        batteryTitle,
                        true,
                        true,
                        null,
                        onBatteryClick as () -> Unit,
                        composer,
                        432,
                        8
                    )

                    // Always-on VPN settings
                    val vpnTitle = dg.g_2.c(R.string.set_always_on_vpn, composer)
                    composer.Z(1029244635)
                    val vpnActivityChanged = composer.h(activity)
                    var onVpnClick = composer.N()
                    if (vpnActivityChanged || onVpnClick === empty) {
                        onVpnClick = ActivityAction(activity, 20)
                        composer.k0(onVpnClick)
                    }
                    composer.p(false)
                    SettingsComponents.NavigationItem(
                        vpnTitle,
                        true,
                        true,
                        null,
                        onVpnClick as () -> Unit,
                        composer,
                        432,
                        8
                    )

                    // Start on boot
                    val startOnBootTitle = dg.g_2.c(R.string.set_start_on_boot, composer)
                    // Checked needs both flags to be true, while enabled follows startOnBootState
                    // alone. For example, pendingState true with startOnBootState false gives an
                    // unchecked, disabled switch with the unavailable description.
                    val isChecked = (pendingState.value as Boolean) && (startOnBootState.value as Boolean)
                    val isEnabled = startOnBootState.value as Boolean
                    val description = if (startOnBootState.value as Boolean) {
                        a6.m_2.q(composer, 1842194473, R.string.set_start_on_boot_subtitle, composer, false)
                    } else {
                        a6.m_2.q(composer, 1842322534, R.string.set_start_on_boot_unavailable, composer, false)
                    }
                    composer.Z(1029267126)
                    // `or` does not short-circuit, so composer.h runs for both viewModel and
                    // activity on every pass.
                    val toggleKeysChanged = composer.h(viewModel) or composer.h(activity)
                    var onCheckedChange = composer.N()
                    if (toggleKeysChanged || onCheckedChange === empty) {
                        // The handler is given viewModel, activity and pendingState, yet it is
                        // rebuilt only when one of the first two keys changes.
                        onCheckedChange = SettingToggleHandler(viewModel, activity, pendingState, 2)
                        composer.k0(onCheckedChange)
                    }
                    composer.p(false)
                    SettingsComponents.SwitchItem(
                        0,
                        32,
                        onCheckedChange as (Boolean) -> Unit,
                        startOnBootTitle,
                        description,
                        composer,
                        isChecked,
                        isEnabled,
                        false
                    )
                }
            }
        }
        return Unit
    }
}
