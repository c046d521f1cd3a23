package app.proxy.editor;

import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableState;
import kotlin.Unit;

/**
 * Clears the flag before running the action, so the action already sees false. All three indexes
 * behave the same way.
 */
public final class ResetFlagAction implements Function0 {
    public final int index;
    public final MutableState flagState;
    public final Function0 action;

    public ResetFlagAction(int i, Function0 function0, MutableState mutableState2) {
        this.index = i;
        this.flagState = mutableState2;
        this.action = function0;
    }

    /**
     * Equivalent to passing index 0.
     */
    public ResetFlagAction(Function0 function0, MutableState mutableState2) {
        this.index = 0;
        this.action = function0;
        this.flagState = mutableState2;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        int i = this.index;
        Function0 function0 = this.action;
        MutableState mutableState2 = this.flagState;
        switch (i) {
            case 0:
                // Autoboxes to Boolean.FALSE, the same value the other cases store.
                mutableState2.setValue(false);
                function0.invoke();
                return unit;
            case 1:
                mutableState2.setValue(Boolean.FALSE);
                function0.invoke();
                return unit;
            default:
                mutableState2.setValue(Boolean.FALSE);
                function0.invoke();
                return unit;
        }
    }
}
