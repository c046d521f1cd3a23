/*
 * Two transport choices, Native and HTTP; getEntries returns a Kotlin EnumEntries list built once
 * from values().
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLMonoUDPTransport {
    Native,
    HTTP;

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private final static EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
