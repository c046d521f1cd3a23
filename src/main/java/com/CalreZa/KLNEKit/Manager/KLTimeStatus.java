/*
 * Three-way time status; getEntries exposes the constants as a read-only list in declaration
 * order.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTimeStatus {
    UNKNOWN,
    SYNCHRONIZED,
    SKEWED;

    private static final EnumEntries<KLTimeStatus> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLTimeStatus> getEntries() {
        return $ENTRIES;
    }
}
