/*
 * Forwards a stored target, state, tag, flag and two flag words to one of three composables chosen
 * by branch: a config panel, a labeled item, or an info row drawn by a LicenseActivity. The
 * general constructor takes branch from the caller, so branch and the field types must match what
 * invoke casts. The six-argument constructor always builds branch 1. Every case passes bits with
 * the lowest bit set and extraBits unchanged.
 */
package app.animation;

import app.util2.ConfigPanels;
import app.util2.McpScreenComponents;

import functions.Function2;
import functions.Thunk;

import com.calreza.chute.LicenseActivity;

import ui.Modifier2;

import runtime.ComposeState;
import runtime.ComposeUtils;
import runtime.Composer;

import core.Unit;

// Раздел: Вынесенные лямбды композаблов, заменяющие анонимные {@code (c, i) -> invoke()}.
// Указатель invoke указывает на конкретную группу компоновочных функций по полю {@code branch}.
public final class RoutedComposableLambda implements Function2 {
    public final int branch;
    public final Object target;
    public final Object state;
    public final String tag;
    public final boolean flag;
    public final int bits;
    public final int extraBits;

    public RoutedComposableLambda(Object target, String tag, Object state, boolean flag, int bits, int extraBits, int branch) {
        this.branch = branch;
        this.target = target;
        this.tag = tag;
        this.state = state;
        this.flag = flag;
        this.bits = bits;
        this.extraBits = extraBits;
    }

    /**
     * Argument names do not match the fields they fill. The String action goes to target, the
     * Thunk target goes to state, item becomes tag and state becomes flag, which is the layout
     * case 1 reads.
     */
    public RoutedComposableLambda(int bits, int extraBits, Thunk target, String item, String action, boolean state) {
        this.branch = 1;
        this.tag = item;
        this.target = action;
        this.state = target;
        this.flag = state;
        this.bits = bits;
        this.extraBits = extraBits;
    }

    @Override
    public final Object invoke(Object c, Object i) {
        switch (branch) {
            case 0: {
                Modifier2 modifier = (Modifier2) target;
                ComposeState enabled = (ComposeState) state;
                Composer composer = (Composer) c;
                ((Integer) i).intValue();
                // tag is passed second, between the modifier and the enabled state.
                ConfigPanels.showConfigPanel(modifier, tag, enabled, flag, composer,
                        ComposeUtils.updateChangedFlags(bits | 1), extraBits);
                return Unit.INSTANCE;
            }
            case 1: {
                String iconKey = (String) target;
                Thunk onAction = (Thunk) state;
                Composer composer = (Composer) c;
                ((Integer) i).intValue();
                McpScreenComponents.LabeledItem(tag, iconKey, onAction, flag, composer,
                        ComposeUtils.updateChangedFlags(bits | 1), extraBits);
                return Unit.INSTANCE;
            }
            // Any branch other than 0 and 1 needs a LicenseActivity in target and a String in
            // state.
            default: {
                LicenseActivity activity = (LicenseActivity) target;
                String item = (String) state;
                Composer composer = (Composer) c;
                ((Integer) i).intValue();
                activity.InfoRow(tag, item, flag, composer,
                        ComposeUtils.updateChangedFlags(bits | 1), extraBits);
                return Unit.INSTANCE;
            }
        }
    }
}
