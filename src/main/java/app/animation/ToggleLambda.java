/*
 * Bundles the state of either a toggle row or an action button and renders it when invoked with a
 * Composer. The first constructor builds branch 0, a toggle row with a Function1 callback and a
 * String icon. The second builds branch 1, where a LicenseActivity draws an ActionButton with a
 * Thunk callback. The action field holds either callback type and owner holds either the icon or
 * the activity, so invoke casts them back according to branch.
 */
package app.animation;

import app.util2.UiComponents;

import functions.Function1;
import functions.Function2;
import functions.Thunk;

import com.calreza.chute.LicenseActivity;

import core.FunctionRef;
import core.Unit;

import runtime.ComposeUtils;
import runtime.Composer;

// Раздел: Вынесенные лямбды композаблов, заменяющие анонимные {@code (c, i) -> invoke()}.
// Указатель invoke указывает на конкретную группу компоновочных функций по полю {@code branch}.
public final class ToggleLambda implements Function2 {
    public final int branch;
    public final Object owner;
    public final FunctionRef action;
    public final String label;
    public final boolean enabled;
    public final boolean visible;
    public final boolean selected;
    public final int bits;
    public final int extraBits;

    /**
     * The state argument becomes visible, iconState becomes selected, and icon is stored in owner.
     */
    public ToggleLambda(int bits, int extra, Function1 stack, String label, String icon, boolean enabled, boolean state, boolean iconState) {
        this.branch = 0;
        this.label = label;
        this.enabled = enabled;
        this.action = stack;
        this.visible = state;
        this.owner = icon;
        this.selected = iconState;
        this.bits = bits;
        this.extraBits = extra;
    }

    public ToggleLambda(LicenseActivity activity, String labelText, boolean labelState, boolean visible, boolean state, Thunk stack, int bits, int extra) {
        this.branch = 1;
        this.owner = activity;
        this.label = labelText;
        this.enabled = labelState;
        this.visible = visible;
        this.selected = state;
        this.action = stack;
        this.bits = bits;
        this.extraBits = extra;
    }

    @Override
    public final Object invoke(Object c, Object i) {
        switch (branch) {
            case 0: {
                Function1 stack = (Function1) action;
                String icon = (String) owner;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                // ToggleRow takes the flag words first and the three booleans after the composer.
                UiComponents.ToggleRow(ComposeUtils.updateChangedFlags(bits | 1), extraBits, stack, label, icon, c2, enabled, visible, selected);
                return Unit.INSTANCE;
            }
            default: {
                LicenseActivity activity = (LicenseActivity) owner;
                Thunk stack = (Thunk) action;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                // The flags are bits with the lowest bit set; for example, bits 2 gives
                // updateChangedFlags(3), and extraBits passes unchanged.
                activity.ActionButton(label, enabled, visible, selected, stack, c2, ComposeUtils.updateChangedFlags(bits | 1), extraBits);
                return Unit.INSTANCE;
            }
        }
    }
}
