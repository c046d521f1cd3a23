package com.CalreZa.KLNEKit.Network.Ping;

import app.util2.ConvertersKt;

import enums.EnumEntries;

/**
 * Outcome of one ping. Declaration order fixes the ordinals, so add new values at the end.
 */
public enum KLPingResultType {
    OK,
    Timeout,
    NotReachable,
    SystemError;

    private static final EnumEntries $ENTRIES = ConvertersKt.toEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
