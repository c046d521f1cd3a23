/*
 * Three named states, Usable, Broken and Probing; getEntries returns a Kotlin EnumEntries list
 * built once from values().
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLMonoUDPNativeState {
    Usable,
    Broken,
    Probing;

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private final static EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
