/*
 * Supplies small composable content blocks, mostly a single line of localized text, for labels,
 * dialog titles and messages, back buttons, a warning icon button and a divider. Each shared
 * instance holds a fixed variant number, and invoke switches on it to pick both the string
 * resource and the widget that draws it. Every branch first applies the same skip test to the
 * change flags, and most then look up their text through StringResources with the current
 * composer. Several variants render identical content under different instance names.
 */
package app.ui5;

import app.util2.MockRulesScreenKt;

import com.calreza.chute.R;
import app.functions.Function2;
import app.runtime.Composer;
import app.theme.AppColors;
import app.theme.DividerLine;
import app.theme.IconButton;
import app.theme.LocalColors;
import app.theme.SettingsText;
import app.util2.BackIcons;
import app.util2.StringResources;
import kotlin.Unit;

public final class TextLabelContent implements Function2 {
    /**
     * Thirty prebuilt instances with variants 0 to 29 in declaration order; they hold no other
     * state, so one instance can be shared by every caller. The names only label them, and the
     * switch in invoke decides what is drawn.
     */
    public static final TextLabelContent SubscriptionUrlLabel = new TextLabelContent(0);
    public static final TextLabelContent UpdateIntervalLabel = new TextLabelContent(1);
    public static final TextLabelContent LargeRuleTableTitle = new TextLabelContent(2);
    public static final TextLabelContent PurchaseLicense = new TextLabelContent(3);
    public static final TextLabelContent ErrorViewErrors = new TextLabelContent(4);
    public static final TextLabelContent UnsavedChanges = new TextLabelContent(5);
    public static final TextLabelContent DiscardEditsMessage = new TextLabelContent(6);
    public static final TextLabelContent UnsavedChangesAlt = new TextLabelContent(7);
    public static final TextLabelContent DiscardEditsAlt = new TextLabelContent(8);
    public static final TextLabelContent MakeLocal = new TextLabelContent(9);
    public static final TextLabelContent MakeLocalMessage = new TextLabelContent(10);
    public static final TextLabelContent AddRule = new TextLabelContent(11);
    public static final TextLabelContent SelectRuleType = new TextLabelContent(12);
    public static final TextLabelContent TailscaleVerificationFailed = new TextLabelContent(13);
    public static final TextLabelContent TailscaleActionFailed = new TextLabelContent(14);
    public static final TextLabelContent BackLabel = new TextLabelContent(15);
    public static final TextLabelContent CaRegenerateTitle = new TextLabelContent(16);
    public static final TextLabelContent CaRegenerateMessage = new TextLabelContent(17);
    public static final TextLabelContent EmptyContent = new TextLabelContent(18);
    public static final TextLabelContent CaGenerating = new TextLabelContent(19);
    public static final TextLabelContent StatusPanel = new TextLabelContent(20);
    public static final TextLabelContent EditorBack = new TextLabelContent(21);
    public static final TextLabelContent ConfigurationRunning = new TextLabelContent(22);
    public static final TextLabelContent RunningChangesApply = new TextLabelContent(23);
    public static final TextLabelContent EditorSaveAnywayTitle = new TextLabelContent(24);
    public static final TextLabelContent EditorSaveAnywayMessage = new TextLabelContent(25);
    public static final TextLabelContent UnsavedChangesThird = new TextLabelContent(26);
    public static final TextLabelContent DiscardEditsThird = new TextLabelContent(27);
    public static final TextLabelContent SetBack = new TextLabelContent(28);
    public static final TextLabelContent PurgeDnsCache = new TextLabelContent(29);
    // Selects which piece of content this instance renders.
    public final int variant;

    /**
     * Any int is accepted; values other than 0 to 28, including negatives and 30 or more, all fall
     * to the default branch and render the DNS cache purge text.
     */
    public TextLabelContent(int i) {
        this.variant = i;
    }

