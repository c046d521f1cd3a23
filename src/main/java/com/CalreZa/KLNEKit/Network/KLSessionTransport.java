/*
 * Tags a session's transport as TCP, UDP or Unknown; getEntries() returns one cached list of all
 * three.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLSessionTransport {

    Unknown,
    TCP,
    UDP;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
