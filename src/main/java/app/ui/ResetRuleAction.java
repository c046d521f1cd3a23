package app.ui;

import app.crypto.mac.EntryList;
import app.functions.Function0;
import app.proxy.editor.EditorMode;
import app.runtime.MutableState2;
import app.stdlib.Unit;
import com.calreza.chute.ConfigurationStructuredEditorActivity;

/**
 * Click action that sets flagState to false and pushes a rule form page whose last argument is
 * null. Kind 0 opens RuleForm and any other kind opens CompoundRuleForm.
 */
public final class ResetRuleAction implements Function0 {
    public final MutableState2 flagState;
    public final boolean enabled;
    public final ConfigurationStructuredEditorActivity activity;
    public final EntryList scaffoldState;
    public final MutableState2 draftState;
    public final MutableState2 errorState;
    public final MutableState2 busyState;
    public final MutableState2 selectedState;
    public final MutableState2 pendingState;
    public final int kind;

    public ResetRuleAction(MutableState2 flagState, boolean enabled, ConfigurationStructuredEditorActivity activity, EntryList scaffoldState, MutableState2 draftState, MutableState2 errorState, MutableState2 busyState, MutableState2 selectedState, MutableState2 pendingState, int kind) {
        this.kind = kind;
        this.flagState = flagState;
        this.enabled = enabled;
        this.activity = activity;
        this.scaffoldState = scaffoldState;
        this.draftState = draftState;
        this.errorState = errorState;
        this.busyState = busyState;
        this.selectedState = selectedState;
        this.pendingState = pendingState;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                // In both branches the flag is cleared before the page is pushed.
                flagState.setValue(Boolean.FALSE);
                EditorMode mode = EditorMode.RuleForm;
                // All captured states pass through unchanged; only the mode differs between kinds.
                RuleFormScreen.pushPageHistory(enabled, activity, scaffoldState, draftState, errorState, busyState, selectedState, pendingState, mode, null);
                break;
            default:
                flagState.setValue(Boolean.FALSE);
                EditorMode compoundMode = EditorMode.CompoundRuleForm;
                RuleFormScreen.pushPageHistory(enabled, activity, scaffoldState, draftState, errorState, busyState, selectedState, pendingState, compoundMode, null);
        }
        return Unit.INSTANCE;
    }
}
