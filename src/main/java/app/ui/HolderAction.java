/*
 * Passes the current value of field a of the captured holder to the $props callback and returns
 * Unit. All three index branches do the same, so index does not change the result.
 */
package app.ui;

import di.Function0;
import di.Function1;
import oh.Unit;

public final class HolderAction implements Function0 {
    public final int index;
    public final Function1 $props;
    public final oh.i $holder;

    public HolderAction(Function1 function1, oh.i holder, int i2) {
        this.index = i2;
        this.$props = function1;
        this.$holder = holder;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0: {
                // The holder is read when the action runs, not at construction, so the callback
                // sees whatever a holds at that moment.
                Object obj = this.$holder.a;
                this.$props.invoke(obj);
                return Unit.INSTANCE;
            }
            case 1: {
                Object obj2 = this.$holder.a;
                this.$props.invoke(obj2);
                return Unit.INSTANCE;
            }
            default: {
                Object obj3 = this.$holder.a;
                this.$props.invoke(obj3);
                return Unit.INSTANCE;
            }
        }
    }
}
