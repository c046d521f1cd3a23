/*
 * Turns a small integer into one button label. Each instance keeps an index, and when invoked as a
 * three-argument function it picks a string resource for that index, passes it through g_2.c with
 * the given composer, and hands the result to v5_2.b. Nearly every branch makes the same call and
 * differs only in the resource, while a few pass extra arguments. Instances hold no mutable state,
 * so the shared constants in the companion object can be reused by any number of callers. Indexes
 * 0 to 28 have their own branches, and anything else falls back to the cfg_cancel label.
 */
package app.ui

import com.calreza.chute.R
import update.g_2
import r0.a1_2
import r0.v5_2
import r0.y0_2
import t2.k_2
import u0.p_2
import z.g1_2

/** Label text for the app's dialog and action buttons, chosen by [index]. */
class ConfigButtonContent(
    val index: Int,
) : (g1_2, p_2, Int) -> Unit {
    /**
     * Makes at most one v5_2.b call per invocation: either the skip test returns early, or the
     * when on index picks exactly one branch. The scope argument is never read here.
     */
    override fun invoke(scope: g1_2, composer: p_2, changed: Int) {
        // Nothing changed and the composer may skip: leave the label as it is.
        if ((changed and 0x11) == 16 && composer.C()) {
            // The mask keeps only 0x10 and 0x01. A changed value of 16 or 18 therefore gives 16
            // and may skip, while 17 or 1 gives 17 or 1 and always draws the label. Even a
            // matching value draws it when composer.C() returns false.
            composer.T()
            return
        }
        // Branches are chosen by exact index with no range check. The else branch catches 29,
        // which is CANCEL_7's index, as well as negative or larger values, and shows the
        // cfg_cancel label.
        when (index) {
            // In the typical branch only the first argument varies. The other slots are null, 0 or
            // false, the composer is passed through, and the trailing integers are 0, 0 and
            // 131070.
            0 ->
                v5_2.b(
                    g_2.c(R.string.set_save, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            1 ->
                v5_2.b(
                    g_2.c(R.string.set_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            2 ->
                v5_2.b(
                    g_2.c(R.string.set_close, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            3 ->
                v5_2.b(
                    g_2.c(R.string.set_reset_vpn_configuration_confirm, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            // Shares set_cancel with index 1. Both differ from the cfg_cancel label used by
            // indexes 8, 11, 20 and 23 and by the else branch.
            4 ->
                v5_2.b(
                    g_2.c(R.string.set_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            5 ->
                v5_2.b(
                    g_2.c(R.string.applist_reload, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            6 ->
                v5_2.b(
                    g_2.c(R.string.applist_retry, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            7 ->
                v5_2.b(
                    g_2.c(R.string.cfg_download, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            8 ->
                v5_2.b(
                    g_2.c(R.string.cfg_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            9 ->
                v5_2.b(
                    g_2.c(R.string.cfg_structured, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            10 ->
                v5_2.b(
                    g_2.c(R.string.cfg_text, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            11 ->
                v5_2.b(
                    g_2.c(R.string.cfg_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            12 ->
                v5_2.b(
                    g_2.c(R.string.cfg_edit_structured, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            // This is the only branch that fills the fifth argument, with k_2.d. It also changes
            // the trailing integers to 196608, 0 and 131038, so it cannot be copied from the
            // common call.
            13 ->
                v5_2.b(
                    g_2.c(R.string.cfg_done, composer),
                    null, 0L, 0L, k_2.d, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 196608, 0, 131038,
                )
            14 ->
                v5_2.b(
                    g_2.c(R.string.cfg_edit_text, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            15 ->
                v5_2.b(
                    g_2.c(R.string.cfg_make_local, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            16 ->
                v5_2.b(
                    g_2.c(R.string.cfg_copy, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            // Reads composer.j(a1_2.a), casts it to y0_2 and passes its w field as the third
            // argument, with 131066 as the last integer. The cast throws if j returns some other
            // type. Indexes 22 and 24 repeat this shape.
            17 ->
                v5_2.b(
                    g_2.c(R.string.cfg_delete, composer),
                    null, (composer.j(a1_2.a) as y0_2).w, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer, 0, 0, 131066,
                )
            18 ->
                v5_2.b(
                    g_2.c(R.string.cfg_close, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            // Same call as index 16.
            19 ->
                v5_2.b(
                    g_2.c(R.string.cfg_copy, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            20 ->
                v5_2.b(
                    g_2.c(R.string.cfg_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            21 ->
                v5_2.b(
                    g_2.c(R.string.cfg_large_rule_table_continue, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            // Same resource and arguments as index 17, so a change to how the delete label is
            // drawn must be made in both branches.
            22 ->
                v5_2.b(
                    g_2.c(R.string.cfg_delete, composer),
                    null, (composer.j(a1_2.a) as y0_2).w, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer, 0, 0, 131066,
                )
            23 ->
                v5_2.b(
                    g_2.c(R.string.cfg_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            // Uses the same third argument and last integer as the delete branches, although its
            // resource is cfg_error_view_errors.
            24 ->
                v5_2.b(
                    g_2.c(R.string.cfg_error_view_errors, composer),
                    null, (composer.j(a1_2.a) as y0_2).w, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                    composer, 0, 0, 131066,
                )
            25 ->
                v5_2.b(
                    g_2.c(R.string.cfg_edit_text, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            // Indexes 18, 26 and 27 all show cfg_close with identical calls.
            26 ->
                v5_2.b(
                    g_2.c(R.string.cfg_close, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            27 ->
                v5_2.b(
                    g_2.c(R.string.cfg_close, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            28 ->
                v5_2.b(
                    g_2.c(R.string.cfg_subscribe, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
            else ->
                v5_2.b(
                    g_2.c(R.string.cfg_cancel, composer),
                    null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
                )
        }
    }

    companion object {
        @JvmField val SAVE: ConfigButtonContent = ConfigButtonContent(0)
        @JvmField val CANCEL: ConfigButtonContent = ConfigButtonContent(1)
        @JvmField val CLOSE: ConfigButtonContent = ConfigButtonContent(2)
        @JvmField val RESET_VPN_CONFIRM: ConfigButtonContent = ConfigButtonContent(3)
        @JvmField val CANCEL_2: ConfigButtonContent = ConfigButtonContent(4)
        @JvmField val RELOAD_APPS: ConfigButtonContent = ConfigButtonContent(5)
        @JvmField val RETRY_APPS: ConfigButtonContent = ConfigButtonContent(6)
        @JvmField val DOWNLOAD_CONFIG: ConfigButtonContent = ConfigButtonContent(7)
        @JvmField val CANCEL_3: ConfigButtonContent = ConfigButtonContent(8)
        @JvmField val STRUCTURED_CONFIG: ConfigButtonContent = ConfigButtonContent(9)
        @JvmField val TEXT_CONFIG: ConfigButtonContent = ConfigButtonContent(10)
        @JvmField val CANCEL_4: ConfigButtonContent = ConfigButtonContent(11)
        @JvmField val EDIT_STRUCTURED: ConfigButtonContent = ConfigButtonContent(12)
        @JvmField val DONE: ConfigButtonContent = ConfigButtonContent(13)
        @JvmField val EDIT_TEXT: ConfigButtonContent = ConfigButtonContent(14)
        @JvmField val MAKE_LOCAL: ConfigButtonContent = ConfigButtonContent(15)
        @JvmField val COPY: ConfigButtonContent = ConfigButtonContent(16)
        @JvmField val DELETE: ConfigButtonContent = ConfigButtonContent(17)
        @JvmField val CLOSE_2: ConfigButtonContent = ConfigButtonContent(18)
        @JvmField val COPY_2: ConfigButtonContent = ConfigButtonContent(19)
        @JvmField val CANCEL_5: ConfigButtonContent = ConfigButtonContent(20)
        @JvmField val LARGE_RULE_TABLE_CONTINUE: ConfigButtonContent = ConfigButtonContent(21)
        @JvmField val DELETE_2: ConfigButtonContent = ConfigButtonContent(22)
        @JvmField val CANCEL_6: ConfigButtonContent = ConfigButtonContent(23)
        @JvmField val VIEW_ERRORS: ConfigButtonContent = ConfigButtonContent(24)
        @JvmField val EDIT_TEXT_2: ConfigButtonContent = ConfigButtonContent(25)
        @JvmField val CLOSE_3: ConfigButtonContent = ConfigButtonContent(26)
        @JvmField val CLOSE_4: ConfigButtonContent = ConfigButtonContent(27)
        @JvmField val SUBSCRIBE: ConfigButtonContent = ConfigButtonContent(28)
        /**
         * Index 29 has no branch of its own and reaches the else case, which shows cfg_cancel.
         */
        @JvmField val CANCEL_7: ConfigButtonContent = ConfigButtonContent(29)
    }
}
