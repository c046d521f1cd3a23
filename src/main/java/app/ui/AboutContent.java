/*
 * Re-invokes AboutActivity.AboutItem on the captured activity with the six values stored at
 * construction, so the same item can be drawn again from a two-argument callback that supplies
 * only the composer.
 */
package app.ui;

import com.calreza.chute.AboutActivity;
import di.Function0;
import di.Function2;
import oh.Unit;

public final class AboutContent implements Function2 {
    public final AboutActivity $text;
    public final String $key;
    public final Integer $onCopyKey;
    public final boolean $resolvedFromPrefs;
    public final boolean $link;
    public final Function0 $intent;
    public final int $$changed;

    public AboutContent(AboutActivity aboutActivity, String str, Integer num, boolean z2, boolean z3, Function0 function0, int i2) {
        this.$text = aboutActivity;
        this.$key = str;
        this.$onCopyKey = num;
        this.$resolvedFromPrefs = z2;
        this.$link = z3;
        this.$intent = function0;
        this.$$changed = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        u0.p_2 composer = (u0.p_2) obj;
        ((Integer) obj2).getClass();
        int i2 = AboutActivity.$stable;
        // Sets bit 0 of the stored flags before passing them through u0.b_2.A; a stored $$changed
        // of 0 becomes 1, and 6 becomes 7. The second invoke argument is never read, but the cast
        // and getClass above throw unless it is a non-null Integer.
        int updateChangedFlags = u0.b_2.A(this.$$changed | 1);
        this.$text.AboutItem(this.$key, this.$onCopyKey, this.$resolvedFromPrefs, this.$link, this.$intent, composer, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
