/*
 * Mango frame kinds, each with a byte value: Datagram 0, Close 1.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLMonoMangoFrameKind {
    Datagram(0),
    Close(1);

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * The field is named byte_ because byte is a Java keyword, and getByte returns it as an int.
     */
    private final int byte_;

    KLMonoMangoFrameKind(int byte_) {
        this.byte_ = byte_;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final int getByte() {
        return this.byte_;
    }
}
