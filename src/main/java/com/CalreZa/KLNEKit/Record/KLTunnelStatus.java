/*
 * Seven dataless states; getEntries returns one list built from values() when the class loads.
 */
package com.CalreZa.KLNEKit.Record;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/**
 * Lifecycle state of a tunnel.
 */
public enum KLTunnelStatus {
    Invalid,
    ReadingRequest,
    WaitingTobeReady,
    Forwarding,
    Closing,
    Closed,
    /**
     * ForwardUDP comes after Closed, so its ordinal, 6, is the highest.
     */
    ForwardUDP;

    private static final kotlin.enums.EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }
}
