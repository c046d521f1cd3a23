/*
 * Carries the inputs of a selectable list of entries and draws it through a two-argument callback,
 * choosing the drawing routine by kind. Kind 0 goes to EditorRows.optionList, and any other kind
 * goes to EditorRows.checkList with the same arguments. Both branches take the Composer from the
 * first argument and ignore the second.
 */
package app.proxy.editor;

import java.util.List;

import di.Function1;
import di.Function2;
import oh.Unit;
import u0.Composer;
import u0.ComposerUtils;

public final class PolicyGroupContent implements Function2 {
    public final String title;
    public final String subtitle;
    public final List items;
    public final Function1 onSelect;
    public final Function1 onAction;
    public final int modifierFlags;
    public final int changedFlags;

    public PolicyGroupContent(String str, String str2, List list, Function1 function1, Function1 function12, int i, int i2, int i3) {
        this.kind = i3;
        this.title = str;
        this.subtitle = str2;
        this.items = list;
        this.onSelect = function1;
        this.onAction = function12;
        this.modifierFlags = i;
        this.changedFlags = i2;
    }

    /**
     * kind picks the branch in invoke: 0 selects optionList, and every other value, negatives
     * included, selects checkList.
     */
    public final int kind;

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (kind) {
            case 0: {
                Composer composer = (Composer) obj;
                // modifierFlags gets bit 0 set before the update, so 2 becomes 3; changedFlags is
                // forwarded untouched.
                int changed = ComposerUtils.updateChangedFlags(this.modifierFlags | 1);
                EditorRows.optionList(this.title, this.subtitle, this.items, this.onSelect, this.onAction, composer, changed, this.changedFlags);
                break;
            }

            default: {
                Composer composer2 = (Composer) obj;
                int changed = ComposerUtils.updateChangedFlags(this.modifierFlags | 1);
                EditorRows.checkList(this.title, this.subtitle, this.items, this.onSelect, this.onAction, composer2, changed, this.changedFlags);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
