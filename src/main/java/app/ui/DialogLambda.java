/*
 * Supplies thirty shared content functions, told apart only by id. Each takes a composer and an
 * integer flags value and returns Unit. Twenty-two ids emit one line of text from a string
 * resource, four emit an icon with a content description, one emits r0.o3_2.a, and three emit
 * nothing. Every branch first tests the flags and may call T() on the composer instead of emitting
 * anything.
 */
package app.ui;

import com.calreza.chute.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DialogLambda implements Function2 {
    /**
     * Each constant is one shared instance, and only its id decides what invoke draws. Several
     * constants with different names produce identical output.
     */
    public static final DialogLambda ConfigUpdateIntervalDialog = new DialogLambda(0);
    public static final DialogLambda LargeRuleTableDialog2 = new DialogLambda(1);
    public static final DialogLambda PurchaseLicenseDialog2 = new DialogLambda(2);
    public static final DialogLambda ErrorViewDialog = new DialogLambda(3);
    public static final DialogLambda UnsavedChangesDialog = new DialogLambda(4);
    public static final DialogLambda DiscardEditsDialog = new DialogLambda(5);
    public static final DialogLambda UnsavedChangesDialog2 = new DialogLambda(6);
    public static final DialogLambda DiscardEditsDialog2 = new DialogLambda(7);
    public static final DialogLambda MakeLocalDialog = new DialogLambda(8);
    public static final DialogLambda MakeLocalMessageDialog = new DialogLambda(9);
    public static final DialogLambda AddRuleDialog = new DialogLambda(10);
    public static final DialogLambda SelectRuleTypeDialog = new DialogLambda(11);
    public static final DialogLambda TailscaleVerificationFailedDialog = new DialogLambda(12);
    public static final DialogLambda TailscaleActionFailedDialog = new DialogLambda(13);
    public static final DialogLambda BackButtonBar = new DialogLambda(14);
    public static final DialogLambda CaRegenerateTitleDialog = new DialogLambda(15);
    public static final DialogLambda CaRegenerateMessageDialog = new DialogLambda(16);
    public static final DialogLambda EmptyContent2 = new DialogLambda(17);
    public static final DialogLambda CaGeneratingDialog = new DialogLambda(18);
    public static final DialogLambda SnackbarContent = new DialogLambda(19);
    public static final DialogLambda EditorBackBar = new DialogLambda(20);
    public static final DialogLambda RunningConfigDialog2 = new DialogLambda(21);
    public static final DialogLambda RunningChangesApplyDialog2 = new DialogLambda(22);
    public static final DialogLambda UnsavedChangesDialog3 = new DialogLambda(23);
    public static final DialogLambda DiscardEditsDialog3 = new DialogLambda(24);
    public static final DialogLambda SettingsBackBar = new DialogLambda(25);
    public static final DialogLambda PurgeDnsConfirmDialog = new DialogLambda(26);
    public static final DialogLambda PurchaseLicenseDialog = new DialogLambda(27);
    public static final DialogLambda EmptyContent3 = new DialogLambda(28);
    public static final DialogLambda EmptyContent4 = new DialogLambda(29);
    /**
     * Fixed at construction. Ids 0 to 28 select their own branch, and 29 or any other value takes
     * the default branch, which emits nothing.
     */
    public final int id;

    public DialogLambda(int i) {
        this.id = i;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        // Every branch opens with the same guard: when (flags & 3) == 2 and composer.C() returns
        // true, only T() is called. For example, flags 6 gives 6 & 3 = 2, so C() decides; flags 1
        // gives 1, so content is emitted without consulting C().
        switch (this.id) {
            case 0:
                u0.p_2 composer = (u0.p_2) composerArg;
                int number = ((Number) changedArg).intValue();
                // Because && short-circuits, C() is evaluated only when the low two bits equal 2.
                if ((number & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    // The text comes from dg.g_2.c for this resource and the composer. The
                    // remaining arguments are the same fixed list in every text branch, so only
                    // the resource id differs between them.
                    r0.v5_2.b(dg.g_2.c(R.string.cfg_update_interval_label, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Renders cfg_large_rule_table_title.
            case 1:
                u0.p_2 composer2 = (u0.p_2) composerArg;
                int number2 = ((Number) changedArg).intValue();
                if ((number2 & 3) == 2 && composer2.C()) {
                    composer2.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.cfg_large_rule_table_title, composer2), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer2, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Same resource as id 27, so these two constants render identical text.
            case 2:
                u0.p_2 composer3 = (u0.p_2) composerArg;
                int number3 = ((Number) changedArg).intValue();
                if ((number3 & 3) == 2 && composer3.C()) {
                    composer3.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.lic_purchase_license, composer3), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer3, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Emits an icon rather than text: the warning icon, a content description from
            // cfg_error_view_errors, and a tint from field w of the value composer.j returns for
            // r0.a1_2.a.
            case 3:
                u0.p_2 composer4 = (u0.p_2) composerArg;
                int number4 = ((Number) changedArg).intValue();
                if ((number4 & 3) == 2 && composer4.C()) {
                    composer4.T();
                } else {
                    // The warning icon is built on first use and kept in its shared cache field.
                    s1.f_2 warningIcon = e9.j8_2.a;
                    // Builds the icon only when the field is null and stores it at the end, so
                    // later calls skip all of the path work below.
                    if (warningIcon == null) {
                        s1.e_2 builder = new s1.e_2("Filled.Warning", 24.0F, 24.0F, 24.0F, 24.0F, 0L, 0, false, 96);
                        int fillType = s1.g0_2.a;
                        n1.j0_2 fill = new n1.j0_2(n1.n_2.b);
                        dk.g2 path = new dk.g2();
                        // Three groups of path calls follow, each ending with b(). Changing their
                        // values or order changes the one cached icon that every later call
                        // shares.
                        path.f(1.0F, 21.0F);
                        path.c(22.0F);
                        path.d(12.0F, 2.0F);
                        path.d(1.0F, 21.0F);
                        path.b();
                        path.f(13.0F, 18.0F);
                        path.c(-2.0F);
                        path.k(-2.0F);
                        path.c(2.0F);
                        path.k(2.0F);
                        path.b();
                        path.f(13.0F, 14.0F);
                        path.c(-2.0F);
                        path.k(-4.0F);
                        path.c(2.0F);
                        path.k(4.0F);
                        path.b();
                        // The finished path is added to the builder together with the fill, and
                        // then builder.b() produces the icon.
                        s1.e_2.a(builder, path.a, fill);
                        warningIcon = builder.b();
                        // Written back to the shared static field so every later invocation of id
                        // 3 reuses this same instance.
                        e9.j8_2.a = warningIcon;
                    }
                    String stringRes = dg.g_2.c(R.string.cfg_error_view_errors, composer4);
                    r0.u1_2.b(warningIcon, stringRes, null, ((r0.y0_2) composer4.j(r0.a1_2.a)).w, composer4, 0, 4);
                }
                return Unit.INSTANCE;
            // Ids 4, 6 and 23 all render el_unsaved_changes. They are separate constants with the
            // same output.
            case 4:
                u0.p_2 composer5 = (u0.p_2) composerArg;
                int number5 = ((Number) changedArg).intValue();
                if ((number5 & 3) == 2 && composer5.C()) {
                    composer5.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.el_unsaved_changes, composer5), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer5, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Ids 5, 7 and 24 all render el_discard_edits_message.
            case 5:
                u0.p_2 composer6 = (u0.p_2) composerArg;
                int number6 = ((Number) changedArg).intValue();
                if ((number6 & 3) == 2 && composer6.C()) {
                    composer6.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.el_discard_edits_message, composer6), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer6, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Same output as id 4.
            case 6:
                u0.p_2 composer7 = (u0.p_2) composerArg;
                int number7 = ((Number) changedArg).intValue();
                if ((number7 & 3) == 2 && composer7.C()) {
                    composer7.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.el_unsaved_changes, composer7), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer7, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Same output as id 5.
            case 7:
                u0.p_2 composer8 = (u0.p_2) composerArg;
                int number8 = ((Number) changedArg).intValue();
                if ((number8 & 3) == 2 && composer8.C()) {
                    composer8.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.el_discard_edits_message, composer8), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer8, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Renders el_make_local. Id 9 renders the matching el_make_local_message resource.
            case 8:
                u0.p_2 composer9 = (u0.p_2) composerArg;
                int number9 = ((Number) changedArg).intValue();
                if ((number9 & 3) == 2 && composer9.C()) {
                    composer9.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.el_make_local, composer9), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer9, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Renders el_make_local_message.
            case 9:
                u0.p_2 composer10 = (u0.p_2) composerArg;
                int number10 = ((Number) changedArg).intValue();
                if ((number10 & 3) == 2 && composer10.C()) {
                    composer10.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.el_make_local_message, composer10), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer10, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Renders el_add_rule.
            case 10:
                u0.p_2 composer11 = (u0.p_2) composerArg;
                int number11 = ((Number) changedArg).intValue();
                if ((number11 & 3) == 2 && composer11.C()) {
                    composer11.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.el_add_rule, composer11), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer11, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Renders el_select_rule_type.
            case 11:
                u0.p_2 composer12 = (u0.p_2) composerArg;
                int number12 = ((Number) changedArg).intValue();
                if ((number12 & 3) == 2 && composer12.C()) {
                    composer12.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.el_select_rule_type, composer12), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer12, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Ids 12 and 13 differ only in their resource: ef_tailscale_verification_failed here,
            // ef_tailscale_action_failed there.
            case 12:
                u0.p_2 composer13 = (u0.p_2) composerArg;
                int number13 = ((Number) changedArg).intValue();
                if ((number13 & 3) == 2 && composer13.C()) {
                    composer13.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.ef_tailscale_verification_failed, composer13), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer13, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Renders ef_tailscale_action_failed.
            case 13:
                u0.p_2 composer14 = (u0.p_2) composerArg;
                int number14 = ((Number) changedArg).intValue();
                if ((number14 & 3) == 2 && composer14.C()) {
                    composer14.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.ef_tailscale_action_failed, composer14), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer14, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Ids 14, 20 and 25 draw the same icon from e9.n0.b(), tinted with field o. They
            // differ only in the content-description resource: el_back, editor_back and set_back.
            case 14:
                u0.p_2 composer15 = (u0.p_2) composerArg;
                int number15 = ((Number) changedArg).intValue();
                if ((number15 & 3) == 2 && composer15.C()) {
                    composer15.T();
                } else {
                    s1.f_2 backIcon = e9.n0.b();
                    String stringRes2 = dg.g_2.c(R.string.el_back, composer15);
                    r0.u1_2.b(backIcon, stringRes2, null, ((r0.y0_2) composer15.j(r0.a1_2.a)).o, composer15, 0, 4);
                }
                return Unit.INSTANCE;
            // Ids 15 and 16 render the title and message resources for CA regeneration.
            case 15:
                u0.p_2 composer16 = (u0.p_2) composerArg;
                int number16 = ((Number) changedArg).intValue();
                if ((number16 & 3) == 2 && composer16.C()) {
                    composer16.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.ef_ca_regenerate_title, composer16), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer16, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Renders ef_ca_regenerate_message.
            case 16:
                u0.p_2 composer17 = (u0.p_2) composerArg;
                int number17 = ((Number) changedArg).intValue();
                if ((number17 & 3) == 2 && composer17.C()) {
                    composer17.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.ef_ca_regenerate_message, composer17), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer17, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // This branch has no else, so when the guard fails nothing is emitted and the id
            // renders empty content. Id 28 and the default branch behave the same way.
            case 17:
                u0.p_2 composer18 = (u0.p_2) composerArg;
                int number18 = ((Number) changedArg).intValue();
                if ((number18 & 3) == 2 && composer18.C()) {
                    composer18.T();
                }
                return Unit.INSTANCE;
            // Renders ef_ca_generating.
            case 18:
                u0.p_2 composer19 = (u0.p_2) composerArg;
                int number19 = ((Number) changedArg).intValue();
                if ((number19 & 3) == 2 && composer19.C()) {
                    composer19.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.ef_ca_generating, composer19), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer19, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Emits r0.o3_2.a with null, zeros, the composer and 31. No string resource is read
            // here, unlike the text branches.
            case 19:
                u0.p_2 composer20 = (u0.p_2) composerArg;
                int number20 = ((Number) changedArg).intValue();
                if ((number20 & 3) == 2 && composer20.C()) {
                    composer20.T();
                } else {
                    r0.o3_2.a(null, 0L, 0.0F, 0L, 0, composer20, 0, 31);
                }
                return Unit.INSTANCE;
            // Same icon and tint as id 14, with the description taken from editor_back.
            case 20:
                u0.p_2 composer21 = (u0.p_2) composerArg;
                int number21 = ((Number) changedArg).intValue();
                if ((number21 & 3) == 2 && composer21.C()) {
                    composer21.T();
                } else {
                    s1.f_2 backIcon2 = e9.n0.b();
                    String stringRes3 = dg.g_2.c(R.string.editor_back, composer21);
                    r0.u1_2.b(backIcon2, stringRes3, null, ((r0.y0_2) composer21.j(r0.a1_2.a)).o, composer21, 0, 4);
                }
                return Unit.INSTANCE;
            // Ids 21 and 22 render el_configuration_is_running and el_running_changes_apply.
            case 21:
                u0.p_2 composer22 = (u0.p_2) composerArg;
                int number22 = ((Number) changedArg).intValue();
                if ((number22 & 3) == 2 && composer22.C()) {
                    composer22.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.el_configuration_is_running, composer22), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer22, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 22:
                u0.p_2 composer23 = (u0.p_2) composerArg;
                int number23 = ((Number) changedArg).intValue();
                if ((number23 & 3) == 2 && composer23.C()) {
                    composer23.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.el_running_changes_apply, composer23), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer23, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Same output as ids 4 and 6.
            case 23:
                u0.p_2 composer24 = (u0.p_2) composerArg;
                int number24 = ((Number) changedArg).intValue();
                if ((number24 & 3) == 2 && composer24.C()) {
                    composer24.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.el_unsaved_changes, composer24), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer24, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Same output as ids 5 and 7.
            case 24:
                u0.p_2 composer25 = (u0.p_2) composerArg;
                int number25 = ((Number) changedArg).intValue();
                if ((number25 & 3) == 2 && composer25.C()) {
                    composer25.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.el_discard_edits_message, composer25), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer25, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Same icon and tint as id 14, with the description taken from set_back.
            case 25:
                u0.p_2 composer26 = (u0.p_2) composerArg;
                int number26 = ((Number) changedArg).intValue();
                if ((number26 & 3) == 2 && composer26.C()) {
                    composer26.T();
                } else {
                    s1.f_2 backIcon3 = e9.n0.b();
                    String stringRes4 = dg.g_2.c(R.string.set_back, composer26);
                    r0.u1_2.b(backIcon3, stringRes4, null, ((r0.y0_2) composer26.j(r0.a1_2.a)).o, composer26, 0, 4);
                }
                return Unit.INSTANCE;
            // Renders cp_purge_dns_confirm.
            case 26:
                u0.p_2 composer27 = (u0.p_2) composerArg;
                int number27 = ((Number) changedArg).intValue();
                if ((number27 & 3) == 2 && composer27.C()) {
                    composer27.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.cp_purge_dns_confirm, composer27), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer27, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Same resource as id 2.
            case 27:
                u0.p_2 composer28 = (u0.p_2) composerArg;
                int number28 = ((Number) changedArg).intValue();
                if ((number28 & 3) == 2 && composer28.C()) {
                    composer28.T();
                } else {
                    r0.v5_2.b(dg.g_2.c(R.string.lic_purchase_license, composer28), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer28, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            // Emits nothing, like id 17.
            case 28:
                u0.p_2 composer29 = (u0.p_2) composerArg;
                int number29 = ((Number) changedArg).intValue();
                if ((number29 & 3) == 2 && composer29.C()) {
                    composer29.T();
                }
                return Unit.INSTANCE;
            // Reached by id 29 and by any id outside 0 to 28, and it emits nothing.
            default:
                u0.p_2 composer30 = (u0.p_2) composerArg;
                int number30 = ((Number) changedArg).intValue();
                if ((number30 & 3) == 2 && composer30.C()) {
                    composer30.T();
                }
                return Unit.INSTANCE;
        }
    }
}
