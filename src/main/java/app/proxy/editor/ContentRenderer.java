/*
 * Stores every argument of one RuleEditDialog.EditRuleDialog call and replays that call when
 * invoked with a composer, so the dialog call can be passed around as a two-argument e_2 callback.
 * The second argument is only unboxed and its value is ignored. The stored flags go through b_2.A
 * with their lowest bit set.
 */
package app.proxy.editor;

import di.a_2;
import di.c_2;
import di.e_2;
import oh.x_2;
import u0.b_2;
import u0.p_2;
import app.ui3.RuleEditDialog;

import java.util.ArrayList;
import java.util.List;

public final class ContentRenderer implements e_2 {

    public final String label;
    public final List items;
    public final ArrayList options;
    public final ArrayList actions;
    public final boolean enabled;
    public final a_2 onAction;
    public final c_2 content;
    public final int flags;
    public final int changed;

    public ContentRenderer(String label, List items, ArrayList options, ArrayList actions, boolean enabled, a_2 onAction, c_2 content, int flags, int changed) {
        this.label = label;
        this.items = items;
        this.options = options;
        this.actions = actions;
        this.enabled = enabled;
        this.onAction = onAction;
        this.content = content;
        this.flags = flags;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        p_2 composer = (p_2) composerArg;
        ((Number) changedArg).intValue();
        // ORing in 1 sets bit 0 of the stored flags before b_2.A sees them, so flags 6 become 7
        // and flags 7 stay 7.
        RuleEditDialog.EditRuleDialog(this.label, this.items, this.options, this.actions, this.enabled, this.onAction, this.content, composer, b_2.A(this.flags | 1), this.changed);
        return x_2.a;
    }

}
