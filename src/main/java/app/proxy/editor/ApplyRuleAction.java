/*
 * Adapts FormComponents.ruleActionRow to a two-argument composable call, holding the row's label,
 * enabled and visible flags, action and an int flags value fixed at construction.
 */
package app.proxy.editor;

import functions.Function1;
import functions.Function2;
import runtime.Composer;
import runtime.ComposerUtils;
import stdlib.Unit;

public final class ApplyRuleAction implements Function2 {
    public final String label;
    public final boolean enabled;
    public final boolean visible;
    public final Function1 action;
    public final int flags;

    public ApplyRuleAction(String str, boolean z, boolean z2, Function1 function1, int i, int i2) {
        this.label = str;
        this.enabled = z;
        this.visible = z2;
        this.action = function1;
        this.flags = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // The incoming second argument is not used; the row gets
        // ComposerUtils.updateChangedFlags(1) as its changed value instead.
        FormComponents.ruleActionRow(this.label, this.enabled, this.visible, this.action, composer, ComposerUtils.updateChangedFlags(1), this.flags);
        return Unit.INSTANCE;
    }
}
