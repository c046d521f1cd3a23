/*
 * Supplies the body of a settings section card and picks one of two layouts by kind. Kind 0 draws
 * a system-default switch followed by one switch per supported language. Any other kind draws a
 * fixed column of diagnostic navigation rows. Each row's click callback is stored with
 * rememberedValue/updateRememberedValue inside its own replace group, and is rebuilt only when the
 * slot is still empty or, for most rows, when the composer reports a different activity instance.
 * Both layouts skip all work when the flags and composer show nothing changed, and
 * selectedLanguage is read here and also handed to several callbacks.
 */
package app.ui

import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import components.NavigationItem
import app.language.LocaleSettings
import layout.SectionCardScope
import resources.getStringRes
import runtime.Composer
import runtime.ComposerEmpty
import runtime.MutableState2

/**
 * Implements the three-argument content function so that one instance can be passed where a
 * section card expects its body; kind is fixed at construction and picks the layout on every call.
 */
class AboutSettingsContent(
    private val activity: AboutActivity,
    private val selectedLanguage: MutableState2<String>,
    private val kind: Int
) : Function3<SectionCardScope, Composer, Int, Unit> {
    override operator fun invoke(scope: SectionCardScope, composer: Composer, flags: Int) {
        // The composer returns this marker for a slot that has not been written yet, so comparing
        // against it by identity tells the first composition apart from later ones.
        val empty = ComposerEmpty.instance
        when (kind) {
            0/* language */ -> {
                // Nothing changed since the last composition: keep the previous content
                if ((flags and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val systemDefaultLabel = R.string.locale_system_default.getStringRes(composer)
                    // The literal "system" means the device locale is followed; the default switch
                    // is then on, and every language row is off unless some language tag also
                    // equals "system".
                    val isSystemDefault = selectedLanguage.value == "system"
                    composer.startReplaceGroup(1358485656)
                    val activityChanged = composer.changedInstance(activity)
                    var onSystemDefault = composer.rememberedValue()
                    // The callback is rebuilt only on first composition or when the activity
                    // instance changed, so recompositions with the same activity give
                    // startSwitchItem the very same object.
                    if (activityChanged || onSystemDefault === empty) {
                        onSystemDefault = AboutAction(activity, selectedLanguage, 0)
                        composer.updateRememberedValue(onSystemDefault)
                    }
                    // Closes the group that holds the remembered callback before the switch item
                    // is emitted outside it.
                    composer.end(false)
                    activity.startSwitchItem(systemDefaultLabel, null, isSystemDefault, true, onSystemDefault as () -> Unit, composer, 3120)
                    for ((index, language) in LocaleSettings.supportedLanguages.withIndex()) {
                        // Maps the country code to a flag drawable; a code outside the eight
                        // listed, for example "ES", yields null, and null is passed as the row's
                        // icon.
                        val flag = when (language.countryCode) {
                            "CN" -> R.drawable.flag_cn
                            "DE" -> R.drawable.flag_de
                            "FR" -> R.drawable.flag_fr
                            "JP" -> R.drawable.flag_jp
                            "KR" -> R.drawable.flag_kr
                            "RU" -> R.drawable.flag_ru
                            "TH" -> R.drawable.flag_th
                            "US" -> R.drawable.flag_us
                            else -> null
                        }
                        val isSelected = selectedLanguage.value == language.tag
                        // Every row but the last gets a divider: with three languages, indices 0
                        // and 1 show one, and index 2, which is lastIndex, does not.
                        val showDivider = index != LocaleSettings.supportedLanguages.lastIndex
                        // Every iteration opens a group with the same key, so each language's
                        // remembered callback sits in its own group, in list order.
                        composer.startReplaceGroup(487612894)
                        // The non-short-circuiting or evaluates both change checks on every pass,
                        // even when the language already differs; the callback is rebuilt if
                        // either the language or the activity changed.
                        val changed = composer.changed(language) or composer.changedInstance(activity)
                        var onSelect = composer.rememberedValue()
                        if (changed || onSelect === empty) {
                            onSelect = ActionRunner(language, activity, selectedLanguage, 0)
                            composer.updateRememberedValue(onSelect)
                        }
                        composer.end(false)
                        activity.startSwitchItem(language.nativeName, flag, isSelected, showDivider, onSelect as () -> Unit, composer, 0)
                    }
                }
            }

            else/* diagnostics */ -> {
                // This is the same skip test as in the language layout: the masked flags equal 16
                // and the composer allows skipping.
                if ((flags and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val remoteDashboardLabel = R.string.set_remote_dashboard.getStringRes(composer)
                    // Each diagnostics row repeats one pattern: load the label, open a replace
                    // group, reuse or rebuild the remembered callback, close the group, then emit
                    // the row. The integer given to ActivityAction runs from 1 to 7 down the list.
                    composer.startReplaceGroup(1029418490)
                    val remoteDashboardChanged = composer.changedInstance(activity)
                    var openRemoteDashboard = composer.rememberedValue()
                    if (remoteDashboardChanged || openRemoteDashboard === empty) {
                        openRemoteDashboard = ActivityAction(activity, 1)
                        composer.updateRememberedValue(openRemoteDashboard)
                    }
                    composer.end(false)
                    NavigationItem(remoteDashboardLabel, true, true, null, openRemoteDashboard as () -> Unit, composer, 432, 8)

                    val networkDiagnosisLabel = R.string.set_network_diagnosis.getStringRes(composer)
                    composer.startReplaceGroup(1029426921)
                    val networkDiagnosisChanged = composer.changedInstance(activity)
                    var openNetworkDiagnosis = composer.rememberedValue()
                    if (networkDiagnosisChanged || openNetworkDiagnosis === empty) {
                        openNetworkDiagnosis = ActivityAction(activity, 2)
                        composer.updateRememberedValue(openNetworkDiagnosis)
                    }
                    composer.end(false)
                    NavigationItem(networkDiagnosisLabel, true, true, null, openNetworkDiagnosis as () -> Unit, composer, 432, 8)

                    val proxyDiagnosisLabel = R.string.set_proxy_diagnosis.getStringRes(composer)
                    composer.startReplaceGroup(1029431783)
                    val proxyDiagnosisChanged = composer.changedInstance(activity)
                    var openProxyDiagnosis = composer.rememberedValue()
                    if (proxyDiagnosisChanged || openProxyDiagnosis === empty) {
                        openProxyDiagnosis = ActivityAction(activity, 3)
                        composer.updateRememberedValue(openProxyDiagnosis)
                    }
                    composer.end(false)
                    NavigationItem(proxyDiagnosisLabel, true, true, null, openProxyDiagnosis as () -> Unit, composer, 432, 8)

                    val routeTableLabel = R.string.set_route_table.getStringRes(composer)
                    composer.startReplaceGroup(1029436455)
                    val routeTableChanged = composer.changedInstance(activity)
                    var openRouteTable = composer.rememberedValue()
                    if (routeTableChanged || openRouteTable === empty) {
                        openRouteTable = ActivityAction(activity, 4)
                        composer.updateRememberedValue(openRouteTable)
                    }
                    composer.end(false)
                    NavigationItem(routeTableLabel, true, true, null, openRouteTable as () -> Unit, composer, 432, 8)

                    val exportDiagnosticsLabel = R.string.set_export_diagnostics.getStringRes(composer)
                    composer.startReplaceGroup(1029441333)
                    val exportDiagnosticsChanged = composer.changedInstance(activity)
                    var exportDiagnostics = composer.rememberedValue()
                    if (exportDiagnosticsChanged || exportDiagnostics === empty) {
                        exportDiagnostics = ActivityAction(activity, 5)
                        composer.updateRememberedValue(exportDiagnostics)
                    }
                    composer.end(false)
                    NavigationItem(exportDiagnosticsLabel, true, true, null, exportDiagnostics as () -> Unit, composer, 432, 8)

                    val offlineBundleLabel = R.string.set_save_offline_diagnostic_bundle.getStringRes(composer)
                    composer.startReplaceGroup(1029446047)
                    val offlineBundleChanged = composer.changedInstance(activity)
                    var saveOfflineBundle = composer.rememberedValue()
                    if (offlineBundleChanged || saveOfflineBundle === empty) {
                        saveOfflineBundle = ActivityAction(activity, 6)
                        composer.updateRememberedValue(saveOfflineBundle)
                    }
                    composer.end(false)
                    NavigationItem(offlineBundleLabel, true, true, null, saveOfflineBundle as () -> Unit, composer, 432, 8)

                    val resetVpnLabel = R.string.set_reset_vpn_configuration.getStringRes(composer)
                    composer.startReplaceGroup(1029450881)
                    var resetVpn = composer.rememberedValue()
                    // This slot has no activity change check, unlike the other rows, so its
                    // callback is built once on first composition and then kept.
                    if (resetVpn === empty) {
                        resetVpn = BooleanStateSetter(selectedLanguage, 6)
                        composer.updateRememberedValue(resetVpn)
                    }
                    composer.end(false)
                    NavigationItem(resetVpnLabel, false, true, null, resetVpn as () -> Unit, composer, 25008, 8)

                    val resetSelectionLabel = R.string.set_reset_configuration_selection.getStringRes(composer)
                    composer.startReplaceGroup(1029455551)
                    val resetSelectionChanged = composer.changedInstance(activity)
                    var resetSelection = composer.rememberedValue()
                    if (resetSelectionChanged || resetSelection === empty) {
                        resetSelection = ActivityAction(activity, 7)
                        composer.updateRememberedValue(resetSelection)
                    }
                    composer.end(false)
                    NavigationItem(resetSelectionLabel, false, false, null, resetSelection as () -> Unit, composer, 0, 14)
                }
            }
        }
    }
}
