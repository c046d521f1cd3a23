package com.CalreZa.KLNEKit.Record;

import app.util2.z6_2;

import vh.a_2;

/**
 * Why a tunnel ended.
 */
public enum KLTunnelCloseReason {
    /**
     * Declaration order fixes ordinal(). Appending keeps existing ordinals, but inserting shifts
     * them.
     */
    Unknown,
    Manual,
    Server,
    Proxy,
    Timeout,
    Memory,
    RejectPolicy,
    ResolveFail,
    IPv6NotEnabled,
    AdapterFail,
    NetworkChanged;

    private static final a_2 ENTRIES = z6_2.a(values());

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
