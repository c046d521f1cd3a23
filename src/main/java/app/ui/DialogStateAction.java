/*
 * Reads and writes three v0_2 holders in place, so anything observing them sees the change. What
 * each holder contains depends on kind, as the branches below show.
 */
package app.ui;

import app.proxy.editor.EditorFormActions;
import app.proxy.editor.EditorMode;
import app.ui3.RuleEditDialog;
import di.a_2;
import oh.x_2;
import u0.v0_2;

/** State callbacks: kind 0 saves and may restore the enabled flag, the other kinds reset the selection. */
public final class DialogStateAction implements a_2 {
    public final int kind; // 0 = save-or-restore, otherwise reset
    public final v0_2 enabled;
    public final v0_2 pending;
    public final v0_2 progress;

    public DialogStateAction(v0_2 enabled, v0_2 pending, v0_2 progress, int kind) {
        this.kind = kind;
        this.enabled = enabled;
        this.pending = pending;
        this.progress = progress;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                v0_2 input = enabled;
                // Unboxing requires enabled to hold a non-null Boolean. The old value is kept so
                // it can be put back after the save.
                boolean current = ((Boolean) input.getValue()).booleanValue();
                // enabled is cleared before onSave runs, so the save callback sees it as false.
                input.setValue(Boolean.FALSE);
                EditorFormActions actions = (EditorFormActions) pending.getValue();
                // When there are no pending actions nothing is saved, but the restore check below
                // still runs.
                if (actions != null) {
                    actions.onSave.invoke();
                }
                v0_2 stateHolder = progress;
                EditorMode state = (EditorMode) stateHolder.getValue();
                // Throws NullPointerException when the holder has no EditorMode, before the
                // restore check.
                state.getClass();
                // Example: enabled was TRUE. If the mode is in restoreModes, enabled ends TRUE
                // again; otherwise it stays FALSE.
                if (EditorMode.restoreModes.contains(state)) {
                    input.setValue(Boolean.valueOf(current));
                }
                return x_2.a;
            }
            // Kind 1 and the default branch are identical: enabled is set to false through
            // RuleEditDialog.setStateValue, pending to -1, and progress to an oh.i pair of -1 and
            // null. In these kinds the holders carry these values, not the EditorFormActions and
            // EditorMode that kind 0 reads.
            case 1:
                RuleEditDialog.setStateValue(enabled, false);
                pending.setValue(Integer.valueOf(-1));
                progress.setValue(new oh.i(Integer.valueOf(-1), null));
                break;
            default: {
                RuleEditDialog.setStateValue(enabled, false);
                pending.setValue(Integer.valueOf(-1));
                progress.setValue(new oh.i(Integer.valueOf(-1), null));
                break;
            }
        }
        return x_2.a;
    }
}
