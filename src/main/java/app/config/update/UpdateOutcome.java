package app.config.update;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Summary of one update pass. The lists hold file names, and failures maps each file name to its
 * error text.
 */
public final class UpdateOutcome {
    /**
     * Counts only configurations that have both a managed token and an interval; skipped ones are
     * included in this count.
     */
    public final int checkedCount;
    public final ArrayList foreignFormatFileNames;
    public final LinkedHashMap failures;
    public final int skippedNotDueCount;
    public final ArrayList updatedFileNames;

    /**
     * Reports only the sizes of the lists and map, never the file names.
     */
    public final String describe() {
        int size = this.updatedFileNames.size();
        int size2 = this.foreignFormatFileNames.size();
        int size3 = this.failures.size();
        return "checked=" + this.checkedCount + " updated=" + size + " notDue=" + this.skippedNotDueCount + " foreign=" + size2 + " failed=" + size3;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateOutcome)) {
            return false;
        }
        UpdateOutcome updateOutcome = (UpdateOutcome) obj;
        return this.checkedCount == updateOutcome.checkedCount && this.updatedFileNames.equals(updateOutcome.updatedFileNames) && this.skippedNotDueCount == updateOutcome.skippedNotDueCount && this.failures.equals(updateOutcome.failures) && this.foreignFormatFileNames.equals(updateOutcome.foreignFormatFileNames);
    }

    @Override
    public final int hashCode() {
        // Combines the same five fields that equals compares, so equal outcomes hash equally.
        return this.foreignFormatFileNames.hashCode() + ((this.failures.hashCode() + (((this.updatedFileNames.hashCode() + (Integer.hashCode(this.checkedCount) * 31)) * 31) + Integer.hashCode(this.skippedNotDueCount)) * 31) * 31);
    }

    @Override
    public final String toString() {
        return "Outcome(checkedCount=" + this.checkedCount + ", updatedFileNames=" + this.updatedFileNames + ", skippedNotDueCount=" + this.skippedNotDueCount + ", failures=" + this.failures + ", foreignFormatFileNames=" + this.foreignFormatFileNames + ")";
    }

    /**
     * The lists and the map are stored by reference, so later changes made by the caller show
     * through.
     */
    public UpdateOutcome(int i, ArrayList arrayList, int i2, LinkedHashMap linkedHashMap, ArrayList arrayList2) {
        this.checkedCount = i;
        this.updatedFileNames = arrayList;
        this.skippedNotDueCount = i2;
        this.failures = linkedHashMap;
        this.foreignFormatFileNames = arrayList2;
    }
}
