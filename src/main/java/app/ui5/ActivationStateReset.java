/*
 * Holds a MutableState and, when invoked, sets it to ActivationState.Activation and returns
 * Unit.INSTANCE. The caller picks kind at construction, but the write is the same for every kind.
 */
package app.ui5;

import app.events.EventSink;
import ci.Function0;
import nh.Unit;
import u0.MutableState;

public final class ActivationStateReset implements Function0
{
    public final int kind;
    public final EventSink owner;
    public final MutableState state;

    public ActivationStateReset(EventSink owner, MutableState unused, MutableState state, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.state = state;
    }

    @Override
    public final Object invoke()
    {
        MutableState state;
        ActivationState newValue;
        // Cases 0, 1 and the default all run the same three steps, so any kind value, including
        // negatives, gives the same result.
        switch (kind) {
            case 0:
                state = this.state;
                // getClass() runs only for its side effect: a null owner throws
                // NullPointerException here, before the state is written.
                owner.getClass();
                newValue = ActivationState.Activation;
                state.setValue(newValue);
                break;
            case 1:
                state = this.state;
                owner.getClass();
                newValue = ActivationState.Activation;
                state.setValue(newValue);
                break;
            default:
                state = this.state;
                owner.getClass();
                newValue = ActivationState.Activation;
                state.setValue(newValue);
                break;
        }
        return Unit.INSTANCE;
    }
}
