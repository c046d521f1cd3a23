/*
 * Provides thirty ready-made composable content slots in one Function2 class: each static instance
 * fixes an index, and invoke switches on it. The chosen branch emits a back, search, warning or
 * actions icon, a single Text from a string resource, a delegated piece of content, or nothing at
 * all. Every branch first reads the low two bits of the changed word, and when they equal 2 while
 * the composer is skipping, it calls skipToGroupEnd instead of emitting. Callers share the
 * singletons, so a slot carries no per-use state beyond its index.
 */
package app.ui5;

import components.ActionsIconKt;
import components.BackIconKt;
import app.util2.MockDataDialogs;
import app.util2.MockRulesScreenKt;
import app.util2.StringResources;

import com.calreza.chute.R;

import material.AppColors;
import material.ColorsKt;
import material.IconKt;
import material.TextKt;

import font.FontWeights;

import app.ui2.ThemeDefaults;

import runtime.Composer;

import kotlin.Unit;

import functions.Function2;

/**
 * Because the class dispatches on an int instead of defining one class per slot, any index outside
 * 0 to 28 reaches the default branch. For example, 29 or 42 both render the add-subscription
 * option text.
 */
public final class SettingsComposables implements Function2 {
    /**
     * Each singleton's constructor argument is the case label it runs in invoke, so renumbering
     * one without moving its case swaps what that slot draws. Several names share content: indexes
     * 0, 5 and 11 draw the identical back icon, and 4, 6 and 14 draw nothing.
     */
    public static final SettingsComposables backButtonLambda = new SettingsComposables(0);
    public static final SettingsComposables resetVpnMessageLambda = new SettingsComposables(1);
    public static final SettingsComposables sessionRetentionLambda = new SettingsComposables(2);
    public static final SettingsComposables sessionsToKeepLambda = new SettingsComposables(3);
    public static final SettingsComposables emptyContentLambda = new SettingsComposables(4);
    public static final SettingsComposables navigationBackLambda = new SettingsComposables(5);
    public static final SettingsComposables emptyContentLambda2 = new SettingsComposables(6);
    public static final SettingsComposables widgetGroupTitleLambda = new SettingsComposables(7);
    public static final SettingsComposables resetVpnTitleLambda = new SettingsComposables(8);
    public static final SettingsComposables configErrorLambda = new SettingsComposables(9);
    public static final SettingsComposables imageLambda = new SettingsComposables(10);
    public static final SettingsComposables backIconLambda = new SettingsComposables(11);
    public static final SettingsComposables appListTitleLambda = new SettingsComposables(12);
    public static final SettingsComposables backToolbarLambda = new SettingsComposables(13);
    public static final SettingsComposables emptySearchLambda = new SettingsComposables(14);
    public static final SettingsComposables appListSearchHintLambda = new SettingsComposables(15);
    public static final SettingsComposables appListSearchLambda = new SettingsComposables(16);
    public static final SettingsComposables cfgBackLambda = new SettingsComposables(17);
    public static final SettingsComposables cfgWarningViewLambda = new SettingsComposables(18);
    public static final SettingsComposables cfgActionsLambda = new SettingsComposables(19);
    public static final SettingsComposables downloadConfigTitleLambda = new SettingsComposables(20);
    public static final SettingsComposables urlLabelLambda = new SettingsComposables(21);
    public static final SettingsComposables editConfigTitleLambda = new SettingsComposables(22);
    public static final SettingsComposables configActionsTitleLambda = new SettingsComposables(23);
    public static final SettingsComposables copyConfigTitleLambda = new SettingsComposables(24);
    public static final SettingsComposables fileNameLabelLambda = new SettingsComposables(25);
    public static final SettingsComposables deleteConfigTitleLambda = new SettingsComposables(26);
    public static final SettingsComposables illegalConfigTitleLambda = new SettingsComposables(27);
    public static final SettingsComposables repositoryUrlLabelLambda = new SettingsComposables(28);
    public static final SettingsComposables addSubscriptionLambda = new SettingsComposables(29);
    /**
     * Set once in the constructor and read only by the switch in invoke.
     */
    public final int index;

    public SettingsComposables(int index) {
        this.index = index;
    }

