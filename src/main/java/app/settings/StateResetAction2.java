/*
 * Zero-argument callbacks that reset groups of Compose state, chosen by kind: clearing a
 * selection, saving the current editor, closing a sheet, or closing a dialog. The three
 * MutableState slots hold different value types for each kind.
 */
package app.settings;

import app.base.Pair2;
import app.base.Unit;
import app.binding.ComposeContentLambda;
import app.functions.Thunk;
import app.runtime.MutableState;
import app.ui5.ActivationState;
import app.util2.RemoteComposablesKt;

public final class StateResetAction2 implements Thunk {
    public final int kind;
    public final MutableState triplet;
    public final MutableState quartet;
    public final MutableState quintet;

    public StateResetAction2(MutableState mutableState, MutableState mutableState2, MutableState mutableState3, int i) {
        this.kind = i;
        this.triplet = mutableState;
        this.quartet = mutableState2;
        this.quintet = mutableState3;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Kinds 0 and 1 do the same: lower the boolean in triplet, set quartet to -1, and
                // set quintet to a Pair2 of -1 and null.
                RemoteComposablesKt.setBooleanState(this.triplet, false);
                Integer num = -1;
                MutableState mutableState = this.quartet;
                mutableState.setValue(num);
                Pair2 pair = new Pair2(num, null);
                this.quintet.setValue(pair);
                break;
            case 1:
                RemoteComposablesKt.setBooleanState(this.triplet, false);
                Integer num6 = -1;
                MutableState mutableState2 = this.quartet;
                mutableState2.setValue(num6);
                Pair2 pair6 = new Pair2(num6, null);
                this.quintet.setValue(pair6);
                break;
            case 2:
                MutableState mutableState3 = this.triplet;
                // A null value here throws on unboxing; the earlier value is kept so it can be put
                // back below.
                Boolean bool = (Boolean) mutableState3.getValue();
                boolean booleanValue = bool.booleanValue();
                Boolean bool2 = Boolean.FALSE;
                // Cleared before onSave runs, so onSave sees false.
                mutableState3.setValue(bool2);
                EditorFormActions editorFormActions = (EditorFormActions) this.quartet.getValue();
                if (editorFormActions != null) {
                    editorFormActions.onSave.invoke();
                }
                MutableState mutableState4 = this.quintet;
                SettingsPage settingsPage = (SettingsPage) mutableState4.getValue();
                // The flag is restored to its old value only for pages in savablePages, and on any
                // other page it stays false. Example: true before and a savable page gives true
                // after.
                if (SettingsPage.savablePages.contains(settingsPage)) {
                    mutableState3.setValue(Boolean.valueOf(booleanValue));
                    break;
                }
                break;
case 3:
    this.triplet.setValue(null);
    this.quartet.setValue(null);
    ComposeContentLambda.setSheetVisible(this.quintet, false);
    break;
default:
    ComposeContentLambda.setDialogShown(this.triplet, false);
    MutableState mutableState5 = this.quartet;
    // Read before the write below; swapping these steps would copy Bind into quintet instead of
    // the old state.
    ActivationState activationState = (ActivationState) mutableState5.getValue();
    this.quintet.setValue(activationState);
    mutableState5.setValue(ActivationState.Bind);
    break;
}
        return Unit.INSTANCE;
    }
}
