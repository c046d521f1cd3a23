/*
 * Frame types of the multiplexing protocol, each carrying a one-byte code from 1 to 5 read through
 * getCode; for example FIN is 3.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLMuxFrameType {
    SYN((byte) 1),
    DATA((byte) 2),
    FIN((byte) 3),
    RST((byte) 4),
    PING((byte) 5);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final byte code;

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    KLMuxFrameType(byte code) {
        this.code = code;
    }

    public final byte getCode() {
        return this.code;
    }
}
