/*
 * Six reasons for rejecting a resource, each mapped by getDisplayName to a lowercase hyphenated
 * string such as count-limit.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLResourceRejectReason {
    CountLimit,
    ByteLimit,
    MemoryPressure,
    StaleGeneration,
    AdmissionClosed,
    InvalidInput;  private static final EnumEntries<KLResourceRejectReason> $ENTRIES = EnumEntriesKt.enumEntries(values());


    public static EnumEntries<KLResourceRejectReason> getEntries() {
        return $ENTRIES;
    }

    /**
     * Every constant has a case, so the throwing default branch is reached only if a constant is
     * added without a matching case.
     */
    public final String getDisplayName() {
        switch (this) {
            case CountLimit:
                return "count-limit";
            case ByteLimit:
                return "byte-limit";
            case MemoryPressure:
                return "memory-pressure";
            case StaleGeneration:
                return "stale-generation";
            case AdmissionClosed:
                return "admission-closed";
            case InvalidInput:
                return "invalid-input";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

}
