/*
 * Function0 that sets the flag state to FALSE and then calls callback with the stored index boxed
 * as an Integer. Both mode branches do exactly this, so mode makes no difference.
 */
package app.settings;

import ci.Function0;
import ci.Function1;
import nh.Unit;
import u0.MutableState;
import u0.j2_2;

public final class FlagResetCallback implements Function0 {
    public final int mode;
    public final Function1 callback;
    public final int index;
    public final MutableState flagState;

    /**
     * Argument order is callback, index, state, then mode last.
     */
    public FlagResetCallback(Function1 function1, int i, MutableState mutableState, int i2) {
        this.mode = i2;
        this.callback = function1;
        this.index = i;
        this.flagState = mutableState;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Unit unit = Unit.a;
        int i = this.index;
        Function1 function1 = this.callback;
        MutableState mutableState = this.flagState;
        switch (mode) {
            case 0:
                j2_2 palette = FormComponents.LocalFieldColors;
                // The flag is cleared before the callback runs, so the callback already sees FALSE
                // when it reads the state.
                mutableState.setValue(Boolean.FALSE);
                function1.invoke(Integer.valueOf(i));
                return unit;
            default:
                j2_2 palette2 = FormComponents.LocalFieldColors;
                mutableState.setValue(Boolean.FALSE);
                function1.invoke(Integer.valueOf(i));
                return unit;
        }
    }
}
