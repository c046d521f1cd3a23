/*
 * Emits one of two settings lists, picked by mode: 0 lists the locale choices, and any other value
 * lists diagnostic and reset actions. Each row gets an action object read back from composer.N().
 * That object is rebuilt and stored with k0 only when a checked input changed or the slot returned
 * the u0.l_2.a marker, so a repeated pass reuses the same object. Every row shares the activity
 * and selectedLocale. The locale rows compare selectedLocale.value against each tag to mark the
 * current choice.
 */
package app.ui5

import app.common.StateAction
import app.locale.SupportedLocales
import app.util2.SettingStructs
import com.CalreZa.KLNEKit.Tunnel.TunnelDispatchTask
import com.calreza.chute.AboutActivity
import com.calreza.chute.R

class SettingsGroupContent(
    val activity: AboutActivity,
    val selectedLocale: u0.v0_2,
    val mode: Int
) : ci.f_2 {
    override fun invoke(scope: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as u0.p_2
        val changed = (changedArg as Number).toInt()
        if (mode != 0) {
            // Only bits 0 and 4 are tested. A changed value of 0x10 or 0x12 gives 16 and, with
            // composer.C() true, takes the T() path; 0x11 gives 0x11 and draws the rows.
            if ((changed and 0x11) == 16 && composer.C()) {
                composer.T()
            } else {
                var activityRes = b9.r_2.b(R.string.set_remote_dashboard, composer)
                composer.Z(1029418234)
                // Each AboutAction row differs only in its code, 1 through 7 in display order, and
                // is rebuilt when composer.h(activity) reports a change.
                var activityChanged = composer.h(activity)
                var o = composer.N()
                if (activityChanged || o === u0.l_2.a) {
                    o = AboutAction(activity, 1)
                    composer.k0(o)
                }
                composer.p(false)
                SettingStructs.actionItem(activityRes, true, true, null, o as ci.a_2, composer, 0x1B0, 8)

                activityRes = b9.r_2.b(R.string.set_network_diagnosis, composer)
                composer.Z(1029426665)
                activityChanged = composer.h(activity)
                o = composer.N()
                if (activityChanged || o === u0.l_2.a) {
                    o = AboutAction(activity, 2)
                    composer.k0(o)
                }
                composer.p(false)
                SettingStructs.actionItem(activityRes, true, true, null, o as ci.a_2, composer, 0x1B0, 8)

                activityRes = b9.r_2.b(R.string.set_proxy_diagnosis, composer)
                composer.Z(1029431527)
                activityChanged = composer.h(activity)
                o = composer.N()
                if (activityChanged || o === u0.l_2.a) {
                    o = AboutAction(activity, 3)
                    composer.k0(o)
                }
                composer.p(false)
                SettingStructs.actionItem(activityRes, true, true, null, o as ci.a_2, composer, 0x1B0, 8)

                activityRes = b9.r_2.b(R.string.set_route_table, composer)
                composer.Z(1029436199)
                activityChanged = composer.h(activity)
                o = composer.N()
                if (activityChanged || o === u0.l_2.a) {
                    o = AboutAction(activity, 4)
                    composer.k0(o)
                }
                composer.p(false)
                SettingStructs.actionItem(activityRes, true, true, null, o as ci.a_2, composer, 0x1B0, 8)

                activityRes = b9.r_2.b(R.string.set_export_diagnostics, composer)
                composer.Z(1029441077)
                activityChanged = composer.h(activity)
                o = composer.N()
                if (activityChanged || o === u0.l_2.a) {
                    o = AboutAction(activity, 5)
                    composer.k0(o)
                }
                composer.p(false)
                SettingStructs.actionItem(activityRes, true, true, null, o as ci.a_2, composer, 0x1B0, 8)

                activityRes = b9.r_2.b(R.string.set_save_offline_diagnostic_bundle, composer)
                composer.Z(1029445791)
                activityChanged = composer.h(activity)
                o = composer.N()
                if (activityChanged || o === u0.l_2.a) {
                    o = AboutAction(activity, 6)
                    composer.k0(o)
                }
                composer.p(false)
                SettingStructs.actionItem(activityRes, true, true, null, o as ci.a_2, composer, 0x1B0, 8)

                activityRes = b9.r_2.b(R.string.set_reset_vpn_configuration, composer)
                composer.Z(1029450625)
                // This row checks no input. Its StateAction on selectedLocale with code 19 is
                // built only when the slot returns the marker. It also passes false as its second
                // argument and 0x61B0 where the other rows pass 0x1B0.
                o = composer.N()
                if (o === u0.l_2.a) {
                    o = StateAction(selectedLocale, 19)
                    composer.k0(o)
                }
                composer.p(false)
                SettingStructs.actionItem(activityRes, false, true, null, o as ci.a_2, composer, 0x61B0, 8)

                activityRes = b9.r_2.b(R.string.set_reset_configuration_selection, composer)
                composer.Z(1029455295)
                activityChanged = composer.h(activity)
                o = composer.N()
                if (activityChanged || o === u0.l_2.a) {
                    o = AboutAction(activity, 7)
                    composer.k0(o)
                }
                composer.p(false)
                // The last row also passes false as its third argument, and 0 with 14 instead of
                // 0x1B0 with 8.
                SettingStructs.actionItem(activityRes, false, false, null, o as ci.a_2, composer, 0, 14)
            }
        } else {
            if ((changed and 0x11) == 16 && composer.C()) {
                composer.T()
            } else {
                val activityRes = b9.r_2.b(R.string.locale_system_default, composer)
                // The system-default row counts as selected only when selectedLocale.value is
                // exactly "system"; a null value leaves it unselected.
                val selectedLocaleValue = (selectedLocale.value as String?) == "system"
                composer.Z(1358485400)
                val activityChanged = composer.h(activity)
                var o = composer.N()
                if (activityChanged || o === u0.l_2.a) {
                    o = AboutLocaleAction(activity, selectedLocale, 0)
                    composer.k0(o)
                }
                composer.p(false)
                activity.localeOption(activityRes, null, selectedLocaleValue, true, o as ci.a_2, composer, 0xC30)

                var i = 0
                for (option in SupportedLocales.all) {
                    val tag = option.tag
                    val label = option.label
                    val countryCode = option.countryCode

                    // Country codes outside these eight map to null, so that locale row gets no
                    // flag drawable.
                    val i1 = when (countryCode) {
                        "US" -> R.drawable.flag_us
                        "CN" -> R.drawable.flag_cn
                        "RU" -> R.drawable.flag_ru
                        "KR" -> R.drawable.flag_kr
                        "JP" -> R.drawable.flag_jp
                        "DE" -> R.drawable.flag_de
                        "TH" -> R.drawable.flag_th
                        "FR" -> R.drawable.flag_fr
                        else -> null
                    }

                    val equals = (selectedLocale.value as String?) == tag

                    // True for every option but the last. With five options, indices 0 to 3 give
                    // true and 4 gives false; the system-default row always passes true here.
                    val i3 = i != SupportedLocales.all.lastIndex
                    composer.Z(487612638)
                    // The TunnelDispatchTask for this option is rebuilt when composer.f(option) or
                    // composer.h(activity) reports a change. It carries code 15 along with the
                    // option, the activity and selectedLocale.
                    val optionChanged = composer.f(option) or composer.h(activity)
                    var oAlt = composer.N()
                    if (optionChanged || oAlt === u0.l_2.a) {
                        oAlt = TunnelDispatchTask(
                            option,
                            activity,
                            selectedLocale,
                            15
                        )
                        composer.k0(oAlt)
                    }
                    composer.p(false)
                    activity.localeOption(
                        label,
                        i1,
                        equals,
                        i3,
                        oAlt as ci.a_2,
                        composer,
                        0
                    )
                    // i tracks the option's position only for the last-row test above; with an
                    // empty list, only the system-default row is shown.
                    i++
                }
            }
        }
        return nh.x_2.a
    }
}
