/*
 * Eleven dataless tunnel close reasons; getEntries lists them once, with each index matching its
 * ordinal.
 */
package com.CalreZa.KLNEKit.Record;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/**
 * Why a tunnel ended.
 */
public enum KLTunnelCloseReason {
    /**
     * Unknown has ordinal 0; a constant inserted before another shifts every later ordinal.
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

    private static final kotlin.enums.EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }
}
