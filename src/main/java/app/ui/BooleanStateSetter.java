/*
 * Writes one fixed value into a MutableState each time it is invoked. The value depends only on
 * kind, so each instance is a ready-made no-argument callback that sets the same state to false,
 * true or null.
 */
package app.ui;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import androidx.compose.runtime.MutableState;

/** Sets a shared state to a constant chosen by {@code kind}. */
public final class BooleanStateSetter implements Function0 {
    public final int kind;
    public final MutableState state;

    public BooleanStateSetter(MutableState state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        // Mapping by kind: 0 to 5, 10, 12 to 16, 22 to 24 and 28 write FALSE. 6 to 9, 11, 20 and
        // 21 write TRUE. 17 to 19 and 25 to 27 write null. For example, kind 7 writes TRUE and
        // kind 18 clears the state to null.
        switch (kind) {
            case 0: state.setValue(Boolean.FALSE); break;
            case 1: state.setValue(Boolean.FALSE); break;
            case 2: state.setValue(Boolean.FALSE); break;
            case 3: state.setValue(Boolean.FALSE); break;
            case 4: state.setValue(Boolean.FALSE); break;
            case 5: state.setValue(Boolean.FALSE); break;
            case 6: state.setValue(Boolean.TRUE); break;
            case 7: state.setValue(Boolean.TRUE); break;
            case 8: state.setValue(Boolean.TRUE); break;
            case 9: state.setValue(Boolean.TRUE); break;
            case 10: state.setValue(Boolean.FALSE); break;
            case 11: state.setValue(Boolean.TRUE); break;
            case 12: state.setValue(Boolean.FALSE); break;
            case 13: state.setValue(Boolean.FALSE); break;
            case 14: state.setValue(Boolean.FALSE); break;
            case 15: state.setValue(Boolean.FALSE); break;
            case 16: state.setValue(Boolean.FALSE); break;
            // After kinds 17 to 19 and 25 to 27 run, readers of this state must allow null,
            // because no Boolean is stored.
            case 17: state.setValue(null); break;
            case 18: state.setValue(null); break;
            case 19: state.setValue(null); break;
            case 20: state.setValue(Boolean.TRUE); break;
            case 21: state.setValue(Boolean.TRUE); break;
            case 22: state.setValue(Boolean.FALSE); break;
            case 23: state.setValue(Boolean.FALSE); break;
            case 24: state.setValue(Boolean.FALSE); break;
            case 25: state.setValue(null); break;
            case 26: state.setValue(null); break;
            case 27: state.setValue(null); break;
            case 28: state.setValue(Boolean.FALSE); break;
            // Any kind above 28 or below 0 writes FALSE, the same as the explicit FALSE cases.
            default: state.setValue(Boolean.FALSE); break;
        }
        return Unit.INSTANCE;
    }
}
