/*
 * Forwards a string and a Function0 to one of two composables: kind 0 renders
 * AppListScreenKt.showErrorState and any other kind renders WifiScreens.CopyableRow, both using
 * the Composer from the first argument.
 */
package app.ui;

import app.ui3.AppListScreenKt;
import app.ui3.WifiScreens;
import di.Function0;
import di.Function2;
import oh.Unit;
import u0.Composer;
import u0.b_2;

public final class StringDelegateAction implements Function2 {
    public final int kind;
    public final String text;
    public final Function0 action;

    public StringDelegateAction(String str, Function0 function0, int i, int i2) {
        this.kind = i2;
        this.text = str;
        this.action = function0;
    }

    @Override // di.Function2
    public final Object invoke(Object p0, Object obj) {
        int i = 1;
        switch (this.kind) {
            case 0:
                Composer composer = (Composer) p0;
                ((Integer) obj).getClass();
                AppListScreenKt.showErrorState(this.text, this.action, composer, b_2.A(1));
                return Unit.a;
            default:
                Composer composer2 = (Composer) p0;
                ((Integer) obj).getClass();
                WifiScreens.CopyableRow(this.text, this.action, composer2, b_2.A(i));
                return Unit.a;
        }
    }
}
