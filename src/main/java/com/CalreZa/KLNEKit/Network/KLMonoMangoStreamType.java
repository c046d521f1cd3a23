/*
 * Mango stream types with byte values 0 to 3. The low bit is 0 for requests and 1 for responses,
 * and bit 1 is set only for the UDP types.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLMonoMangoStreamType {
    TCPRequest(0),
    TCPResponse(1),
    UDPRequest(2),
    UDPResponse(3);

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int byte_;

    KLMonoMangoStreamType(int byte_) {
        this.byte_ = byte_;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final int getByte() {
        return this.byte_;
    }
}
