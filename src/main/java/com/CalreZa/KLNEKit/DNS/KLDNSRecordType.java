package com.CalreZa.KLNEKit.DNS;

import enums.EnumEntries;

import app.util2.ConvertersKt;

/**
 * Ordinals follow declaration order, so reordering the constants changes their ordinal values.
 */
public enum KLDNSRecordType {
    Unknown,
    All,
    IPv4,
    IPv6;

    private static final EnumEntries $ENTRIES = ConvertersKt.wrapEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
