package com.CalreZa.KLNEKit.Record;

import app.util2.z6_2;

import vh.a_2;

/**
 * The same names do not share ordinals with KLTunnelCloseReason. Proxy, for example, is 2 here and
 * 3 there.
 */
public enum KLUDPTunnelCloseReason {
    Unknown,
    Manual,
    Proxy,
    Timeout,
    ResolveFail,
    AdapterFail;

    private static final a_2 ENTRIES = z6_2.a(values());

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
