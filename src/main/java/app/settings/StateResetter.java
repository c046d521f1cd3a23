/*
 * Applies one of eight fixed updates to two Compose states, chosen by kind. The first two clear
 * both states. The others clear the first and set the second to true, switch off and move to
 * Activation, or move from OtherDevices to Bind. The last turns the second off unless the first is
 * true.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import app.common.StateKt;
import app.ui5.ActivationState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StateResetter implements Function0 {
	  public final int kind;
    public final MutableState firstState;
    public final MutableState secondState;

    public StateResetter(MutableState firstState, MutableState secondState, int kind) {
        this.kind = kind;
        this.firstState = firstState;
        this.secondState = secondState;
    }

    @Override
    public Object invoke() {
        // Kinds 0 to 2 behave identically, as do kinds 3 and 4.
        switch (kind) {
            case 0:
                this.firstState.setValue(null);
                this.secondState.setValue(null);
                return Unit.INSTANCE;
            case 1:
                this.firstState.setValue(null);
                this.secondState.setValue(null);
                return Unit.INSTANCE;
            case 2:
                this.firstState.setValue(null);
                this.secondState.setValue(null);
                return Unit.INSTANCE;
            case 3:
                this.firstState.setValue(null);
                this.secondState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 4:
                this.firstState.setValue(null);
                this.secondState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            case 5:
                // The first state is changed through StateKt.setSwitchOn rather than setValue,
                // before the second moves to Activation.
                StateKt.setSwitchOn(this.firstState, false);
                this.secondState.setValue(ActivationState.Activation);
                return Unit.INSTANCE;
            case 6:
                this.firstState.setValue(ActivationState.OtherDevices);
                this.secondState.setValue(ActivationState.Bind);
                return Unit.INSTANCE;
            default:
                // Runs for any other kind. The first state must hold a non-null Boolean, because
                // the comparison unboxes it. When it is false the second becomes false; when it is
                // true the second is left alone.
                if ((Boolean) firstState.getValue() != true) {
                    secondState.setValue(Boolean.FALSE);
                }

                return Unit.INSTANCE;
        }
    }
}
