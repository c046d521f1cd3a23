/*
 * Draws one of two composables with the same count and action callback: index 0 calls
 * ProxyComponents.card and any other index calls MainScreenKt.StatusIndicator.
 */
package app.ui;

import app.ui3.ProxyComponents;
import di.Function1;
import di.Function2;
import oh.Unit;

public final class ActionContent implements Function2 {
    public final int index;
    public final int $count;
    public final Function1 $onAction;

    /**
     * The first int becomes $count and the third becomes index, so the argument order differs from
     * the field order; both branches pass a fixed 1 through u0.b_2.A as flags.
     */
    public ActionContent(int i2, int i3, int i4, Function1 function1) {
        this.index = i4;
        this.$count = i2;
        this.$onAction = function1;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int index = this.index;
        u0.p_2 composer = (u0.p_2) obj;
        ((Integer) obj2).getClass();
        switch (index) {
            case 0: {
                int updateChangedFlags = u0.b_2.A(1);
                ProxyComponents.card(this.$count, this.$onAction, composer, updateChangedFlags);
                break;
            }
            default: {
                int updateChangedFlags2 = u0.b_2.A(1);
                MainScreenKt.StatusIndicator(this.$count, this.$onAction, composer, updateChangedFlags2);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
