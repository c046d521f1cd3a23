/*
 * Value holder for a save flag and two reset actions, with equals, hashCode and toString all
 * covering the same three fields.
 */
package app.proxy.editor;

public final class EditorFormActions {
    public final boolean canSave;
    public final FlagResetAction onCancel;
    public final FlagResetAction onSave;

    public EditorFormActions(boolean canSave, FlagResetAction onCancel, FlagResetAction onSave) {
        this.canSave = canSave;
        this.onCancel = onCancel;
        this.onSave = onSave;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof EditorFormActions)) {
                return false;
            }
            EditorFormActions other = (EditorFormActions) obj;
            // The actions compare with equals, not identity, so two holders built from distinct
            // but equal actions are equal.
            if (!(canSave == other.canSave && onCancel.equals(other.onCancel) && onSave.equals(other.onSave))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash mixes canSave, onCancel and onSave in that order. With canSave true,
        // Boolean.hashCode gives 1231, so i is 38161 and the result is onSave.hashCode() +
        // (onCancel.hashCode() + 38161) * 31.
        int i = Boolean.hashCode(canSave) * 31;
        return this.onSave.hashCode() + ((this.onCancel.hashCode() + i) * 31);
    }

    @Override
    public final String toString() {
        return "EditorFormActions(canSave=" + canSave + ", onCancel=" + onCancel + ", onSave=" + onSave + ")";
    }
}
