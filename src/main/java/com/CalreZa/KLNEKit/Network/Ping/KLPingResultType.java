/*
 * Possible ping outcomes: success, timeout, not reachable or system error; getEntries returns the
 * constants as a cached Kotlin EnumEntries list.
 */
package com.CalreZa.KLNEKit.Network.Ping;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum KLPingResultType {
    OK,
    Timeout,
    NotReachable,
    SystemError;

    private static final EnumEntries<KLPingResultType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLPingResultType> getEntries() {
        return $ENTRIES;
    }
}
