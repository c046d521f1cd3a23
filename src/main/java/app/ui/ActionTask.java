/*
 * Wraps a rule-form callback as a no-argument function. The constructor captures seven
 * MutableState objects, an EntryList, a flag and the editor activity. invoke forwards all of them
 * to RuleFormScreen.onRuleFormAction and returns Unit. The kind value picks one of two call
 * shapes, so one class serves callbacks that differ only in argument order and in the final
 * boolean.
 */
package app.ui;

import com.calreza.chute.ConfigurationStructuredEditorActivity;
import compose.MutableState;
import core.Unit;
import app.crypto.mac.EntryList;

public final class ActionTask implements functions.Function0 {

    /**
     * Selects the branch in invoke. Values 0 through 28 take the first path; any other value,
     * including a negative one, takes the default path.
     */
    public final int kind;

    public final MutableState firstState;

    public final MutableState secondState;

    public final MutableState thirdState;

    public final EntryList entryList;

    public final boolean flag;

    public final ConfigurationStructuredEditorActivity activity;

    public final MutableState fourthState;

    public final MutableState fifthState;

    public final MutableState sixthState;

    public final MutableState seventhState;

    public ActionTask(MutableState firstState, MutableState secondState, MutableState thirdState, EntryList entryList, boolean flag, ConfigurationStructuredEditorActivity configurationStructuredEditorActivity, MutableState fourthState, MutableState fifthState, MutableState sixthState, MutableState seventhState, int i) {
        this.kind = i;
        this.firstState = firstState;
        this.secondState = secondState;
        this.thirdState = thirdState;
        this.entryList = entryList;
        this.flag = flag;
        this.activity = configurationStructuredEditorActivity;
        this.fourthState = fourthState;
        this.fifthState = fifthState;
        this.sixthState = sixthState;
        this.seventhState = seventhState;
    }

    @Override // functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28: {
                // Passes the states in constructor order with false as the last argument, and
                // writes nothing to firstState first.
                RuleFormScreen.onRuleFormAction(this.firstState, this.secondState, this.thirdState, this.entryList, this.flag, this.activity, this.fourthState, this.fifthState, this.sixthState, this.seventhState, false);
                break;
            }
            default: {
                Boolean bool = Boolean.FALSE;
                // Clears firstState before the call, so onRuleFormAction already sees false in it.
                this.firstState.setValue(bool);
                // firstState moves to the third position and secondState and thirdState each shift
                // up one place, with true last. For example, kind 29 calls (second, third, first,
                // entryList, flag, activity, fourth..seventh, true).
                RuleFormScreen.onRuleFormAction(this.secondState, this.thirdState, this.firstState, this.entryList, this.flag, this.activity, this.fourthState, this.fifthState, this.sixthState, this.seventhState, true);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
