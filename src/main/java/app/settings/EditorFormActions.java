/*
 * Immutable value holding a save-enabled flag and the cancel and save callbacks, with
 * field-by-field equality, hashing and a readable string form.
 */
package app.settings;

public final class EditorFormActions {
    public final boolean canSave;
    public final FormAction onCancel;
    public final FormAction onSave;

    public EditorFormActions(boolean canSave, FormAction onCancel, FormAction onSave) {
        this.canSave = canSave;
        this.onCancel = onCancel;
        this.onSave = onSave;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EditorFormActions)) {
            return false;
        }
        EditorFormActions editorFormActions = (EditorFormActions) obj;
        // Both callbacks must be non-null, because equals and hashCode call methods on them
        // directly; two instances match only when both FormAction objects are equal.
        return this.canSave == editorFormActions.canSave && this.onCancel.equals(editorFormActions.onCancel) && this.onSave.equals(editorFormActions.onSave);
    }

    @Override
    public final int hashCode() {
        // Combines canSave, onCancel, then onSave with multiplier 31, covering the same fields
        // that equals compares.
        return this.onSave.hashCode() + ((this.onCancel.hashCode() + (Boolean.hashCode(this.canSave) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "EditorFormActions(canSave=" + this.canSave + ", onCancel=" + this.onCancel + ", onSave=" + this.onSave + ")";
    }
}
