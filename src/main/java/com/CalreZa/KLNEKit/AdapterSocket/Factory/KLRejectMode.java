/*
 * Enumerates the reject modes a factory can use and reports which of them count as synthetic.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

public enum KLRejectMode {
    Reject,
    Drop,
    NoDrop,
    TinyGIF,
    Dict,
    Array,
    Empty200,
    Video;

    private static final kotlin.enums.EnumEntries<KLRejectMode> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<KLRejectMode> getEntries() {
        return $ENTRIES;
    }

    /**
     * Returns true for TinyGIF, Dict, Array, Empty200 and Video, and false for Reject, Drop and
     * NoDrop.
     */
    public final boolean isSynthetic() {
        return this == TinyGIF || this == Dict || this == Array || this == Empty200 || this == Video;
    }
}
