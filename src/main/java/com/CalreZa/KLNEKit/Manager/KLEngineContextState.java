package com.CalreZa.KLNEKit.Manager;

import app.util2.ConvertersKt;

/**
 * The declaration order Candidate, Active, Draining, Retired fixes each state's ordinal.
 */
public enum KLEngineContextState {
    Candidate,
    Active,
    Draining,
    Retired;  private static final enums.EnumEntryList $ENTRIES = ConvertersKt.wrapEntries(values());


    public static enums.EnumEntryList getEntries() {
        return $ENTRIES;
    }

}