    /**
     * composerArg must be a Composer and changedArg a Number. Each branch casts them itself and
     * returns Unit.INSTANCE, so the switch never falls through.
     */
    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        // Each slot is skipped when nothing changed and the composer allows skipping
        switch (this.index) {
            case 0:
                Composer composer = (Composer) composerArg;
                // Worked values: changed 2 or 6 both mask to 2, so the icon is skipped when
                // getSkipping is true. Changed 0, 1 or 3 each mask to themselves, so the icon is
                // drawn, as it is for any value when the composer is not skipping.
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer.getSkipping()) {
                    // The tint is the iconColor of the AppColors provided under LocalColors, and
                    // the content description comes from set_back; both are resolved through the
                    // composer passed in. null fills the third argument, and the trailing 0 and 4
                    // are shared by every colored icon in this class.
                    IconKt.Icon(BackIconKt.getBackIcon(), StringResources.stringResource(R.string.set_back, composer), null, ((AppColors) composer.consume(ColorsKt.LocalColors)).iconColor, composer, 0, 4);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer2.getSkipping()) {
                    // Only the string is supplied and every later argument is a placeholder.
                    // 131070 has bits 1 through 16 set and bit 0 clear, and every plain Text here
                    // passes that same mask.
                    TextKt.Text(StringResources.stringResource(R.string.set_reset_vpn_configuration_message, composer2), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer2, 0, 0, 131070);
                } else {
                    composer2.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 2:
                Composer composer3 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer3.getSkipping()) {
                    // Cases 1, 2, 3, 7 and 8 differ only in the string resource passed; the
                    // arguments and masks are identical, so any styling change must be repeated in
                    // each of them.
                    TextKt.Text(StringResources.stringResource(R.string.set_session_retention_title, composer3), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer3, 0, 0, 131070);
                } else {
                    composer3.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 3:
                Composer composer4 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer4.getSkipping()) {
                    TextKt.Text(StringResources.stringResource(R.string.set_sessions_to_keep, composer4), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer4, 0, 0, 131070);
                } else {
                    composer4.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 4:
                Composer composer5 = (Composer) composerArg;
                // This branch only honors the skip and otherwise returns without emitting, so the
                // slot renders as empty content.
                if ((((Number) changedArg).intValue() & 3) == 2 && composer5.getSkipping()) {
                    composer5.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 5:
                Composer composer6 = (Composer) composerArg;
                // Index 5 draws exactly what index 0 draws, so the two singletons are
                // interchangeable.
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer6.getSkipping()) {
                    IconKt.Icon(BackIconKt.getBackIcon(), StringResources.stringResource(R.string.set_back, composer6), null, ((AppColors) composer6.consume(ColorsKt.LocalColors)).iconColor, composer6, 0, 4);
                } else {
                    composer6.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 6:
                Composer composer7 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) == 2 && composer7.getSkipping()) {
                    composer7.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 7:
                Composer composer8 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer8.getSkipping()) {
                    TextKt.Text(StringResources.stringResource(R.string.set_widget_group_title, composer8), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer8, 0, 0, 131070);
                } else {
                    composer8.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 8:
                Composer composer9 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer9.getSkipping()) {
                    TextKt.Text(StringResources.stringResource(R.string.set_reset_vpn_configuration_title, composer9), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer9, 0, 0, 131070);
                } else {
                    composer9.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 9:
                Composer composer10 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer10.getSkipping()) {
                    // Delegates to QueueTask.Content with a changed value of 0, under the same
                    // skip check as the icon and text slots.
                    QueueTask.Content(0, composer10);
                } else {
                    composer10.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 10:
                Composer composer11 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer11.getSkipping()) {
                    // Passes VpnPrepareResult.INSTANCE to ThemeDefaults.ThemedSurface, with the
                    // constant 6 as its flag argument.
                    ThemeDefaults.ThemedSurface(VpnPrepareResult.INSTANCE, composer11, 6);
                } else {
                    composer11.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 11:
                Composer composer12 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer12.getSkipping()) {
                    IconKt.Icon(BackIconKt.getBackIcon(), StringResources.stringResource(R.string.set_back, composer12), null, ((AppColors) composer12.consume(ColorsKt.LocalColors)).iconColor, composer12, 0, 4);
                } else {
                    composer12.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 12:
                Composer composer13 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer13.getSkipping()) {
                    // Unlike the other texts, this one supplies FontWeights.TITLE as the sixth
                    // argument (position 5). Its mask 131038 is 131070 minus 32, which clears bit
                    // 5 to match that position. 196608 (3 << 16) is passed where the other texts
                    // pass 0.
                    TextKt.Text(StringResources.stringResource(R.string.applist_title, composer13), null, 0, 0, null, FontWeights.TITLE, 0, null, 0, 0, false, 0, 0, null, composer13, 196608, 0, 131038);
                } else {
                    composer13.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 13:
                Composer composer14 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer14.getSkipping()) {
                    // The tint is passed as 0 instead of being read from LocalColors, and the last
                    // mask is 12 instead of 4: that is 4 plus bit 3, the tint's position. Cases 13
                    // and 16 are the only icons built this way.
                    IconKt.Icon(BackIconKt.getBackIcon(), StringResources.stringResource(R.string.set_back, composer14), null, 0, composer14, 0, 12);
                } else {
                    composer14.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 14:
                Composer composer15 = (Composer) composerArg;
                // Index 14 is the third empty slot and gives the same result as indexes 4 and 6.
                if ((((Number) changedArg).intValue() & 3) == 2 && composer15.getSkipping()) {
                    composer15.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 15:
                Composer composer16 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer16.getSkipping()) {
                    TextKt.Text(StringResources.stringResource(R.string.applist_search_hint, composer16), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer16, 0, 0, 131070);
                } else {
                    composer16.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 16:
                Composer composer17 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer17.getSkipping()) {
                    // Search icon with the applist_search description, built the same untinted way
                    // as case 13.
                    IconKt.Icon(MockDataDialogs.getSearchIcon(), StringResources.stringResource(R.string.applist_search, composer17), null, 0, composer17, 0, 12);
                } else {
                    composer17.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 17:
                Composer composer18 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer18.getSkipping()) {
                    // Draws the same back icon as cases 0, 5 and 11, but takes its description
                    // from cfg_back instead of set_back.
                    IconKt.Icon(BackIconKt.getBackIcon(), StringResources.stringResource(R.string.cfg_back, composer18), null, ((AppColors) composer18.consume(ColorsKt.LocalColors)).iconColor, composer18, 0, 4);
                } else {
                    composer18.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 18:
                Composer composer19 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer19.getSkipping()) {
                    // Takes warningColor instead of iconColor from the same AppColors.
                    IconKt.Icon(MockRulesScreenKt.getWarningIcon(), StringResources.stringResource(R.string.cfg_warning_view, composer19), null, ((AppColors) composer19.consume(ColorsKt.LocalColors)).warningColor, composer19, 0, 4);
                } else {
                    composer19.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 19:
                Composer composer20 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer20.getSkipping()) {
                    // Takes actionColor for the actions icon. Cases 18 and 19 are the only slots
                    // tinted from a field other than iconColor.
                    IconKt.Icon(ActionsIconKt.getActionsIcon(), StringResources.stringResource(R.string.cfg_actions, composer20), null, ((AppColors) composer20.consume(ColorsKt.LocalColors)).actionColor, composer20, 0, 4);
                } else {
                    composer20.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 20:
                Composer composer21 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer21.getSkipping()) {
                    // Cases 20 through 28 and the default are plain single-string Texts with
                    // identical placeholder arguments and mask; only the resource id differs
                    // between them.
                    TextKt.Text(StringResources.stringResource(R.string.cfg_download_configuration_title, composer21), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer21, 0, 0, 131070);
                } else {
                    composer21.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 21:
                Composer composer22 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer22.getSkipping()) {
                    // The URL label, like the file-name and repository-URL labels in cases 25 and
                    // 28, is a plain Text with no styling arguments.
                    TextKt.Text(StringResources.stringResource(R.string.cfg_url_label, composer22), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer22, 0, 0, 131070);
                } else {
                    composer22.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 22:
                Composer composer23 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer23.getSkipping()) {
                    TextKt.Text(StringResources.stringResource(R.string.cfg_edit_configuration_title, composer23), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer23, 0, 0, 131070);
                } else {
                    composer23.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 23:
                Composer composer24 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer24.getSkipping()) {
                    TextKt.Text(StringResources.stringResource(R.string.cfg_configuration_actions_title, composer24), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer24, 0, 0, 131070);
                } else {
                    composer24.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 24:
                Composer composer25 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer25.getSkipping()) {
                    TextKt.Text(StringResources.stringResource(R.string.cfg_copy_configuration_title, composer25), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer25, 0, 0, 131070);
                } else {
                    composer25.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 25:
                Composer composer26 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer26.getSkipping()) {
                    TextKt.Text(StringResources.stringResource(R.string.cfg_file_name_label, composer26), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer26, 0, 0, 131070);
                } else {
                    composer26.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 26:
                Composer composer27 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer27.getSkipping()) {
                    // The delete title uses the same default styling as the copy and edit titles.
                    // No Text branch in this class consumes a color from LocalColors.
                    TextKt.Text(StringResources.stringResource(R.string.cfg_delete_configuration_title, composer27), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer27, 0, 0, 131070);
                } else {
                    composer27.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 27:
                Composer composer28 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer28.getSkipping()) {
                    TextKt.Text(StringResources.stringResource(R.string.cfg_illegal_configuration_title, composer28), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer28, 0, 0, 131070);
                } else {
                    composer28.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 28:
                Composer composer29 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer29.getSkipping()) {
                    // Case 28 is the last numbered branch; repositoryUrlLabelLambda reaches it
                    // through the value 28.
                    TextKt.Text(StringResources.stringResource(R.string.cfg_repository_url_label, composer29), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer29, 0, 0, 131070);
                } else {
                    composer29.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            // Reached by index 29 (addSubscriptionLambda) and by any index without its own case,
            // including negative ones.
            default:
                Composer composer30 = (Composer) composerArg;
                if ((((Number) changedArg).intValue() & 3) != 2 || !composer30.getSkipping()) {
                    // Goes through the same skip check as the other slots. Any changed value whose
                    // low two bits are not 2 always reaches this Text.
                    TextKt.Text(StringResources.stringResource(R.string.cfg_option_add_subscription, composer30), null, 0, 0, null, null, 0, null, 0, 0, false, 0, 0, null, composer30, 0, 0, 131070);
                } else {
                    composer30.skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }
}
