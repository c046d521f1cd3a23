package com.CalreZa.KLNEKit.Record;

import app.util2.z6_2;

import vh.a_2;

/**
 * Protocol identifier.
 */
public enum KLProxySocketRecordType {
    HTTP(1),
    HTTPS(2),
    SOCKS5(3),
    TCP(4),
    UDP(5);

    private static final a_2 ENTRIES = z6_2.a(values());
    /**
     * Numbering starts at 1, so protocolValue is ordinal() + 1. SOCKS5, for example, has ordinal 2
     * and value 3. Reordering the constants changes ordinals but not these values.
     */
    private final int protocolValue;

    KLProxySocketRecordType(int value) {
        this.protocolValue = value;
    }

    public final int getProtocolValue() {
        return this.protocolValue;
    }

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
