/*
 * Three runtime error codes: no active engine, not ready, and node not found. getEntries returns
 * them in that declaration order.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTailscaleRuntimeErrorCode {
    NoActiveEngine,
    NotReady,
    NodeNotFound;  private static final EnumEntries<KLTailscaleRuntimeErrorCode> $ENTRIES = EnumEntriesKt.enumEntries(values());


    public static EnumEntries<KLTailscaleRuntimeErrorCode> getEntries() {
        return $ENTRIES;
    }

}
