/*
 * Stages of reading an XHTTP response: Head, Body and Complete, plus Failed; getEntries() caches
 * all four.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLXHTTPResponseState {

    Head,
    Body,
    Complete,
    Failed;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
