package com.CalreZa.KLNEKit.AdapterSocket.Factory;

import app.util2.z6_2;

public enum KLRejectMode {
    Reject,
    Drop,
    NoDrop,
    TinyGIF,
    Dict,
    Array,
    Empty200,
    Video;

    private static final vh.a_2 $ENTRIES = z6_2.a(values());

    public static vh.a_2 getEntries() {
        return $ENTRIES;
    }

    /**
     * True only for the last five constants; a constant added later is false unless listed here.
     */
    public final boolean isSynthetic() {
        return this == TinyGIF || this == Dict || this == Array || this == Empty200 || this == Video;
    }
}
