/*
 * Kinds of the previous run's exit, each paired with a fixed lowercase wire name, e.g.
 * SuspectedMemory gives suspected_memory.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLLastExitKind {
    Clean("clean"),
    Unclean("unclean"),
    SuspectedMemory("suspected_memory");  private static final EnumEntries<KLLastExitKind> $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Set once in the constructor. It separates words with an underscore, where the other enums
     * here use hyphens.
     */
    private final String wireName;


    KLLastExitKind(String wireName) {
        this.wireName = wireName;
    }

    public static EnumEntries<KLLastExitKind> getEntries() {
        return $ENTRIES;
    }

    public final String getWireName() {
        return this.wireName;
    }

}
