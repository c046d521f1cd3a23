/*
 * Click handler whose target and argument are stored untyped and read differently by each mode.
 * Each case casts them to the types it needs, so a wrong pairing passed to the constructor fails
 * with ClassCastException only when the handler runs.
 */
package app.ui;

import app.collections.SetsKt;
import app.dashboard.Metrics;
import app.diagnostics.AppInfo;
import app.proxy.editor.FormComponents;
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine;
import functions.Function0;
import functions.Function1;
import lang.Unit;
import runtime.ColorsKey;
import runtime.MutableState;

import java.util.Set;

public final class ValueAction implements Function0 {
    public final int mode;

    /**
     * Meaning depends on mode: a Function1 in modes 0, 1 and 3, a MutableState in mode 2, and a
     * Metrics object otherwise.
     */
    public final Object target;
    public final Object argument;

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        Object target = this.target;
        Object argument = this.argument;
        switch (mode) {
            // Mode 0 expects an AppInfo argument and passes only its packageName to the target.
            case 0:
                ((Function1) target).invoke(((AppInfo) argument).packageName);
                break;
            // Modes 1 and 3 pass the argument to the target after casting it to String or to
            // KLLine.
            case 1:
                ((Function1) target).invoke((String) argument);
                break;
            // Mode 2 resets two states: the target state is set to -1 and the argument state to
            // 0.0f.
            case 2:
                MutableState mutableState = (MutableState) target;
                ColorsKey colorsKey = FormComponents.SelectCallbackLocal;
                mutableState.setValue(-1);
                ((MutableState) argument).setValue(Float.valueOf(0.0f));
                break;
            case 3:
                ((Function1) target).invoke((KLLine) argument);
                break;
            // Any other mode toggles metrics.getRangeEnd() in the Set held by the argument state.
            // If the value is present it is removed, otherwise it is added, and the new set is
            // written back. For example, {3, 5} with a range end of 5 becomes {3}, and clicking
            // again restores {3, 5}.
            default:
                MutableState mutableState2 = (MutableState) argument;
                Set set = (Set) mutableState2.getValue();
                Metrics metrics = (Metrics) target;
                mutableState2.setValue(set.contains(Integer.valueOf(metrics.getRangeEnd())) ? SetsKt.minusElement((Set) mutableState2.getValue(), Integer.valueOf(metrics.getRangeEnd())) : SetsKt.plusElement((Set) mutableState2.getValue(), Integer.valueOf(metrics.getRangeEnd())));
                break;
        }
        return unit;
    }

    /**
     * Target comes before mode and argument in the constructor.
     */
    public ValueAction(Object target, int mode, Object argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }
}
