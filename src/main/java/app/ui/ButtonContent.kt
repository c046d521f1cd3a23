/*
 * Supplies one fixed piece of text per instance, chosen by the integer kind given at construction.
 * Calling invoke with a composer and flags first tests whether drawing may be bypassed. If it is
 * not bypassed, kinds 0 to 25 each pass one string resource through g_2.c into v5_2.b, most of
 * them with the same default argument set. Any other kind passes three wifi step strings to
 * WifiScreens.BodyText, with separators between them. No field changes after construction, so
 * every caller can share the companion's ready-made instances.
 */
package app.ui

import app.ui3.SettingsComponents
import app.ui3.WifiScreens
import com.calreza.chute.R
import update.g_2
import di.f_2
import app.ui3.m0
import n1.d0_2
import n1.n_2
import r0.a1_2
import r0.v5_2
import r0.y0_2
import t2.k_2
import u0.p_2

/**
 * Each instance is fixed to one kind and invoke never checks its range. Kinds 0 to 25 pick a
 * single text, and every other value, negative ones included, falls to the wifi steps branch.
 */
class ButtonContent(val kind: Int) : f_2<Any, p_2, Int, Unit> {
    /**
     * The scope argument is never read. Only flags and composer affect the output, and composer is
     * passed into every call that draws.
     */
    override fun invoke(scope: Any, composer: p_2, flags: Int) {
        // Each branch draws its label unless nothing changed and the composer may skip the group.
        when (kind) {
            // flags and 17 keeps only the bits worth 1 and 16, so drawing is bypassed only when
            // that result is exactly 16 and composer.C() returns true. For example, flags 16 or 48
            // give 16 and leave the decision to C(), while flags 0, 1 or 17 give 0, 1 or 17 and
            // always draw.
            0 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.cp_web_console_copy, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            1 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.cp_web_console_open, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            // Kinds 2, 4, 6 and 8 all show set_cancel with identical arguments, so editing one of
            // these branches changes only that kind, not its look-alikes.
            2 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.set_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            3 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.cp_purge, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            4 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.set_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            5 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.set_save, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            6 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.set_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            7 -> if (flags and 17 != 16 || !composer.C()) {
                // Unlike the plain kinds, this passes a third argument read through
                // composer.j(a1_2.a) and a last argument of 131066 instead of 131070. The cast to
                // y0_2 throws if j returns another type.
                v5_2.b(
                    g_2.c(R.string.lic_revoke_license, composer),
                    null, (composer.j(a1_2.a) as y0_2).w, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer, 0, 0, 131066
                )
            } else composer.T()

            8 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.set_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            9 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.set_close, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            10 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.lic_purchase_license, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            11 -> if (flags and 17 != 16 || !composer.C()) {
                // Kind 11 passes n_2.d_2 and k_2.f in the third and fifth slots. Its trailing ints
                // are 196992 first and 131034 last, where the plain kinds pass 0 and 131070.
                v5_2.b(
                    g_2.c(R.string.bio_retry, composer),
                    null, n_2.d_2, 0L, k_2.f, null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer, 196992, 0, 131034
                )
            } else composer.T()

            12 -> if (flags and 17 != 16 || !composer.C()) {
                // Kind 12 adds m0.b(13) in the fourth slot on top of kind 11's arguments. Its
                // trailing ints, 200064 and 131026, also differ from kind 11's.
                v5_2.b(
                    g_2.c(R.string.main_sessions, composer),
                    null, n_2.d_2, m0.b(13), k_2.f, null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer, 200064, 0, 131026
                )
            } else composer.T()

            13 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.main_download, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            14 -> if (flags and 17 != 16 || !composer.C()) {
                // Kinds 14, 18, 21 and 25 share main_cancel, and kinds 15, 16 and 23 share
                // main_close, each with the plain argument set.
                v5_2.b(
                    g_2.c(R.string.main_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            15 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.main_close, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            16 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.main_close, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            17 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.main_stop, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            18 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.main_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            19 -> if (flags and 17 != 16 || !composer.C()) {
                // Kind 19 passes d0_2.e of a fixed literal in the third slot, with trailing ints
                // 384 and 131066.
                v5_2.b(
                    g_2.c(R.string.cfg_error_view_errors, composer),
                    null, d0_2.e(4289930782L), 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer, 384, 0, 131066
                )
            } else composer.T()

            20 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.main_save, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            21 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.main_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            22 -> if (flags and 17 != 16 || !composer.C()) {
                // Kinds 10 and 22 show the same lic_purchase_license text with identical
                // arguments.
                v5_2.b(
                    g_2.c(R.string.lic_purchase_license, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            23 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.main_close, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            24 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.main_import, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            25 -> if (flags and 17 != 16 || !composer.C()) {
                v5_2.b(
                    g_2.c(R.string.main_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                )
            } else composer.T()

            else -> if (flags and 17 != 16 || !composer.C()) {
                // Reached for any kind outside 0 to 25. wifi_step_1 to wifi_step_3 are passed in
                // that order, each call with 0 as its last argument.
                WifiScreens.BodyText(
                    g_2.c(R.string.wifi_step_1, composer), composer, 0)
                // A separator sits only between two steps, so there are two separators and none
                // after the final step.
                SettingsComponents.Separator(0, composer)
                WifiScreens.BodyText(
                    g_2.c(R.string.wifi_step_2, composer), composer, 0)
                SettingsComponents.Separator(0, composer)
                WifiScreens.BodyText(
                    g_2.c(R.string.wifi_step_3, composer), composer, 0)
            } else composer.T()
        }
    }

    /**
     * Holds one shared instance per kind from 0 to 26. The class stores nothing but kind, so
     * reusing these objects across callers carries no per-call state.
     */
    companion object {
        @JvmField val copyWebConsole = ButtonContent(0)
        @JvmField val openWebConsole = ButtonContent(1)
        @JvmField val cancelSettings = ButtonContent(2)
        @JvmField val purgeCache = ButtonContent(3)
        @JvmField val cancelSettingsEdit = ButtonContent(4)
        @JvmField val saveSettings = ButtonContent(5)
        @JvmField val cancelSettingsSave = ButtonContent(6)
        @JvmField val revokeLicense = ButtonContent(7)
        @JvmField val cancelSettingsDialog = ButtonContent(8)
        @JvmField val closeSettings = ButtonContent(9)
        @JvmField val purchaseLicense = ButtonContent(10)
        @JvmField val retryBiometric = ButtonContent(11)
        @JvmField val showSessions = ButtonContent(12)
        @JvmField val downloadMain = ButtonContent(13)
        @JvmField val cancelMainDialog = ButtonContent(14)
        @JvmField val closeMainDialog = ButtonContent(15)
        @JvmField val closeMainPanel = ButtonContent(16)
        @JvmField val stopMain = ButtonContent(17)
        @JvmField val cancelMainSheet = ButtonContent(18)
        @JvmField val viewErrors = ButtonContent(19)
        @JvmField val saveMain = ButtonContent(20)
        @JvmField val cancelMainPanelAlt = ButtonContent(21)
        @JvmField val purchaseLicenseAlt = ButtonContent(22)
        @JvmField val closeMainFooter = ButtonContent(23)
        @JvmField val importMain = ButtonContent(24)
        @JvmField val cancelMainFooter = ButtonContent(25)
        /**
         * 26 has no branch of its own and reaches the else case, and any other unmatched value
         * would produce the same steps.
         */
        @JvmField val wifiSetupSteps = ButtonContent(26)
    }
}
