/*
 * Performs one fixed write on a single state holder when invoked, with the variant chosen at
 * construction deciding the write. The write sets a boolean, clears the holder to null, or runs
 * the thunk the holder currently contains. Several variant numbers share an effect; for example,
 * 5, 7, 17, 24 and 26 all store Boolean.TRUE.
 */
package app.settings;

import app.util2.RemoteComposablesKt;
import core.Unit;
import functions.Thunk;
import runtime.MutableState;
import runtime.Palette;

public final class StateResetAction implements Thunk {
    public final int variant;
    /**
     * The holder is captured once, every variant acts on this same reference, and each branch
     * returns Unit.
     */
    public final MutableState state;

    public StateResetAction(MutableState mutableState, int i) {
        this.variant = i;
        this.state = mutableState;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MutableState mutableState = this.state;
        switch (this.variant) {
            case 0:
                // Variants 0 to 2 go through RemoteComposablesKt.setBooleanState rather than
                // calling setValue directly.
                RemoteComposablesKt.setBooleanState(mutableState, false);
                return unit;
            case 1:
                RemoteComposablesKt.setBooleanState(mutableState, true);
                return unit;
            case 2:
                RemoteComposablesKt.setBooleanState(mutableState, false);
                return unit;
            case 3:
                mutableState.setValue(null);
                return unit;
            case 4:
                mutableState.setValue(null);
                return unit;
            case 5:
                mutableState.setValue(Boolean.TRUE);
                return unit;
            case 6:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 7:
                mutableState.setValue(Boolean.TRUE);
                return unit;
            case 8:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            // Variants 9 and 10 read the holder at invoke time and run the thunk found there, so
            // replacing the stored thunk changes what runs. A null value throws
            // NullPointerException and a non-Thunk value throws ClassCastException.
            case 9:
                ((Thunk) mutableState.getValue()).invoke();
                return unit;
            case 10:
                ((Thunk) mutableState.getValue()).invoke();
                return unit;
            case 11:
                Palette palette = Defaults.palette;
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 12:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 13:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 14:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 15:
                mutableState.setValue(null);
                return unit;
            case 16:
                mutableState.setValue(null);
                return unit;
            case 17:
                mutableState.setValue(Boolean.TRUE);
                return unit;
            case 18:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 19:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 20:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 21:
                mutableState.setValue(null);
                return unit;
            case 22:
                mutableState.setValue(null);
                return unit;
            case 23:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 24:
                mutableState.setValue(Boolean.TRUE);
                return unit;
            case 25:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 26:
                mutableState.setValue(Boolean.TRUE);
                return unit;
            case 27:
                mutableState.setValue(Boolean.FALSE);
                return unit;
            case 28:
                mutableState.setValue(null);
                return unit;
            // Variant 29, and any number outside 0 to 28, clears the holder to null.
            default:
                mutableState.setValue(null);
                return unit;
        }
    }
}
