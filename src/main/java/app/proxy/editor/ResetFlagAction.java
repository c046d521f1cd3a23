/*
 * Click handler that clears a shared boolean state and then runs a callback.
 */
package app.proxy.editor;

import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableState;
import kotlin.Unit;

public final class ResetFlagAction implements Function0 {
    public final int index;
    public final MutableState flagState;
    public final Function0 action;

    public ResetFlagAction(int index, Function0 action, MutableState flagState) {
        this.index = index;
        this.flagState = flagState;
        this.action = action;
    }

    /**
     * Two-argument form, equivalent to index 0.
     */
    public ResetFlagAction(Function0 action, MutableState flagState) {
        this.index = 0;
        this.action = action;
        this.flagState = flagState;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        Function0 action = this.action;
        MutableState flagState = this.flagState;
        // Every index does the same work. The flag is cleared first, so the action already sees it
        // as false. setValue(false) is boxed to the same Boolean.FALSE object that the other
        // branches pass.
        switch (this.index) {
            case 0:
                flagState.setValue(false);
                action.invoke();
                return unit;
            case 1:
                flagState.setValue(Boolean.FALSE);
                action.invoke();
                return unit;
            default:
                flagState.setValue(Boolean.FALSE);
                action.invoke();
                return unit;
        }
    }
}
