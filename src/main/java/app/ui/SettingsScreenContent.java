/*
 * Holds thirty shared renderers, one per kind from 0 to 29, each drawing a single fixed element
 * when invoked with a composer and a flag. The static block creates each constant once when the
 * class loads. invoke switches on kind and runs the same skip check in every branch. It then draws
 * an icon with a label through r0.u1_2.b, a text label through r0.v5_2.b with a string whose
 * resource name starts with set_, applist_ or cfg_, one of two other elements, or nothing. No
 * field changes after construction, so one instance can serve any number of callers.
 */
package app.ui;

import app.ui3.ActionsIcon;
import app.ui3.BackIcon;
import app.ui3.SearchIcon;
import com.calreza.chute.R;
import di.Function2;
import oh.Unit;

/**
 * Equality is the default identity check, so two instances with the same kind draw the same output
 * but are not equal.
 */
public final class SettingsScreenContent implements Function2 {
    /**
     * Kinds 0, 5 and 11 (this, SetBackTopBarAlt and SetBackTopBarSecondary) draw the identical
     * set_back icon with identical arguments.
     */
    public static final SettingsScreenContent SetBackTopBar;
    public static final SettingsScreenContent ResetVpnMessage;
    public static final SettingsScreenContent SessionRetentionTitle;
    public static final SettingsScreenContent SessionsToKeepTitle;
    /**
     * Kinds 4, 6 and 14 (this, EmptyContentAlt and EmptyContentSecondary) run only the skip check
     * and draw nothing.
     */
    public static final SettingsScreenContent EmptyContent;
    public static final SettingsScreenContent SetBackTopBarAlt;
    public static final SettingsScreenContent EmptyContentAlt;
    public static final SettingsScreenContent WidgetGroupTitle;
    public static final SettingsScreenContent ResetVpnTitle;
    /**
     * Kind 9 calls LogRow.render(0, ...) instead of drawing a string label.
     */
    public static final SettingsScreenContent ScreenPlaceholder;
    /**
     * Kind 10 calls cg.g_2.a with PaletteDefaults.primaryKey.
     */
    public static final SettingsScreenContent IconButtonBar;
    public static final SettingsScreenContent SetBackTopBarSecondary;
    /**
     * Kind 12 is the one text label that passes t2.k_2.e and different trailing numbers.
     */
    public static final SettingsScreenContent AppListTitle;
    /**
     * Kind 13 uses the same icon and text as SetBackTopBar, but passes 0L where that one reads
     * field o through composer0.j(r0.a1_2.a), and 12 where it passes 4.
     */
    public static final SettingsScreenContent SetBackNavigationBar;
    public static final SettingsScreenContent EmptyContentSecondary;
    public static final SettingsScreenContent AppListSearchHint;
    public static final SettingsScreenContent AppListSearchBar;
    public static final SettingsScreenContent CfgBackTopBar;
    public static final SettingsScreenContent CfgActionsTopBar;
    public static final SettingsScreenContent CfgDownloadTitle;
    public static final SettingsScreenContent CfgUrlLabel;
    public static final SettingsScreenContent CfgEditTitle;
    public static final SettingsScreenContent CfgActionsTitle;
    public static final SettingsScreenContent CfgCopyTitle;
    public static final SettingsScreenContent CfgFileNameLabel;
    public static final SettingsScreenContent CfgDeleteTitle;
    public static final SettingsScreenContent CfgIllegalTitle;
    public static final SettingsScreenContent CfgRepositoryUrlLabel;
    public static final SettingsScreenContent CfgAddSubscriptionOption;
    /**
     * Kind 29 has no case of its own and is drawn by the default branch of invoke.
     */
    public static final SettingsScreenContent CfgSubscriptionUrlLabel;
    /**
     * Fixed at construction and read only by the switch in invoke. The public constructor accepts
     * any int, and any value above 28 or below 0 renders as the subscription URL label.
     */
    public final int kind;

