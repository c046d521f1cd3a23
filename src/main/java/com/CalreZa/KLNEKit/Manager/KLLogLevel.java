/*
 * Log levels with priority numbers: Fatal through Developing run from 1 to 7, and None is 999.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLLogLevel {
    /**
     * None is declared first but has the largest priority, so ordinal order and priority order
     * differ.
     */
    None(999),
    Fatal(1),
    Warning(2),
    Notify(3),
    Info(4),
    Verbose(5),
    Developer(6),
    Developing(7);  private static final EnumEntries<KLLogLevel> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int priority;


    KLLogLevel(int priority) {
        this.priority = priority;
    }

    public static EnumEntries<KLLogLevel> getEntries() {
        return $ENTRIES;
    }

    public final int getPriority() {
        return this.priority;
    }

}