    @Override // app.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be the active composer and the second a Number holding the
        // change flags; other types throw ClassCastException.
        Composer composer = (Composer) obj;
        // One branch per variant; each returns Unit directly, so no case falls through into the
        // next.
        switch (this.variant) {
            case 0:
                // Skip test used by every branch: with flags 2 (binary 10) the low two bits equal
                // 2 and, if the composer allows it, the group is skipped; with flags 3 or 0 the
                // content is rendered again.
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Renders the subscription URL label with every style option left at its null
                    // or zero value; the same argument pattern and trailing constant 131070 repeat
                    // in each text branch.
                    SettingsText.render(StringResources.stringResource(R.string.cfg_subscription_url_label, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 1:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Same widget and styling as case 0; only the resource id differs.
                    SettingsText.render(StringResources.stringResource(R.string.cfg_update_interval_label, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 2:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Case 2 renders the large rule table title string with the shared default
                    // text styling.
                    SettingsText.render(StringResources.stringResource(R.string.cfg_large_rule_table_title, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 3:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Case 3 renders the lic_purchase_license string with the text widget, not a
                    // button widget.
                    SettingsText.render(StringResources.stringResource(R.string.lic_purchase_license, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 4:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Unlike the text branches, this draws an icon button with the warning icon
                    // and the error-view string, tinted with iconTint from the colors read through
                    // LocalColors.
                    IconButton.render(MockRulesScreenKt.getWarningIcon(), StringResources.stringResource(R.string.cfg_error_view_errors, composer), null, ((AppColors) composer.consume(LocalColors.key)).iconTint, composer, 0, 4);
                }
                return Unit.INSTANCE;
            case 5:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Cases 5, 7 and 26 all read el_unsaved_changes; editing the resource text
                    // changes all three, while swapping the resource id here changes only this
                    // one.
                    SettingsText.render(StringResources.stringResource(R.string.el_unsaved_changes, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 6:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Cases 6, 8 and 27 likewise share el_discard_edits_message.
                    SettingsText.render(StringResources.stringResource(R.string.el_discard_edits_message, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 7:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Identical output to case 5 under the UnsavedChangesAlt instance.
                    SettingsText.render(StringResources.stringResource(R.string.el_unsaved_changes, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 8:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Identical output to case 6 under the DiscardEditsAlt instance.
                    SettingsText.render(StringResources.stringResource(R.string.el_discard_edits_message, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 9:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Cases 9 and 10 render el_make_local and el_make_local_message as two
                    // separate instances, each as plain text.
                    SettingsText.render(StringResources.stringResource(R.string.el_make_local, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 10:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    SettingsText.render(StringResources.stringResource(R.string.el_make_local_message, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 11:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Cases 11 and 12 render the add-rule and select-rule-type strings with the
                    // same default text styling.
                    SettingsText.render(StringResources.stringResource(R.string.el_add_rule, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 12:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    SettingsText.render(StringResources.stringResource(R.string.el_select_rule_type, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 13:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Cases 13 and 14 render two distinct failure strings as plain text; no
                    // warning icon is drawn here, unlike case 4.
                    SettingsText.render(StringResources.stringResource(R.string.ef_tailscale_verification_failed, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 14:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    SettingsText.render(StringResources.stringResource(R.string.ef_tailscale_action_failed, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 15:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Back button: the back arrow icon with the el_back string, tinted with
                    // textTint rather than the iconTint used by case 4. Cases 21 and 28 repeat
                    // this with editor_back and set_back.
                    IconButton.render(BackIcons.backArrow(), StringResources.stringResource(R.string.el_back, composer), null, ((AppColors) composer.consume(LocalColors.key)).textTint, composer, 0, 4);
                }
                return Unit.INSTANCE;
            case 16:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Cases 16 and 17 render the CA regenerate title and message strings.
                    SettingsText.render(StringResources.stringResource(R.string.ef_ca_regenerate_title, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 17:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    SettingsText.render(StringResources.stringResource(R.string.ef_ca_regenerate_message, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 18:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    // Variant 18 draws nothing: it still applies the skip test, but when not
                    // skipping it emits no content, so the caller gets an empty slot.
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 19:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Case 19 renders the ef_ca_generating string with the same default text call
                    // as cases 16 and 17.
                    SettingsText.render(StringResources.stringResource(R.string.ef_ca_generating, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 20:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // The StatusPanel instance draws only a divider line, with every option null
                    // or zero and trailing constant 31; it reads no string resource.
                    DividerLine.render(null, 0L, 0.0f, 0L, 0, composer, 0, 31);
                }
                return Unit.INSTANCE;
            case 21:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Same back button as case 15, but with the editor_back string.
                    IconButton.render(BackIcons.backArrow(), StringResources.stringResource(R.string.editor_back, composer), null, ((AppColors) composer.consume(LocalColors.key)).textTint, composer, 0, 4);
                }
                return Unit.INSTANCE;
            case 22:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Cases 22 and 23 render the el_configuration_is_running and
                    // el_running_changes_apply strings.
                    SettingsText.render(StringResources.stringResource(R.string.el_configuration_is_running, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 23:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    SettingsText.render(StringResources.stringResource(R.string.el_running_changes_apply, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 24:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Cases 24 and 25 render the editor_save_anyway title and message strings.
                    SettingsText.render(StringResources.stringResource(R.string.editor_save_anyway_title, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 25:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    SettingsText.render(StringResources.stringResource(R.string.editor_save_anyway_message, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 26:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Third instance sharing el_unsaved_changes with cases 5 and 7.
                    SettingsText.render(StringResources.stringResource(R.string.el_unsaved_changes, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 27:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Third instance sharing el_discard_edits_message with cases 6 and 8.
                    SettingsText.render(StringResources.stringResource(R.string.el_discard_edits_message, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            case 28:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Back button with the set_back string and textTint, like cases 15 and 21.
                    IconButton.render(BackIcons.backArrow(), StringResources.stringResource(R.string.set_back, composer), null, ((AppColors) composer.consume(LocalColors.key)).textTint, composer, 0, 4);
                }
                return Unit.INSTANCE;
            // Covers variant 29, the PurgeDnsCache instance, and any out-of-range variant, so a
            // bad value still renders this text instead of failing.
            default:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // As in every text branch, the string is looked up with the composer on each
                    // pass that is not skipped.
                    SettingsText.render(StringResources.stringResource(R.string.cp_purge_dns_cache, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
        }
    }
}
