/*
 * Kinds of Mono end record, each with a flags integer: Running 0, Finished 1, ConnectStatus 2.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLMonoEndKind {
    Running(0),
    Finished(1),
    ConnectStatus(2);

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Flags are stored apart from the ordinal, so reordering the constants does not change their
     * values.
     */
    private final int flags;

    KLMonoEndKind(int flags) {
        this.flags = flags;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final int getFlags() {
        return this.flags;
    }
}
