/*
 * Immutable value holder for a save confirmation: the reload reason plus an overwrite flag and a
 * reload-running flag. Equality, hashing and the text form are built from all three fields.
 */
package app.ui;

public final class SaveConfirmationRequest {
    public final ReloadMode reason;
    public final boolean overwrite;
    public final boolean reloadRunning;

    public SaveConfirmationRequest(ReloadMode reason, boolean overwrite, boolean reloadRunning) {
        this.reason = reason;
        this.overwrite = overwrite;
        this.reloadRunning = reloadRunning;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof SaveConfirmationRequest) {
                SaveConfirmationRequest other = (SaveConfirmationRequest) obj;
                // reason is compared with ==, so two requests match only when they share the same
                // ReloadMode instance.
                if (this.reason == other.reason) {
                    if (this.overwrite == other.overwrite) {
                        if (this.reloadRunning == other.reloadRunning) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes (reason.hashCode() * 31 + overwrite) * 31 + reloadRunning, where a boolean
        // hashes to 1231 when true and 1237 when false. A null reason throws NullPointerException
        // here.
        return Boolean.hashCode(this.reloadRunning) + (this.reason.hashCode() * 31 + Boolean.hashCode(this.overwrite)) * 31;
    }

    @Override
    public final String toString() {
        // Gives, for example, SaveConfirmationRequest(reason=X, overwrite=true,
        // reloadRunning=false).
        StringBuilder sb = new StringBuilder("SaveConfirmationRequest(reason=");
        sb.append(this.reason);
        sb.append(", overwrite=");
        sb.append(this.overwrite);
        sb.append(", reloadRunning=");
        sb.append(this.reloadRunning);
        sb.append(")");
        return sb.toString();
    }
}
