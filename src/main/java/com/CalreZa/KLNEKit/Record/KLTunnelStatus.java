package com.CalreZa.KLNEKit.Record;

import app.util2.z6_2;

import vh.a_2;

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
     * ForwardUDP is declared after Closed, so any ordering by ordinal places it last.
     */
    ForwardUDP;

    private static final a_2 ENTRIES = z6_2.a(values());

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