    static {
        // Each constant gets a kind equal to its position in the field declarations, from 0 for
        // SetBackTopBar to 29 for CfgSubscriptionUrlLabel. Because the switch in invoke matches on
        // the number, changing a constant's kind changes what it draws.
        SettingsScreenContent screen7;
        SettingsScreenContent screen8;
        SettingsScreenContent screen9;
        SettingsScreenContent screen10;
        SettingsScreenContent screen11;
        SettingsScreenContent screen12;
        SettingsScreenContent screen13;
        SettingsScreenContent screen14;
        SettingsScreenContent screen15;
        SettingsScreenContent screen16;
        SettingsScreenContent screen17;
        SettingsScreenContent screen18;
        SettingsScreenContent screen19;
        SettingsScreenContent screen20;
        SettingsScreenContent screen21;
        SettingsScreenContent screen22;
        SettingsScreenContent screen23;
        SettingsScreenContent screen24;
        SettingsScreenContent screen25;
        SettingsScreenContent screen26;
        SettingsScreenContent screen27;
        SettingsScreenContent screen28;
        SettingsScreenContent screen29;
        SettingsScreenContent screen30;
        SettingsScreenContent screen31;
        SettingsScreenContent screen;
        SettingsScreenContent screen2;
        SettingsScreenContent screen3;
        SettingsScreenContent screen4;
        SettingsScreenContent screen5;
        // Example: SetBackTopBar gets kind 0, so invoke takes case 0 and draws BackIcon with the
        // set_back string.
        screen = new SettingsScreenContent(0);
        SetBackTopBar = screen;
        screen7 = new SettingsScreenContent(1);
        ResetVpnMessage = screen7;
        screen8 = new SettingsScreenContent(2);
        SessionRetentionTitle = screen8;
        screen9 = new SettingsScreenContent(3);
        SessionsToKeepTitle = screen9;
        screen10 = new SettingsScreenContent(4);
        EmptyContent = screen10;
        screen11 = new SettingsScreenContent(5);
        SetBackTopBarAlt = screen11;
        screen12 = new SettingsScreenContent(6);
        EmptyContentAlt = screen12;
        screen13 = new SettingsScreenContent(7);
        WidgetGroupTitle = screen13;
        screen14 = new SettingsScreenContent(8);
        ResetVpnTitle = screen14;
        screen15 = new SettingsScreenContent(9);
        ScreenPlaceholder = screen15;
        screen16 = new SettingsScreenContent(10);
        IconButtonBar = screen16;
        screen17 = new SettingsScreenContent(11);
        SetBackTopBarSecondary = screen17;
        screen18 = new SettingsScreenContent(12);
        AppListTitle = screen18;
        screen19 = new SettingsScreenContent(13);
        SetBackNavigationBar = screen19;
        screen20 = new SettingsScreenContent(14);
        EmptyContentSecondary = screen20;
        screen21 = new SettingsScreenContent(15);
        AppListSearchHint = screen21;
        screen22 = new SettingsScreenContent(16);
        AppListSearchBar = screen22;
        screen23 = new SettingsScreenContent(17);
        CfgBackTopBar = screen23;
        screen24 = new SettingsScreenContent(18);
        CfgActionsTopBar = screen24;
        screen25 = new SettingsScreenContent(19);
        CfgDownloadTitle = screen25;
        screen26 = new SettingsScreenContent(20);
        CfgUrlLabel = screen26;
        screen27 = new SettingsScreenContent(21);
        CfgEditTitle = screen27;
        screen28 = new SettingsScreenContent(22);
        CfgActionsTitle = screen28;
        screen29 = new SettingsScreenContent(23);
        CfgCopyTitle = screen29;
        screen30 = new SettingsScreenContent(24);
        CfgFileNameLabel = screen30;
        screen31 = new SettingsScreenContent(25);
        CfgDeleteTitle = screen31;
        screen2 =  new SettingsScreenContent(26);
        CfgIllegalTitle = screen2;
        screen3 =  new SettingsScreenContent(27);
        CfgRepositoryUrlLabel = screen3;
        screen4 = new SettingsScreenContent(28);
        CfgAddSubscriptionOption = screen4;
        screen5 =  new SettingsScreenContent(29);
        CfgSubscriptionUrlLabel = screen5;
    }

    /**
     * An instance built here behaves exactly like the constant that has the same kind.
     */
    public SettingsScreenContent(int i) {
        this.kind = i;
    }

