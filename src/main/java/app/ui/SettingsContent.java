/*
 * Captures the arguments of a switch row and draws it through ProxyComponents.switchRow when
 * invoked with a composer.
 */
package app.ui;

import app.ui3.ProxyComponents;
import di.Function1;
import di.Function2;
import oh.Unit;

public final class SettingsContent implements Function2 {
    public final String $title;
    public final String $label;
    public final boolean $value;
    public final Function1 $visible;
    public final boolean $checked;
    public final boolean $padding;
    public final int $enabled;

    public SettingsContent(int i2, int i3, Function1 function1, String str, String str2, boolean z2, boolean z3, boolean z4) {
        this.$title = str;
        this.$label = str2;
        this.$value = z2;
        this.$visible = function1;
        this.$checked = z3;
        this.$padding = z4;
        this.$enabled = i3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        u0.p_2 composer = (u0.p_2) obj;
        ((Integer) obj2).getClass();
        // switchRow takes the flags first and the composer in the middle, with the three booleans
        // after it in $value, $checked, $padding order. The second constructor int is passed as
        // the second argument.
        ProxyComponents.switchRow(u0.b_2.A(1), this.$enabled, this.$visible, this.$title, this.$label, composer, this.$value, this.$checked, this.$padding);
        return Unit.INSTANCE;
    }
}
