/*
 * Supplies the small composable bodies used as labels and icons in rule editors, dialogs and
 * toolbars. There are eighteen shared instances, each fixed to an index from 0 to 17 that invoke
 * switches on. Most indices render a text label from a string resource through
 * ActionButton.render. Indices 9 and 10 draw a tinted icon through AppBar.icon, and indices 3 and
 * 7 emit nothing. Because the index never changes, one instance always draws the same thing.
 */
package app.proxy.editor;

import com.calreza.chute.R;

import app.ui3.ActionsIcon;
import app.ui3.AddIcon;

import java.util.ArrayList;

import drawing.PathBuilder;
import functions.Function2;
import graphics.SolidBrush;
import material.ActionButton;
import material.AppBar;
import material.LocalColorScheme;
import material.ThemeColors;
import resources.StringResources;
import runtime.Composer;
import stdlib.Unit;
import vector.ColorConstants;
import vector.HorizontalTo;
import vector.ImageVector;
import vector.ImageVectorBuilder;
import vector.VerticalTo;

public final class RuleDialogContent implements Function2 {
    /**
     * These are the only instances made in this class, and their indices run consecutively. Each
     * index therefore maps to one case below, and RemoveConfirmation at 17 lands in the default
     * branch.
     */
    public static final RuleDialogContent SimpleSubRule = new RuleDialogContent(0);
    public static final RuleDialogContent AddSubRule = new RuleDialogContent(1);
    public static final RuleDialogContent SelectSubRuleType = new RuleDialogContent(2);
    public static final RuleDialogContent EmptyContentA = new RuleDialogContent(3);
    public static final RuleDialogContent LogicalSubRule = new RuleDialogContent(4);
    public static final RuleDialogContent Ssid = new RuleDialogContent(5);
    public static final RuleDialogContent RemoteUploadConfirm = new RuleDialogContent(6);
    public static final RuleDialogContent EmptyContentB = new RuleDialogContent(7);
    public static final RuleDialogContent Search = new RuleDialogContent(8);
    public static final RuleDialogContent Add = new RuleDialogContent(9);
    public static final RuleDialogContent Actions = new RuleDialogContent(10);
    public static final RuleDialogContent Copy = new RuleDialogContent(11);
    public static final RuleDialogContent Delete = new RuleDialogContent(12);
    public static final RuleDialogContent UseAsExitNode = new RuleDialogContent(13);
    public static final RuleDialogContent FetchNodes = new RuleDialogContent(14);
    public static final RuleDialogContent EnterAuthKey = new RuleDialogContent(15);
    public static final RuleDialogContent LogoutRemove = new RuleDialogContent(16);
    public static final RuleDialogContent RemoveConfirmation = new RuleDialogContent(17);
    /**
     * Read only by invoke. Any value above 16, and any negative value, reaches the default case.
     */
    public final int index;

    public RuleDialogContent(int i) {
        this.index = i;
    }

