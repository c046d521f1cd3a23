package com.CalreZa.KLNEKit.DNS;

import enums.EnumEntries;

import app.util2.ConvertersKt;

public enum KLDNSObjectType {
    Query,
    Response;

    /**
     * Wrapped once at class load, in declaration order.
     */
    private static final EnumEntries $ENTRIES = ConvertersKt.wrapEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
