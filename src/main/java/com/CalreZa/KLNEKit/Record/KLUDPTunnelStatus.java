/*
 * Five UDP tunnel states; unlike KLTunnelStatus it has Preparing in place of ReadingRequest and
 * WaitingTobeReady, and no ForwardUDP.
 */
package com.CalreZa.KLNEKit.Record;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum KLUDPTunnelStatus {
    Invalid,
    Preparing,
    Forwarding,
    Closing,
    Closed;

    private static final kotlin.enums.EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }
}
