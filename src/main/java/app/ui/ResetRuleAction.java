/*
 * A click handler that sets flagState to false and then opens a rule form through
 * ConfigEditorContent.navigateTo. Kind 0 opens the plain rule form and any other kind opens the
 * compound rule form. All other arguments, including the editor states and the scaffold list, are
 * passed through unchanged, and the final argument is always null.
 */
package app.ui;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.snapshots.SnapshotStateList;
import app.proxy.editor.EditorMode;
import com.calreza.chute.ConfigurationStructuredEditorActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ResetRuleAction implements Function0<Unit> {
    public final MutableState flagState;
    public final boolean enabled;
    public final ConfigurationStructuredEditorActivity activity;
    public final SnapshotStateList scaffoldState;
    public final MutableState draftState;
    public final MutableState errorState;
    public final MutableState busyState;
    public final MutableState selectedState;
    public final MutableState pendingState;
    public final int kind;

    /**
     * Every reference is stored as given and invoke only reads them, so the states stay shared
     * with whoever built the action.
     */
    public ResetRuleAction(MutableState flagState, boolean enabled, ConfigurationStructuredEditorActivity activity, SnapshotStateList scaffoldState, MutableState draftState, MutableState errorState, MutableState busyState, MutableState selectedState, MutableState pendingState, int kind) {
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
    public final Unit invoke() {
        switch (kind) {
            case 0:
                // The flag is cleared first in both branches, before navigateTo runs.
                flagState.setValue(Boolean.FALSE);
                ConfigEditorContent.navigateTo(enabled, activity, scaffoldState, draftState, errorState, busyState, selectedState, pendingState, EditorMode.RuleForm, null);
                break;
            default:
                flagState.setValue(Boolean.FALSE);
                ConfigEditorContent.navigateTo(enabled, activity, scaffoldState, draftState, errorState, busyState, selectedState, pendingState, EditorMode.CompoundRuleForm, null);
        }
        return Unit.INSTANCE;
    }
}
