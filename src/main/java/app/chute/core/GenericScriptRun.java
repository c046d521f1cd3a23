/*
 * Value type pairing two booleans about one script run, with equality, hashing and a text form
 * built from both fields.
 */
package app.chute.core;

/**
 * Result of one generic script run.
 */
public final class GenericScriptRun {
    public final boolean executed;
    public final boolean timedOut;

    public GenericScriptRun(boolean executed, boolean timedOut) {
        this.executed = executed;
        this.timedOut = timedOut;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GenericScriptRun)) {
            return false;
        }
        GenericScriptRun other = (GenericScriptRun) o;
        if (executed != other.executed) {
            return false;
        }
        return timedOut == other.timedOut;
    }

    @Override
    public final int hashCode() {
        // Example: executed=true, timedOut=false gives 1231*31 + 1237 = 39398.
        int result = Boolean.hashCode(executed) * 31;
        return Boolean.hashCode(timedOut) + result;
    }

    @Override
    public final String toString() {
        return "ChuteGenericScriptRun(executed=" + executed + ", timedOut=" + timedOut + ")";
    }
}
