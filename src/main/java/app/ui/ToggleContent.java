/*
 * Holds the arguments of AppListScreenKt.showSelectButton and draws it when called with a
 * composer.
 */
package app.ui;

import app.ui3.AppListScreenKt;
import di.Function0;
import di.Function2;
import oh.Unit;

public final class ToggleContent implements Function2 {
    public final boolean $onToggle$inlined;
    public final int $context;
    public final Function0 $onDone$inlined;

    public ToggleContent(int i2, int i3, Function0 function0, boolean z2) {
        this.$onToggle$inlined = z2;
        this.$context = i2;
        this.$onDone$inlined = function0;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        u0.p_2 composer = (u0.p_2) obj;
        ((Integer) obj2).getClass();
        int updateChangedFlags = u0.b_2.A(1);
        // The constructor's first int goes first and the flags second, and the callback and the
        // boolean follow the composer.
        AppListScreenKt.showSelectButton(this.$context, updateChangedFlags, this.$onDone$inlined, composer, this.$onToggle$inlined);
        return Unit.INSTANCE;
    }
}
