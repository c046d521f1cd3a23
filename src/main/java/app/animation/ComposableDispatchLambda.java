/*
 * Routes a composable callback to one of nine UI functions chosen by branch. Each gets the two
 * stored objects, the Composer from the first invoke argument and flags derived from bits. The
 * general constructor leaves it to the caller to pair branch with the right object types, while
 * the three-argument constructor fixes branch 3 for the raw-bytes view. Each case casts first and
 * second to the types its callee needs, so a mismatched pair throws ClassCastException when the
 * lambda runs rather than when it is built.
 */
package app.animation;

import app.tunnel.HexBytes;
import app.tunnel.LogPanelKt;
import app.util2.PayloadViewKt;
import app.util2.SettingsRows;

import composable.ContentLambda;

import functions.Function2;
import functions.Thunk;

import com.calreza.chute.LicenseActivity;

import ui.Modifier2;

import runtime.ComposeState;
import runtime.ComposeUtils;
import runtime.Composer;

import core.Unit;

import app.ui5.NavigationBar;

import tabs.TabItem;

// Раздел: Вынесенные лямбды композаблов, заменяющие анонимные {@code (c, i) -> invoke()}.
// Указатель invoke указывает на конкретную группу компоновочных функций по полю {@code branch}.
public final class ComposableDispatchLambda implements Function2 {
    public final int branch;
    public final Object first;
    public final Object second;
    public final int bits;

    /**
     * branch comes last here; any value above 7 falls to the action-bar case.
     */
    public ComposableDispatchLambda(Object first, Object second, int bits, int branch) {
        this.branch = branch;
        this.first = first;
        this.second = second;
        this.bits = bits;
    }

    /**
     * The arguments are swapped on storage: the HexBytes goes into second and the Modifier2 into
     * first, which is how case 3 reads them back.
     */
    public ComposableDispatchLambda(HexBytes hex, Modifier2 mod, int flags) {
        this.branch = 3;
        this.second = hex;
        this.first = mod;
        this.bits = flags;
    }

    @Override
    public final Object invoke(Object c, Object i) {
        // In every case the second invoke argument is only unboxed to confirm it is an Integer;
        // the flags always come from bits.
        switch (branch) {
            case 0: {
                Modifier2 mod = (Modifier2) first;
                ComposeState ctx = (ComposeState) second;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                SettingsRows.showRows(mod, ctx, c2, ComposeUtils.updateChangedFlags(bits | 1));
                return Unit.INSTANCE;
            }
            case 1: {
                ContentLambda content = (ContentLambda) first;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                // Unlike the other cases, the lowest bit is ORed onto the result of
                // updateChangedFlags rather than into bits before the call, and second is handed
                // to the content lambda untyped.
                content.renderContent(second, c2, ComposeUtils.updateChangedFlags(bits) | 1);
                return Unit.INSTANCE;
            }
            case 2: {
                String title = (String) first;
                ContentLambda content = (ContentLambda) second;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                LogPanelKt.titledSection(title, content, c2, ComposeUtils.updateChangedFlags(bits | 1));
                return Unit.INSTANCE;
            }
            case 3: {
                HexBytes hex = (HexBytes) second;
                Modifier2 mod = (Modifier2) first;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                PayloadViewKt.showRawBytes(hex, mod, c2, ComposeUtils.updateChangedFlags(bits | 1));
                return Unit.INSTANCE;
            }
            case 4: {
                TabItem tab = (TabItem) first;
                Function2 content = (Function2) second;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                // Case 4 renders a single TabItem and case 5 an array of them, both with the same
                // kind of Function2 content.
                ComposeUtils.renderTabs(tab, content, c2, ComposeUtils.updateChangedFlags(bits | 1));
                return Unit.INSTANCE;
            }
            case 5: {
                TabItem[] tabs = (TabItem[]) first;
                Function2 content = (Function2) second;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                ComposeUtils.renderTabArray(tabs, content, c2, ComposeUtils.updateChangedFlags(bits | 1));
                return Unit.INSTANCE;
            }
            case 6: {
                LicenseActivity activity = (LicenseActivity) first;
                String label = (String) second;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                // The activity instance supplies the composable itself, so first must be the
                // LicenseActivity whose FooterText is drawn.
                activity.FooterText(label, c2, ComposeUtils.updateChangedFlags(bits | 1));
                return Unit.INSTANCE;
            }
            case 7: {
                String title = (String) first;
                Thunk back = (Thunk) second;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                NavigationBar.showTitleBar(title, back, c2, ComposeUtils.updateChangedFlags(bits | 1));
                return Unit.INSTANCE;
            }
            // Reached for any value other than 0 to 7. Both objects must be Thunks, and the first
            // one serves as back.
            default: {
                Thunk back = (Thunk) first;
                Thunk extra = (Thunk) second;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                NavigationBar.showActionBar(back, extra, c2, ComposeUtils.updateChangedFlags(bits | 1));
                return Unit.INSTANCE;
            }
        }
    }
}
