/*
 * Stores the inputs of one editable text row and draws it through a two-argument callback, with
 * kind choosing the routine. Kind 0 calls EditorRows.inputRow, and any other value calls
 * EditorRows.inputField. Both take the Composer from the first argument and ignore the second.
 */
package app.proxy.editor;

import di.Function1;
import di.Function2;
import oh.Unit;
import u0.Composer;
import u0.ComposerUtils;

public final class ProxyGroupContent implements Function2 {
    public final String title;
    public final String subtitle;
    public final String detail;
    public final Function1 onSelect;
    public final int flags;

    /**
     * The first int is not kept; the second becomes flags and the third becomes kind.
     */
    public ProxyGroupContent(String str, String str2, String str3, Function1 function1, int i, int i2, int i3) {
        this.kind = i3;
        this.title = str;
        this.subtitle = str2;
        this.detail = str3;
        this.onSelect = function1;
        this.flags = i2;
    }

    public final int kind;

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (kind) {
            case 0: {
                Composer composer = (Composer) obj;
                // Both branches derive the changed value from 1 alone and pass flags through
                // unchanged.
                int changed = ComposerUtils.updateChangedFlags(1);
                EditorRows.inputRow(this.title, this.subtitle, this.detail, this.onSelect, composer, changed, this.flags);
                break;
            }

            default: {
                Composer composer2 = (Composer) obj;
                int changed = ComposerUtils.updateChangedFlags(1);
                EditorRows.inputField(this.title, this.subtitle, this.detail, this.onSelect, composer2, changed, this.flags);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
