package app.settings;

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine;

import app.tunnel.TimingBounds;
import ci.Function0;
import ci.Function1;
import nh.Unit;
import oh.f0_2;
import u0.MutableState;
import u0.j2_2;

import java.util.Set;

/**
 * One no-argument action whose behaviour is picked by mode. Target and value are cast differently
 * in each case, so the constructor arguments must match the mode chosen, or invoke throws
 * ClassCastException.
 */
public final class FilterToggleAction implements Function0 {
    public final int mode;
    public final Object target;
    public final Object value;

    public FilterToggleAction(Object obj, int i, Object obj2) {
        this.mode = i;
        this.target = obj;
        this.value = obj2;
    }

    /**
     * Mode 2 keeps the bounds as value and the state as target, the reverse of the argument order.
     */
    public FilterToggleAction(TimingBounds timingBounds, MutableState mutableState) {
        mode = 2;
        this.value = timingBounds;
        this.target = mutableState;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Unit unit = Unit.a;
        Object value = this.value;
        Object target = this.target;
        switch (mode) {
            case 0:
                MutableState mutableState = (MutableState) target;
                j2_2 palette = FormComponents.LocalFieldColors;
                mutableState.setValue(-1);
                ((MutableState) value).setValue(Float.valueOf(0.0f));
                return unit;
            case 1:
                ((Function1) target).invoke((KLLine) value);
                return unit;
            case 2:
                MutableState mutableState2 = (MutableState) target;
                // This toggles on the end value. If the set already contains it, f0_2.b gets the
                // set. Otherwise f0_2.f does. The result always goes back into the state.
                mutableState2.setValue(((Set) mutableState2.getValue()).contains(Integer.valueOf(((TimingBounds) value).getEnd())) ? f0_2.b((Set) mutableState2.getValue(), Integer.valueOf(((TimingBounds) value).getEnd())) : f0_2.f((Set) mutableState2.getValue(), Integer.valueOf(((TimingBounds) value).getEnd())));
                return unit;
            // Any mode other than 0 to 2 lands here and expects a String value.
            default:
                ((Function1) target).invoke((String) value);
                return unit;
        }
    }
}
