/*
 * Clears a boolean state and then passes the stored int $value to a callback. The default branch
 * and kind 0 do the same thing, so $kind does not change the outcome.
 */
package app.proxy.editor;

import core.Unit;
import functions.Function0;
import functions.Function1;
import runtime.ColorsKey;
import runtime.MutableState2;

public final class FlagResetInvoker implements Function0 {
    public final Function1 $callback;
    public final MutableState2 $flag$delegate;
    public final int $kind;
    public final int $value;

    /**
     * The selector is the last argument; the first int becomes $value, the number handed to the
     * callback.
     */
    public FlagResetInvoker(Function1 function1, int n, MutableState2 mutableState2, int n2) {
        this.$kind = n2;
        this.$callback = function1;
        this.$value = n;
        this.$flag$delegate = mutableState2;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        int n = this.$value;
        Function1 function1 = this.$callback;
        MutableState2 mutableState2 = this.$flag$delegate;
        switch (this.$kind) {
            default: {
                ColorsKey selectCallbackLocal = FormComponents.SelectCallbackLocal;
                // The flag is set to false before the callback runs, so a callback that reads this
                // state already sees it cleared.
                mutableState2.setValue(false);
                function1.invoke(n);
                return unit;
            }
            case 0: 
        }
        ColorsKey selectCallbackLocal = FormComponents.SelectCallbackLocal;
        mutableState2.setValue(false);
        function1.invoke(n);
        return unit;
    }
}
