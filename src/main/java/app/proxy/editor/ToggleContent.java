/*
 * Captures the inputs of one toggle row and draws it through a two-argument callback. invoke takes
 * the Composer from its first argument and ignores the second. It calls EditorRows.toggleRow with
 * the three texts, the enabled and checked booleans, the toggle callback and two flag words.
 */
package app.proxy.editor;

import di.Function0;
import di.Function2;
import oh.Unit;
import u0.Composer;
import u0.ComposerUtils;

public final class ToggleContent implements Function2 {
    public final String title;
    public final String subtitle;
    public final String text;
    public final boolean enabled;
    public final boolean checked;
    public final Function0 onToggle;
    public final int flagsOne;
    public final int flagsTwo;

    public ToggleContent(String str, String str2, String str3, boolean z, boolean z2, Function0 function0, int i, int i2) {
        this.title = str;
        this.subtitle = str2;
        this.text = str3;
        this.enabled = z;
        this.checked = z2;
        this.onToggle = function0;
        this.flagsOne = i;
        this.flagsTwo = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // flagsOne has bit 0 forced on first, so 0 becomes 1 and 1 stays 1; flagsTwo is passed as
        // stored.
        int changed = ComposerUtils.updateChangedFlags(this.flagsOne | 1);
        EditorRows.toggleRow(this.title, this.subtitle, this.text, this.enabled, this.checked, this.onToggle, composer, changed, this.flagsTwo);
        return Unit.INSTANCE;
    }
}