    // Each case skips to the group end when nothing changed and the composer is skipping.
    @Override
    public final Object invoke(Object obj, Object obj2) {
        // unit is the single return value shared by every branch; invoke produces no other result.
        int i = this.index;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
                Composer composer = (Composer) obj;
                // The label is looked up through the composer, so it is read during composition
                // and not stored in this instance.
                if ((((Number) obj2).intValue() & 3) != 2 || !composer.isSkipping()) {
                    // The plain label cases make identical ActionButton.render calls and differ
                    // only in the string resource passed first.
                    ActionButton.render(StringResources.stringResource(R.string.ef_cr_simple_sub_rule, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            case 1:
                Composer composer2 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer2.isSkipping()) {
                    ActionButton.render(StringResources.stringResource(R.string.ef_cr_add_sub_rule, composer2), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer2, 0, 0, 131070);
                } else {
                    composer2.skipToGroupEnd();
                }
                return unit;
            case 2:
                Composer composer3 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer3.isSkipping()) {
                    ActionButton.render(StringResources.stringResource(R.string.ef_cr_select_sub_rule_type, composer3), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer3, 0, 0, 131070);
                } else {
                    composer3.skipToGroupEnd();
                }
                return unit;
            case 3:
                Composer composer4 = (Composer) obj;
                // EmptyContentA has no UI of its own; its only work is skipping the group when
                // that is allowed.
                if ((((Number) obj2).intValue() & 3) == 2 && composer4.isSkipping()) {
                    composer4.skipToGroupEnd();
                }
                return unit;
            case 4:
                Composer composer5 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer5.isSkipping()) {
                    ActionButton.render(StringResources.stringResource(R.string.ef_cr_logical_sub_rule, composer5), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer5, 0, 0, 131070);
                } else {
                    composer5.skipToGroupEnd();
                }
                return unit;
            case 5:
                Composer composer6 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer6.isSkipping()) {
                    // Indices 5, 6, 8 and 11 follow the same label pattern with other string
                    // resources.
                    ActionButton.render(StringResources.stringResource(R.string.ef_pg_ssid, composer6), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer6, 0, 0, 131070);
                } else {
                    composer6.skipToGroupEnd();
                }
                return unit;
            case 6:
                Composer composer7 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer7.isSkipping()) {
                    ActionButton.render(StringResources.stringResource(R.string.remote_upload_confirm_title, composer7), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer7, 0, 0, 131070);
                } else {
                    composer7.skipToGroupEnd();
                }
                return unit;
            case 7:
                Composer composer8 = (Composer) obj;
                // EmptyContentB matches case 3: an empty body that still honours the skip request.
                if ((((Number) obj2).intValue() & 3) == 2 && composer8.isSkipping()) {
                    composer8.skipToGroupEnd();
                }
                return unit;
            case 8:
                Composer composer9 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer9.isSkipping()) {
                    ActionButton.render(StringResources.stringResource(R.string.el_search, composer9), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer9, 0, 0, 131070);
                } else {
                    composer9.skipToGroupEnd();
                }
                return unit;
            case 9:
                Composer composer10 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer10.isSkipping()) {
                    // The add icon is kept in the static AddIcon.icon. The first call that finds
                    // it null builds it, and later calls reuse the same ImageVector.
                    ImageVector imageVector = AddIcon.icon;
                    if (imageVector == null) {
                        // Built once and cached: a plus sign on a 24x24 viewport.
                        ImageVectorBuilder imageVectorBuilder = new ImageVectorBuilder("Filled.Add", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96);
                        int defaultColor = ColorConstants.defaultColor;
                        SolidBrush solidBrush = new SolidBrush(graphics.ColorConstants.defaultBrush);
                        // nodes is the same list later handed to addPath, so the nodes appended to
                        // it directly become part of the same path.
                        PathBuilder pathBuilder = new PathBuilder();
                        ArrayList arrayList = pathBuilder.nodes;
                        // Tracing the outline from (19,13): left 6 to (13,13), down 6 to (13,19),
                        // left 2 to (11,19), up 6 to (11,13), then an absolute x of 5 to (5,13).
                        pathBuilder.moveTo(19.0f, 13.0f);
                        pathBuilder.horizontalLineToRelative(-6.0f);
                        pathBuilder.verticalLineToRelative(6.0f);
                        pathBuilder.horizontalLineToRelative(-2.0f);
                        pathBuilder.verticalLineToRelative(-6.0f);
                        arrayList.add(new HorizontalTo(5.0f));
                        // Continuing: up 2 to (5,11), right 6 to (11,11), then an absolute y of 5
                        // to (11,5). This draws the left arm and leads up to the top of the
                        // vertical bar.
                        pathBuilder.verticalLineToRelative(-2.0f);
                        pathBuilder.horizontalLineToRelative(6.0f);
                        arrayList.add(new VerticalTo(5.0f));
                        // Right 2 to (13,5), down 6 to (13,11), right 6 to (19,11) and down 2 back
                        // to (19,13). close completes a plus whose bars are 2 units thick and span
                        // 5 to 19.
                        pathBuilder.horizontalLineToRelative(2.0f);
                        pathBuilder.verticalLineToRelative(6.0f);
                        pathBuilder.horizontalLineToRelative(6.0f);
                        pathBuilder.verticalLineToRelative(2.0f);
                        pathBuilder.close();
                        // build runs only after this path is added, so the cached icon contains
                        // the outline.
                        ImageVectorBuilder.addPath(imageVectorBuilder, arrayList, solidBrush);
                        imageVector = imageVectorBuilder.build();
                        // Stored after build, so later calls skip this whole block.
                        AddIcon.icon = imageVector;
                    }
                    String stringResource = StringResources.stringResource(R.string.el_add, composer10);
                    // The tint is the primary color of the current scheme, read through the
                    // composition local, so it follows theme changes.
                    AppBar.icon(imageVector, stringResource, null, ((ThemeColors) composer10.consume(LocalColorScheme.current)).primary, composer10, 0, 4);
                } else {
                    composer10.skipToGroupEnd();
                }
                return unit;
            case 10:
                Composer composer11 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer11.isSkipping()) {
                    // Unlike the add icon, this one comes from ActionsIcon.get(), and it is tinted
                    // with the scheme's secondary color instead of primary.
                    ImageVector imageVector2 = ActionsIcon.get();
                    String stringResource2 = StringResources.stringResource(R.string.cfg_actions, composer11);
                    AppBar.icon(imageVector2, stringResource2, null, ((ThemeColors) composer11.consume(LocalColorScheme.current)).secondary, composer11, 0, 4);
                } else {
                    composer11.skipToGroupEnd();
                }
                return unit;
            case 11:
                Composer composer12 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer12.isSkipping()) {
                    ActionButton.render(StringResources.stringResource(R.string.el_copy, composer12), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer12, 0, 0, 131070);
                } else {
                    composer12.skipToGroupEnd();
                }
                return unit;
            case 12:
                Composer composer13 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer13.isSkipping()) {
                    String stringResource3 = StringResources.stringResource(R.string.el_delete, composer13);
                    // Delete is the only label given a color. The scheme's error color goes in as
                    // the third argument where the other labels pass 0L, and the last argument
                    // changes from 131070 to 131066 along with it.
                    long errorColor = ((ThemeColors) composer13.consume(LocalColorScheme.current)).error;
                    ActionButton.render(stringResource3, null, errorColor, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer13, 0, 0, 131066);
                } else {
                    composer13.skipToGroupEnd();
                }
                return unit;
            case 13:
                Composer composer14 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer14.isSkipping()) {
                    // Cases 13 to 16 and the default draw the remaining prompts (exit node, fetch
                    // nodes, auth key, logout and remove confirmation) in the same way as the
                    // other labels.
                    ActionButton.render(StringResources.stringResource(R.string.ef_tailscale_use_as_exit_node, composer14), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer14, 0, 0, 131070);
                } else {
                    composer14.skipToGroupEnd();
                }
                return unit;
            case 14:
                Composer composer15 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer15.isSkipping()) {
                    ActionButton.render(StringResources.stringResource(R.string.ef_tailscale_verify_fetch_nodes, composer15), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer15, 0, 0, 131070);
                } else {
                    composer15.skipToGroupEnd();
                }
                return unit;
            case 15:
                Composer composer16 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer16.isSkipping()) {
                    ActionButton.render(StringResources.stringResource(R.string.ef_tailscale_enter_auth_key, composer16), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer16, 0, 0, 131070);
                } else {
                    composer16.skipToGroupEnd();
                }
                return unit;
            case 16:
                Composer composer17 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer17.isSkipping()) {
                    ActionButton.render(StringResources.stringResource(R.string.ef_tailscale_logout_remove, composer17), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer17, 0, 0, 131070);
                } else {
                    composer17.skipToGroupEnd();
                }
                return unit;
            // Reached by index 17 and by any index outside 0 to 16.
            default:
                Composer composer18 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer18.isSkipping()) {
                    ActionButton.render(StringResources.stringResource(R.string.ef_tailscale_remove_confirmation, composer18), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer18, 0, 0, 131070);
                } else {
                    composer18.skipToGroupEnd();
                }
                return unit;
        }
    }
}
