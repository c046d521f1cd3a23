/*
 * One action callback shared by many buttons, each writing a fixed result into a single state
 * holder chosen at construction. Depending on $kind, it sets true, false or null, runs a Function0
 * stored in the state, or writes through RuleEditDialog.setStateValue. Kinds outside 0–28 add 80
 * to an integer. The state's content type must match the kind: a Number for the default, a
 * Function0 for kinds 6 and 7, and a nullable value for the kinds that write null.
 */
package app.proxy.editor;

import app.ui3.RuleEditDialog;
import core.Unit;
import functions.Function0;
import runtime.ColorsKey;
import runtime.MutableState2;

public final class FlagResetAction implements Function0 {
    public final MutableState2 $flag$delegate;
    public final int $kind;

    /**
     * The state comes first and the kind second, the reverse of the field order.
     */
    public FlagResetAction(MutableState2 mutableState2, int n) {
        this.$kind = n;
        this.$flag$delegate = mutableState2;
    }

    @Override
    public final Object invoke() {
        // Every branch returns the same Unit instance; the work is done only through the state
        // holder.
        Unit unit = Unit.INSTANCE;
        MutableState2 mutableState2 = this.$flag$delegate;
        switch (this.$kind) {
            default: {
                // Reached for any kind below 0 or above 28. Example: a state of 160 becomes 240. A
                // non-Number value throws ClassCastException.
                mutableState2.setValue(((Number)mutableState2.getValue()).intValue() + 80);
                return unit;
            }
            case 28: {
                mutableState2.setValue(null);
                return unit;
            }
            case 27: {
                mutableState2.setValue(null);
                return unit;
            }
            case 26: {
                mutableState2.setValue(Boolean.FALSE);
                return unit;
            }
            case 25: {
                mutableState2.setValue(Boolean.TRUE);
                return unit;
            }
            case 24: {
                mutableState2.setValue(null);
                return unit;
            }
            case 23: {
                mutableState2.setValue(null);
                return unit;
            }
            case 22: {
                mutableState2.setValue(Boolean.FALSE);
                return unit;
            }
            case 21: {
                mutableState2.setValue(Boolean.TRUE);
                return unit;
            }
            case 20: {
                mutableState2.setValue(Boolean.FALSE);
                return unit;
            }
            case 19: {
                mutableState2.setValue(Boolean.TRUE);
                return unit;
            }
            case 18: {
                mutableState2.setValue(Boolean.FALSE);
                return unit;
            }
            case 17: {
                mutableState2.setValue(Boolean.FALSE);
                return unit;
            }
            case 16: {
                mutableState2.setValue(Boolean.FALSE);
                return unit;
            }
            case 15: {
                mutableState2.setValue(Boolean.FALSE);
                return unit;
            }
            case 14: {
                mutableState2.setValue(Boolean.TRUE);
                return unit;
            }
            case 13: {
                mutableState2.setValue(null);
                return unit;
            }
            case 12: {
                mutableState2.setValue(null);
                return unit;
            }
            case 11: {
                mutableState2.setValue(Boolean.FALSE);
                return unit;
            }
            case 10: {
                mutableState2.setValue(Boolean.FALSE);
                return unit;
            }
            case 9: {
                mutableState2.setValue(Boolean.FALSE);
                return unit;
            }
            case 8: {
                ColorsKey selectCallbackLocal = FormComponents.SelectCallbackLocal;
                mutableState2.setValue(Boolean.FALSE);
                return unit;
            }
            // Kinds 6 and 7 leave the state unchanged and call the Function0 it holds; a null
            // there throws NullPointerException.
            case 7: {
                ((Function0)mutableState2.getValue()).invoke();
                return unit;
            }
            case 6: {
                ((Function0)mutableState2.getValue()).invoke();
                return unit;
            }
            case 5: {
                mutableState2.setValue(Boolean.FALSE);
                return unit;
            }
            case 4: {
                mutableState2.setValue(Boolean.TRUE);
                return unit;
            }
            case 3: {
                mutableState2.setValue(null);
                return unit;
            }
            case 2: {
                mutableState2.setValue(null);
                return unit;
            }
            case 1: {
                // Kinds 0 and 1 write a primitive boolean through RuleEditDialog.setStateValue
                // rather than calling setValue directly.
                RuleEditDialog.setStateValue(mutableState2, false);
                return unit;
            }
            // Kind 0 has no body and falls out of the switch to the true write below.
            case 0: 
        }
        RuleEditDialog.setStateValue(mutableState2, true);
        return unit;
    }
}
