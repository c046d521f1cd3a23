package com.CalreZa.KLNEKit.Record;

import app.util2.z6_2;

import vh.a_2;

/**
 * Forwarding has ordinal 2 here but 3 in KLTunnelStatus, so ordinals cannot be mapped between the
 * two.
 */
public enum KLUDPTunnelStatus {
    Invalid,
    Preparing,
    Forwarding,
    Closing,
    Closed;

    private static final a_2 ENTRIES = z6_2.a(values());

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
