package com.CalreZa.KLNEKit.Manager;

import app.util2.ConvertersKt;

public enum KLLastExitKind {
    Clean("clean"),
    Unclean("unclean"),
    /**
     * Wire names use underscores, so SuspectedMemory's wire name is suspected_memory, which
     * differs from its constant name.
     */
    SuspectedMemory("suspected_memory");  private static final enums.EnumEntryList $ENTRIES = ConvertersKt.wrapEntries(values());
    private final String wireName;


    KLLastExitKind(String wireName) {
        this.wireName = wireName;
    }

    public static enums.EnumEntryList getEntries() {
        return $ENTRIES;
    }

    public final String getWireName() {
        return this.wireName;
    }

}
