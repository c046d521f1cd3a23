package com.CalreZa.KLNEKit.RawSocket;

import app.util2.ConvertersKt;

import enums.EnumEntries;

/**
 * Socket lifecycle states in declared order, from Invalid to Closed.
 */
public enum KLSocketStatus {
    Invalid,
    Connecting,
    Established,
    Disconnecting,
    Closed;

    private static final EnumEntries $ENTRIES = ConvertersKt.toEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
