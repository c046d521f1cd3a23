/*
 * Function0 with four behaviours chosen by mode. Mode 0 resets two states, mode 1 passes the
 * stored KLLine to a Function1, and mode 2 toggles a TimingBounds end value in a Set state. Any
 * other mode passes the stored String to a Function1. The two-argument constructor always selects
 * mode 2.
 */
package app.settings;

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine;

import app.tunnel.TimingBounds;
import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.Set;

public final class FilterToggleAction implements Function0 {
    public final int mode;
    public final Object target;
    public final Object value;

    /**
     * Here mode comes second; the target and value types must match what invoke casts them to for
     * that mode.
     */
    public FilterToggleAction(Object target, int mode, Object value) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    public FilterToggleAction(TimingBounds timingBounds, MutableState mutableState) {
        mode = 2;
        this.value = timingBounds;
        this.target = mutableState;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        Object value = this.value;
        Object target = this.target;
        switch (mode) {
            case 0:
                MutableState offsetState = (MutableState) target;
                // Mode 0 writes -1, boxed as an Integer, into the target state and 0.0f into the
                // state held in value.
                offsetState.setValue(-1);
                ((MutableState) value).setValue(Float.valueOf(0.0f));
                return unit;
            case 1:
                ((Function1) target).invoke((KLLine) value);
                return unit;
            case 2:
                // For example, with ends {3, 7}, a getEnd() of 7 leaves {3}, while a getEnd() of 5
                // gives a set holding 3, 5 and 7.
                MutableState endsState = (MutableState) target;
                // This toggles the end value: taken out of the set when it holds it, else added.
                // The result always goes back into the state.
                endsState.setValue(((Set) endsState.getValue()).contains(Integer.valueOf(((TimingBounds) value).getEnd())) ? SetsKt.minus((Set) endsState.getValue(), Integer.valueOf(((TimingBounds) value).getEnd())) : SetsKt.plus((Set) endsState.getValue(), Integer.valueOf(((TimingBounds) value).getEnd())));
                return unit;
            default:
                ((Function1) target).invoke((String) value);
                return unit;
        }
    }
}