    /**
     * flag must be a non-null Number, or the cast throws before any branch runs.
     */
    @Override
    public final Object invoke(Object composer, Object flag) {
        u0.p_2 composer0 = (u0.p_2) composer;
        // 2 in the low bits means nothing changed, so the group may be skipped
        int intValue = (((Number) flag).intValue() & 3);
        // Every path returns Unit.a, whether it draws, skips or draws nothing.
        Unit unit = Unit.a;
        // Each case ends in return, so no branch falls through into the next.
        switch (kind) {
            case 0:
                // When intValue is 2 and composer0.C() returns true, composer0.T() runs and the
                // branch returns before drawing. With intValue 0, 1 or 3, or with C() false,
                // drawing proceeds. Every branch repeats this check, even those that draw nothing.
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                // The icon comes from BackIcon.get(), the text from dg.g_2.c for set_back, and the
                // fourth argument is field o of the r0.y0_2 read through composer0.j(r0.a1_2.a).
                // The trailing 0 and 4 are the same in kinds 5, 11, 17 and 18.
                r0.u1_2.b(BackIcon.get(), dg.g_2.c(R.string.set_back, composer0), null, ((r0.y0_2) composer0.j(r0.a1_2.a)).o, composer0, 0, 4);
                return unit;
            // ResetVpnMessage is a text label with the default argument set ending 0, 0 and
            // 131070, which every plain label kind shares.
            case 1:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.set_reset_vpn_configuration_message, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            // Kinds 2 and 3 draw the session retention and sessions-to-keep labels with the same
            // arguments as kind 1.
            case 2:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.set_session_retention_title, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            case 3:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.set_sessions_to_keep, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            // EmptyContent returns right after the check, making no drawing call.
            case 4:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                return unit;
            // SetBackTopBarAlt repeats case 0 exactly.
            case 5:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.u1_2.b(BackIcon.get(), dg.g_2.c(R.string.set_back, composer0), null, ((r0.y0_2) composer0.j(r0.a1_2.a)).o, composer0, 0, 4);
                return unit;
            // EmptyContentAlt, like kind 4, returns without drawing.
            case 6:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                return unit;
            // WidgetGroupTitle, and ResetVpnTitle right after it, are plain labels built like kind
            // 1.
            case 7:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.set_widget_group_title, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            case 8:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.set_reset_vpn_configuration_title, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            // ScreenPlaceholder delegates to LogRow.render with 0 as its first argument.
            case 9:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                LogRow.render(0, composer0);
                return unit;
            // IconButtonBar passes PaletteDefaults.primaryKey and 6 to cg.g_2.a.
            case 10:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                cg.g_2.a(PaletteDefaults.primaryKey, composer0, 6);
                return unit;
            // SetBackTopBarSecondary is a third copy of case 0.
            case 11:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.u1_2.b(BackIcon.get(), dg.g_2.c(R.string.set_back, composer0), null, ((r0.y0_2) composer0.j(r0.a1_2.a)).o, composer0, 0, 4);
                return unit;
            // AppListTitle is the only label that fills the fifth argument, with t2.k_2.e. It
            // passes 196608 and 131038 where the other labels pass 0 and 131070.
            case 12:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.applist_title, composer0), null, 0L, 0L, t2.k_2.e, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 196608, 0, 131038);
                return unit;
            // SetBackNavigationBar keeps the set_back icon and text but passes 0L as the fourth
            // argument and 12 as the last, where case 0 reads field o and passes 4.
            case 13:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.u1_2.b(BackIcon.get(), dg.g_2.c(R.string.set_back, composer0), null, 0L, composer0, 0, 12);
                return unit;
            // EmptyContentSecondary is the third kind that draws nothing.
            case 14:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                return unit;
            // AppListSearchHint is a plain label taken from applist_search_hint.
            case 15:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.applist_search_hint, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            // AppListSearchBar uses SearchIcon with the applist_search text and the same 0L and 12
            // as kind 13.
            case 16:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.u1_2.b(SearchIcon.get(), dg.g_2.c(R.string.applist_search, composer0), null, 0L, composer0, 0, 12);
                return unit;
            // CfgBackTopBar matches case 0 except that its text comes from cfg_back.
            case 17:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.u1_2.b(BackIcon.get(), dg.g_2.c(R.string.cfg_back, composer0), null, ((r0.y0_2) composer0.j(r0.a1_2.a)).o, composer0, 0, 4);
                return unit;
            // CfgActionsTopBar swaps in ActionsIcon, the cfg_actions text, and field s in place of
            // field o.
            case 18:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.u1_2.b(ActionsIcon.get(), dg.g_2.c(R.string.cfg_actions, composer0), null, ((r0.y0_2) composer0.j(r0.a1_2.a)).s, composer0, 0, 4);
                return unit;
            // Kinds 19 through 28 are plain labels with identical arguments; only the R.string
            // entry differs.
            case 19:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.cfg_download_configuration_title, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            case 20:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.cfg_url_label, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            case 21:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.cfg_edit_configuration_title, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            case 22:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.cfg_configuration_actions_title, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            case 23:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.cfg_copy_configuration_title, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            case 24:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.cfg_file_name_label, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            case 25:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.cfg_delete_configuration_title, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            case 26:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.cfg_illegal_configuration_title, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            case 27:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.cfg_repository_url_label, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            // CfgAddSubscriptionOption is the last explicit case; kind 29 falls to default.
            case 28:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.cfg_option_add_subscription, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
            // Handles kind 29 and any other unmatched value. For example, new
            // SettingsScreenContent(30) and new SettingsScreenContent(-1) both draw the
            // cfg_subscription_url_label text.
            default:
                if (intValue == 2) {
                    if (composer0.C()) {
                        composer0.T();
                        return unit;
                    }
                }
                r0.v5_2.b(dg.g_2.c(R.string.cfg_subscription_url_label, composer0), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer0, 0, 0, 131070);
                return unit;
        }
    }
}
