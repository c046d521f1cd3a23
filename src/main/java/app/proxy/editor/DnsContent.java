/*
 * Bundles the inputs of one DNS section so it can be drawn later through a two-argument callback.
 * invoke takes the Composer from its first argument and ignores the second. It calls
 * EditorRows.dnsSection with the stored texts, callbacks and two flag words, then returns Unit.
 */
package app.proxy.editor;

import di.Callback3;
import di.Function0;
import di.Function1;
import di.Function2;
import oh.Unit;
import u0.Composer;
import u0.ComposerUtils;

public final class DnsContent implements Function2 {
    public final String title;
    public final String subtitle;
    public final String description;
    public final String hint;
    public final Function0 leading;
    public final Callback3 content;
    public final Function1 onClick;
    /**
     * flagsOne goes through ComposerUtils.updateChangedFlags with its lowest bit set; flagsTwo is
     * passed on unchanged.
     */
    public final int flagsOne;
    public final int flagsTwo;

    public DnsContent(String str, String str2, String str3, String str4, Function0 function0, Callback3 callback3, Function1 function1, int i, int i2) {
        this.title = str;
        this.subtitle = str2;
        this.description = str3;
        this.hint = str4;
        this.leading = function0;
        this.content = callback3;
        this.onClick = function1;
        this.flagsOne = i;
        this.flagsTwo = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // OR-ing in 1 forces bit 0 on before the update, so a stored 4 becomes 5 and a stored 5
        // stays 5.
        int changed = ComposerUtils.updateChangedFlags(this.flagsOne | 1);
        EditorRows.dnsSection(this.title, this.subtitle, this.description, this.hint, this.leading, this.content, this.onClick, composer, changed, this.flagsTwo);
        return Unit.INSTANCE;
    }
}
