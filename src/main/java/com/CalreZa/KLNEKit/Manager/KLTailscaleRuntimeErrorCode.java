package com.CalreZa.KLNEKit.Manager;

import app.util2.ConvertersKt;

/**
 * Three codes with no attached message; callers tell them apart by constant alone.
 */
public enum KLTailscaleRuntimeErrorCode {
    NoActiveEngine,
    NotReady,
    NodeNotFound;  private static final enums.EnumEntryList $ENTRIES = ConvertersKt.wrapEntries(values());


    public static enums.EnumEntryList getEntries() {
        return $ENTRIES;
    }

}
