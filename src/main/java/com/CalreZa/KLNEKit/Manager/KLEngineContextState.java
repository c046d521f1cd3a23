/*
 * The four states of an engine context. getEntries returns them in declaration order, from
 * Candidate to Retired.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLEngineContextState {
    Candidate,
    Active,
    Draining,
    Retired;  private static final EnumEntries<KLEngineContextState> $ENTRIES = EnumEntriesKt.enumEntries(values());


    public static EnumEntries<KLEngineContextState> getEntries() {
        return $ENTRIES;
    }

}
