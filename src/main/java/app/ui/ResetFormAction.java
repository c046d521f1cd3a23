/*
 * Click handler that resets a form's states and then raises a counter by one. The role of each
 * state depends on mode.
 */
package app.ui;

import functions.Function0;
import lang.Unit;
import runtime.MutableIntState;
import runtime.MutableState;

public final class ResetFormAction implements Function0 {
    public final MutableState firstState;
    public final int mode;
    public final MutableState secondState;
    public final MutableIntState counter;
    public final MutableState thirdState;

    @Override
    public final Object invoke() {
        switch (this.mode) {
            // Mode 0 clears firstState and secondState to empty strings and sets thirdState back
            // to FormPage.Main.
            case 0:
                this.firstState.setValue("");
                this.secondState.setValue("");
                this.thirdState.setValue(FormPage.Main);
                MutableIntState counter = this.counter;
                // The counter goes up after the states are reset, for example from 3 to 4.
                PermissionUtil.setIntValue(counter.getIntValue() + 1, counter);
                break;
            // In any other mode the states have different roles: only firstState is cleared,
            // secondState gets FormPage.Main and thirdState gets Boolean.TRUE. The states passed
            // to the constructor must match the mode, or a state receives a value of the wrong
            // type.
            default:
                this.firstState.setValue("");
                this.secondState.setValue(FormPage.Main);
                this.thirdState.setValue(Boolean.TRUE);
                MutableIntState counter2 = this.counter;
                PermissionUtil.setIntValue(counter2.getIntValue() + 1, counter2);
                break;
        }
        return Unit.INSTANCE;
    }

    public ResetFormAction(MutableState firstState, MutableState secondState, MutableState thirdState, MutableIntState counter, int mode) {
        this.mode = mode;
        this.firstState = firstState;
        this.secondState = secondState;
        this.thirdState = thirdState;
        this.counter = counter;
    }
}
