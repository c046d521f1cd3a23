/*
 * Six UDP close reasons; each name also exists in KLTunnelCloseReason, but ordinals differ, for
 * example Proxy is 2 here and 3 there.
 */
package com.CalreZa.KLNEKit.Record;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum KLUDPTunnelCloseReason {
    Unknown,
    Manual,
    Proxy,
    Timeout,
    ResolveFail,
    AdapterFail;

    private static final kotlin.enums.EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }
}
