/*
 * Picks the XHTTP mode: Auto, or one of PacketUp, StreamUp and StreamOne. Auto has ordinal zero,
 * and getEntries() caches all four.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLXHTTPMode {

    Auto,
    PacketUp,
    StreamUp,
    StreamOne;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
