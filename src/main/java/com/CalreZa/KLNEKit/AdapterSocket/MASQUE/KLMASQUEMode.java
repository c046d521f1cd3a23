/*
 * Two-value switch between ConnectUDP and TCP; getEntries returns the constant list built once
 * when the class loads.
 */
package com.CalreZa.KLNEKit.AdapterSocket.MASQUE;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLMASQUEMode {
    ConnectUDP,
    TCP;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private KLMASQUEMode() {
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
