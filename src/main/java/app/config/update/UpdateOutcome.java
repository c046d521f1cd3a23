/*
 * Holds the tallies of one ManagedConfigUpdater.update run: how many managed documents were
 * checked and how many were not yet due. It also holds the file names that were updated, set aside
 * as foreign, or failed together with their messages. equals and hashCode compare all five fields,
 * and describe reduces the lists to their sizes.
 */
package app.config.update;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class UpdateOutcome {
    /**
     * With distinct file names, this equals skippedNotDueCount plus the sizes of updatedFileNames,
     * foreignFormatFileNames and failures, since update puts each checked document in exactly one
     * of them.
     */
    public final int checkedCount;
    public final ArrayList foreignFormatFileNames;
    public final LinkedHashMap failures;
    public final int skippedNotDueCount;
    public final ArrayList updatedFileNames;

    public final String describe() {
        // Example output: "checked=4 updated=1 notDue=2 foreign=0 failed=1".
        return "checked=" + this.checkedCount + " updated=" + this.updatedFileNames.size() + " notDue=" + this.skippedNotDueCount + " foreign=" + this.foreignFormatFileNames.size() + " failed=" + this.failures.size();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateOutcome)) {
            return false;
        }
        UpdateOutcome other = (UpdateOutcome) obj;
        return this.checkedCount == other.checkedCount && this.updatedFileNames.equals(other.updatedFileNames) && this.skippedNotDueCount == other.skippedNotDueCount && this.failures.equals(other.failures) && this.foreignFormatFileNames.equals(other.foreignFormatFileNames);
    }

    @Override
    public final int hashCode() {
        // Combines the same five fields as equals with multiplier 31, in the order checkedCount,
        // updatedFileNames, skippedNotDueCount, failures, foreignFormatFileNames.
        return this.foreignFormatFileNames.hashCode() + ((this.failures.hashCode() + (((this.updatedFileNames.hashCode() + (Integer.hashCode(this.checkedCount) * 31)) * 31) + Integer.hashCode(this.skippedNotDueCount)) * 31) * 31);
    }

    @Override
    public final String toString() {
        return "Outcome(checkedCount=" + this.checkedCount + ", updatedFileNames=" + this.updatedFileNames + ", skippedNotDueCount=" + this.skippedNotDueCount + ", failures=" + this.failures + ", foreignFormatFileNames=" + this.foreignFormatFileNames + ")";
    }

    public UpdateOutcome(int checkedCount, ArrayList updatedFileNames, int skippedNotDueCount, LinkedHashMap failures, ArrayList foreignFormatFileNames) {
        this.checkedCount = checkedCount;
        this.updatedFileNames = updatedFileNames;
        this.skippedNotDueCount = skippedNotDueCount;
        this.failures = failures;
        this.foreignFormatFileNames = foreignFormatFileNames;
    }
}
