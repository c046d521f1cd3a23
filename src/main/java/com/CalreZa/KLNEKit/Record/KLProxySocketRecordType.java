/*
 * Five proxy protocols, each with a fixed int code.
 */
package com.CalreZa.KLNEKit.Record;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/**
 * Protocol identifier.
 */
public enum KLProxySocketRecordType {
    /**
     * Codes are set explicitly, not taken from ordinal(): HTTP has ordinal 0 but code 1, and
     * reordering constants leaves each code unchanged.
     */
    HTTP(1),
    HTTPS(2),
    SOCKS5(3),
    TCP(4),
    UDP(5);

    private static final kotlin.enums.EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int protocolValue;

    KLProxySocketRecordType(int value) {
        this.protocolValue = value;
    }

    public final int getProtocolValue() {
        return this.protocolValue;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }
}
