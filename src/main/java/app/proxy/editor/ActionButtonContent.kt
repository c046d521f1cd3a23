/*
 * Maps an index from 0 to 28 to one string resource and emits it as a label. invoke passes that
 * resource id with the composer to dg.g_2.c, then hands the result to v5_2.b along with the
 * composer and a fixed run of default arguments. The index is fixed at construction. The companion
 * object holds one shared instance per index, so callers choose a label by choosing an instance
 * instead of passing data. Several indices share a string, and any index outside 0 to 28 gets
 * R.string.el_cancel.
 */
package app.proxy.editor

import com.calreza.chute.R
import r0.v5_2

/**
 * The class holds nothing but index, so two instances with the same index always produce the same
 * label.
 */
class ActionButtonContent(val index: Int) : di.f_2 {

    /**
     * The three arguments arrive untyped, so the casts throw ClassCastException if scope is not
     * z.g1_2, composer is not u0.p_2, or changed is not a Number.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any {
        scope as z.g1_2
        composer as u0.p_2
        // Only bits 0 and 4 of changedFlags are tested. With changed = 16 the mask gives 16 and
        // skipping depends on composer.C(); with 17 or 0 the mask gives 17 or 0, and the label is
        // always emitted.
        val changedFlags = (changed as Number).toInt()
        // Nothing changed since the last composition: skip the label
        if ((changedFlags and 0x11) == 16 && composer.C()) {
            composer.T()
        } else {
            when (index) {
                // Most branches differ only in the resource id and end with 131070. Index 5 and
                // indices 11, 14 and 24 also change other arguments, and with them the final
                // integer.
                0 -> v5_2.b(dg.g_2.c(R.string.ef_ca_import_p12, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                1 -> v5_2.b(dg.g_2.c(R.string.ef_ca_install, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                2 -> v5_2.b(dg.g_2.c(R.string.ef_action_delete, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                3 -> v5_2.b(dg.g_2.c(R.string.ef_action_done, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                4 -> v5_2.b(dg.g_2.c(R.string.ef_action_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                // This is the only branch that fills the third argument, using field a of what
                // composer.j returns for r0.a1_2.a. Its final integer, 131066, is 131070 with the
                // 4 bit cleared.
                5 -> v5_2.b(dg.g_2.c(R.string.ef_cr_add_sub_rule, composer), null, (composer.j(r0.a1_2.a) as r0.y0_2).a, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131066)
                6 -> v5_2.b(dg.g_2.c(R.string.ef_cr_simple_rule, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                7 -> v5_2.b(dg.g_2.c(R.string.ef_cr_logical_rule_option, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                // This uses the same string as index 4, so cancelButton and cancelActionButton
                // render the same label.
                8 -> v5_2.b(dg.g_2.c(R.string.ef_action_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                9 -> v5_2.b(dg.g_2.c(R.string.el_ok, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                10 -> v5_2.b(dg.g_2.c(R.string.ef_policy_open_tailscale, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                // Indices 11, 14 and 24 pass t2.k_2.f as the fifth argument and 196608 right after
                // the composer. Their final integer, 131038, is 131070 minus 32.
                11 -> v5_2.b(dg.g_2.c(R.string.ef_action_add, composer), null, 0L, 0L, t2.k_2.f, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 196608, 0, 131038)
                12 -> v5_2.b(dg.g_2.c(R.string.ef_action_edit, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                // This duplicates index 2, so deleteButton and deleteRuleButton show the same
                // text; indices 9 and 25 likewise both use R.string.el_ok.
                13 -> v5_2.b(dg.g_2.c(R.string.ef_action_delete, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                14 -> v5_2.b(dg.g_2.c(R.string.ef_pg_add_policy, composer), null, 0L, 0L, t2.k_2.f, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 196608, 0, 131038)
                15 -> v5_2.b(dg.g_2.c(R.string.ef_action_up, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                16 -> v5_2.b(dg.g_2.c(R.string.ef_action_down, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                17 -> v5_2.b(dg.g_2.c(R.string.ef_action_remove, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                18 -> v5_2.b(dg.g_2.c(R.string.el_confirm, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                19 -> v5_2.b(dg.g_2.c(R.string.el_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                20 -> v5_2.b(dg.g_2.c(R.string.el_add, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                21 -> v5_2.b(dg.g_2.c(R.string.el_delete, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                // Indices 19, 22, 23 and 27 all resolve R.string.el_cancel, the same string the
                // else branch uses.
                22 -> v5_2.b(dg.g_2.c(R.string.el_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                23 -> v5_2.b(dg.g_2.c(R.string.el_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                24 -> v5_2.b(dg.g_2.c(R.string.el_done, composer), null, 0L, 0L, t2.k_2.f, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 196608, 0, 131038)
                25 -> v5_2.b(dg.g_2.c(R.string.el_ok, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                26 -> v5_2.b(dg.g_2.c(R.string.ef_tailscale_use_node, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                27 -> v5_2.b(dg.g_2.c(R.string.el_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                28 -> v5_2.b(dg.g_2.c(R.string.ef_tailscale_verify_anyway, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                else -> v5_2.b(dg.g_2.c(R.string.el_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
            }
        }
        // Every path returns oh.x_2.a, whether the label was skipped or emitted.
        return oh.x_2.a
    }

    /**
     * These are thirty instances for indices 0 to 29, each created once with the companion object
     * and reused wherever it is referenced.
     */
    companion object {
        val importP12Button = ActionButtonContent(0)
        val installButton = ActionButtonContent(1)
        val deleteButton = ActionButtonContent(2)
        val doneButton = ActionButtonContent(3)
        val cancelButton = ActionButtonContent(4)
        val addSubRuleButton = ActionButtonContent(5)
        val simpleRuleButton = ActionButtonContent(6)
        val logicalRuleOptionButton = ActionButtonContent(7)
        val cancelActionButton = ActionButtonContent(8)
        val okButton = ActionButtonContent(9)
        val openTailscaleButton = ActionButtonContent(10)
        val addActionButton = ActionButtonContent(11)
        val editButton = ActionButtonContent(12)
        val deleteRuleButton = ActionButtonContent(13)
        val addPolicyButton = ActionButtonContent(14)
        val moveUpButton = ActionButtonContent(15)
        val moveDownButton = ActionButtonContent(16)
        val removeButton = ActionButtonContent(17)
        val confirmButton = ActionButtonContent(18)
        val cancelDialogButton = ActionButtonContent(19)
        val addButton = ActionButtonContent(20)
        val deleteDialogButton = ActionButtonContent(21)
        val cancelDialogButton2 = ActionButtonContent(22)
        val cancelSecondaryButton = ActionButtonContent(23)
        val doneActionButton = ActionButtonContent(24)
        val okDialogButton = ActionButtonContent(25)
        val useNodeButton = ActionButtonContent(26)
        val cancelTertiaryButton = ActionButtonContent(27)
        val verifyAnywayButton = ActionButtonContent(28)
        /**
         * Index 29 has no branch of its own and falls to else, giving the same R.string.el_cancel
         * label as 19, 22, 23 and 27.
         */
        val defaultCancelButton = ActionButtonContent(29)
    }
}
